package de.garmemex.hitradioffh.audio.repository;

/**
 * Declares no fields or methods; only the implicit no-argument constructor exists.
 */
public class PodcastHolder {
}

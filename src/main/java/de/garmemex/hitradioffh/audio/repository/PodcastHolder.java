package de.garmemex.hitradioffh.audio.repository;

import java.util.List;

/**
 * The podcast queue as MediaQueueRepository publishes it: the podcasts, the current position, and
 * whether playback of that position was asked for.
 */
public class PodcastHolder {
    private final List<Podcast> podcasts;
    private final int position;
    private final boolean play;

    public PodcastHolder(List<Podcast> podcasts, int position, boolean play) {
        this.podcasts = podcasts;
        this.position = position;
        this.play = play;
    }

    public List<Podcast> getPodcasts() {
        return podcasts;
    }

    public int getPosition() {
        return position;
    }

    public boolean getPlay() {
        return play;
    }
}

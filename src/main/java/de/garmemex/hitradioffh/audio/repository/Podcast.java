/*
 * Holds a podcast episode of the queue. toMediaDescription builds its session description with
 * audioId as the media id and the "key" extra, the cover bitmap as icon, and null URIs when image
 * or sound is null. Only playbackPosition and playing have setters. MediaQueueRepository changes
 * these two in place on objects it shares with observers. type starts as PODCAST and is the field
 * deletePodcasts filters on.
 */
package de.garmemex.hitradioffh.audio.repository;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;

/**
 * A podcast episode of the queue. Java, so isPlaying serves both as property and as method.
 */
public class Podcast implements MediaQueueItem {
    private String audioId;
    private String title;
    private String artist;
    private String sound;
    private int durationInSeconds;
    private String startColor;
    private String endColor;
    private String image;
    private String sharetext;
    private String landingpage;
    /**
     * Seconds, possibly fractional; playPodcast converts it to milliseconds by multiplying by
     * 1000.
     */
    private double playbackPosition;
    private boolean playing;
    private Bitmap coverImage;
    private AutoModeLabel type = AutoModeLabel.PODCAST;

    @Override
    public MediaDescriptionCompat toMediaDescription() {
        // A new Bundle on each call, so descriptions built earlier keep their own extras.
        Bundle extras = new Bundle();
        extras.putString("key", audioId);
        return new MediaDescriptionCompat.Builder()
                .setMediaId(audioId)
                .setTitle(title)
                .setSubtitle(artist)
                .setIconBitmap(coverImage)
                .setIconUri(image == null ? null : Uri.parse(image))
                .setMediaUri(sound == null ? null : Uri.parse(sound))
                .setExtras(extras)
                .build();
    }

    /**
     * Returns the same value as getAudioId.
     */
    public String getId() {
        return audioId;
    }

    public String getAudioId() {
        return audioId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getSound() {
        return sound;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    public String getStartColor() {
        return startColor;
    }

    public String getEndColor() {
        return endColor;
    }

    public String getImage() {
        return image;
    }

    public String getSharetext() {
        return sharetext;
    }

    public String getLandingpage() {
        return landingpage;
    }

    public double getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(double playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public Bitmap getCoverImage() {
        return coverImage;
    }

    public AutoModeLabel getType() {
        return type;
    }
}

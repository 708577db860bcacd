package de.garmemex.hitradioffh.audio.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * The members of MediaQueueRepository that callers use both as properties and as methods
 * (isPodcastMode and isPodcastMode(), userInteracted and setUserInteracted(),
 * podcastPastMillisecondsAsLiveData and getPodcastPastMillisecondsAsLiveData()): Java getters and setters
 * serve both forms.
 */
public abstract class MediaQueueState {
    protected boolean podcastMode;
    protected boolean videoMode;
    protected boolean autoPlaylistMode;
    private boolean userInteracted;
    private boolean webRadioWasPlaying;
    /** Milliseconds played of the current podcast / video. */
    protected final MutableLiveData<Integer> podcastPast = new MutableLiveData<>(0);
    protected final MutableLiveData<Integer> videoPast = new MutableLiveData<>(0);

    public boolean isPodcastMode() {
        return podcastMode;
    }

    public boolean isVideoMode() {
        return videoMode;
    }

    public boolean isAutoPlaylistMode() {
        return autoPlaylistMode;
    }

    public boolean getUserInteracted() {
        return userInteracted;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public boolean getWebRadioWasPlaying() {
        return webRadioWasPlaying;
    }

    public void setWebRadioWasPlaying(boolean webRadioWasPlaying) {
        this.webRadioWasPlaying = webRadioWasPlaying;
    }

    public LiveData<Integer> getPodcastPastMillisecondsAsLiveData() {
        return podcastPast;
    }

    public LiveData<Integer> getVideoPastMillisecondsAsLiveData() {
        return videoPast;
    }
}

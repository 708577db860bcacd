package de.garmemex.hitradioffh.audio.repository;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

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
    private double playbackPosition;
    private boolean playing;
    private Bitmap coverImage;
    private AutoModeLabel type = AutoModeLabel.PODCAST;

    /** Reads a playlist element as the web player sends it. */
    public static Podcast fromJson(JSONObject json) {
        Podcast podcast = new Podcast();
        podcast.audioId = json.optString("audioId");
        podcast.title = json.optString("title");
        podcast.artist = json.optString("artist");
        podcast.sound = json.optString("sound");
        podcast.durationInSeconds = json.optInt("duration");
        JSONArray color = json.optJSONArray("color");
        if (color != null) {
            podcast.startColor = color.optString(0);
            podcast.endColor = color.optString(1);
        }
        podcast.image = json.optString("image");
        podcast.sharetext = json.optString("sharetext");
        podcast.landingpage = json.optString("landingpage");
        podcast.playbackPosition = json.optDouble("currentPlaybackPosition", 0.0);
        podcast.playing = json.optBoolean("isPlaying");
        podcast.type = AutoModeLabel.valueOf(json.optString("type", "podcast").toUpperCase(Locale.ROOT));
        return podcast;
    }

    @Override
    public MediaDescriptionCompat toMediaDescription() {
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

    public void setCoverImage(Bitmap coverImage) {
        this.coverImage = coverImage;
    }

    public AutoModeLabel getType() {
        return type;
    }
}

/*
 * Stand-in for ExoPlayer 2.14's com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector: the
 * extension-mediasession artifact is not served here. Written from this app's callers, only the members they use
 * (its QueueNavigator and PlaybackPreparer with 2.14's abstract methods).
 * It is the media session's callback: play, pause, stop, seek, fast-forward and rewind go to the ControlDispatcher;
 * next, previous and a queue item to the QueueNavigator when it supports the action, play-from-media-id to the
 * PlaybackPreparer when it supports it, custom actions to their CustomActionProvider. It publishes the player's
 * playback state (with the providers' custom actions, the supported actions and the navigator's active queue item)
 * and the MediaMetadataProvider's metadata on every player event.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import java.util.HashMap;
import java.util.Map;

public final class MediaSessionConnector {

    public interface CommandReceiver {
        boolean onCommand(Player player, ControlDispatcher controlDispatcher, String command, @Nullable Bundle extras,
                @Nullable ResultReceiver cb);
    }

    public interface QueueNavigator extends CommandReceiver {
        long getSupportedQueueNavigatorActions(Player player);

        void onTimelineChanged(Player player);

        void onCurrentWindowIndexChanged(Player player);

        long getActiveQueueItemId(@Nullable Player player);

        void onSkipToPrevious(Player player, ControlDispatcher controlDispatcher);

        void onSkipToQueueItem(Player player, ControlDispatcher controlDispatcher, long id);

        void onSkipToNext(Player player, ControlDispatcher controlDispatcher);
    }

    public interface PlaybackPreparer extends CommandReceiver {
        long getSupportedPrepareActions();

        void onPrepare(boolean playWhenReady);

        void onPrepareFromMediaId(String mediaId, boolean playWhenReady, @Nullable Bundle extras);

        void onPrepareFromSearch(String query, boolean playWhenReady, @Nullable Bundle extras);

        void onPrepareFromUri(Uri uri, boolean playWhenReady, @Nullable Bundle extras);
    }

    public interface CustomActionProvider {
        void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, @Nullable Bundle extras);

        @Nullable
        PlaybackStateCompat.CustomAction getCustomAction(Player player);
    }

    public interface MediaMetadataProvider {
        MediaMetadataCompat getMetadata(Player player);
    }

    public final MediaSessionCompat mediaSession;
    @Nullable private Player player;
    private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    @Nullable private QueueNavigator queueNavigator;
    @Nullable private PlaybackPreparer playbackPreparer;
    @Nullable private MediaMetadataProvider mediaMetadataProvider;
    private CustomActionProvider[] customActionProviders = new CustomActionProvider[0];
    private final Map<String, CustomActionProvider> customActionMap = new HashMap<>();

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            invalidateMediaSessionPlaybackState();
            invalidateMediaSessionMetadata();
        }
    };

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new SessionCallback(), new android.os.Handler(Looper.getMainLooper()));
    }

    /**
     * ExoPlayer's connector rejects a player whose application looper differs from the session's
     * looper; this setPlayer accepts any player.
     */
    public void setPlayer(@Nullable Player player) {
        if (this.player != null) this.player.removeListener(playerListener);
        this.player = player;
        if (player != null) player.addListener(playerListener);
        invalidateMediaSessionPlaybackState();
        invalidateMediaSessionMetadata();
    }

    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher;
    }

    public void setQueueNavigator(@Nullable QueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
    }

    public void setPlaybackPreparer(@Nullable PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    public void setMediaMetadataProvider(@Nullable MediaMetadataProvider mediaMetadataProvider) {
        this.mediaMetadataProvider = mediaMetadataProvider;
        invalidateMediaSessionMetadata();
    }

    public void setCustomActionProviders(CustomActionProvider... customActionProviders) {
        this.customActionProviders = customActionProviders;
        invalidateMediaSessionPlaybackState();
    }

    /**
     * With no player or no provider, ExoPlayer's connector publishes empty metadata; here the
     * session keeps the last metadata it was given.
     */
    public void invalidateMediaSessionMetadata() {
        if (player != null && mediaMetadataProvider != null) {
            mediaSession.setMetadata(mediaMetadataProvider.getMetadata(player));
        }
    }

    public void invalidateMediaSessionPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        customActionMap.clear();
        if (player == null) {
            mediaSession.setPlaybackState(builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0).build());
            return;
        }
        for (CustomActionProvider provider : customActionProviders) {
            PlaybackStateCompat.CustomAction customAction = provider.getCustomAction(player);
            if (customAction != null) {
                customActionMap.put(customAction.getAction(), provider);
                builder.addCustomAction(customAction);
            }
        }
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
        if (queueNavigator != null) {
            actions |= queueNavigator.getSupportedQueueNavigatorActions(player);
            builder.setActiveQueueItemId(queueNavigator.getActiveQueueItemId(player));
        }
        if (playbackPreparer != null) actions |= playbackPreparer.getSupportedPrepareActions();
        int state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = player.getPlayerError() != null ? PlaybackStateCompat.STATE_ERROR : PlaybackStateCompat.STATE_NONE;
        }
        float speed = state == PlaybackStateCompat.STATE_PLAYING ? player.getPlaybackParameters().speed : 0f;
        mediaSession.setPlaybackState(builder.setActions(actions)
                .setState(state, player.getCurrentPosition(), speed)
                .setBufferedPosition(player.getBufferedPosition())
                .build());
    }

    /**
     * No onCommand or prepare callback is overridden, so commands sent to the session never reach
     * a CommandReceiver, and prepare, search and URI requests do nothing; ExoPlayer's connector
     * passes commands to its registered receivers and those requests to the PlaybackPreparer.
     */
    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            if (player != null) controlDispatcher.dispatchSetPlayWhenReady(player, true);
        }

        @Override
        public void onPause() {
            if (player != null) controlDispatcher.dispatchSetPlayWhenReady(player, false);
        }

        @Override
        public void onStop() {
            if (player != null) controlDispatcher.dispatchStop(player, true);
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (player != null) controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), positionMs);
        }

        @Override
        public void onFastForward() {
            if (player != null) controlDispatcher.dispatchFastForward(player);
        }

        @Override
        public void onRewind() {
            if (player != null) controlDispatcher.dispatchRewind(player);
        }

        @Override
        public void onSkipToNext() {
            if (navigatorSupports(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)) queueNavigator.onSkipToNext(player, controlDispatcher);
        }

        @Override
        public void onSkipToPrevious() {
            if (navigatorSupports(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)) {
                queueNavigator.onSkipToPrevious(player, controlDispatcher);
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (navigatorSupports(PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM)) {
                queueNavigator.onSkipToQueueItem(player, controlDispatcher, id);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (player != null && playbackPreparer != null
                    && (playbackPreparer.getSupportedPrepareActions() & PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID) != 0) {
                playbackPreparer.onPrepareFromMediaId(mediaId, true, extras);
            }
        }

        private boolean navigatorSupports(long action) {
            return player != null && queueNavigator != null
                    && (queueNavigator.getSupportedQueueNavigatorActions(player) & action) != 0;
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            CustomActionProvider provider = customActionMap.get(action);
            if (player != null && provider != null) {
                provider.onCustomAction(player, controlDispatcher, action, extras);
                invalidateMediaSessionPlaybackState();
            }
        }
    }
}

/*
 * Stand-in for the Cast framework session and the cast device (receiver) behind it, because the real
 * framework needs Google Play services and a cast device, which this host doesn't have. It plays the
 * receiver: it keeps its player state and playlist, answers the app's JSON commands (play, pause, resume,
 * seek, stop, bookmark and the media messages) with playerState, timeUpdate, metadata and bookmark messages
 * on the main thread, as the framework calls back. A test or the start connects and disconnects it (or selects it as device).
 */
package de.garmemex.hitradioffh.chromecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class StandInCastReceiver implements CastLink {
    /** Every message the app sent to the receiver, in order. */
    public final List<String> commands = new ArrayList<>();
    public final CastDevice device = createDevice("stand-in-receiver", "Stand-in receiver", "Stand-in",
            CastDevice.CAPABILITY_AUDIO_OUT | CastDevice.CAPABILITY_VIDEO_OUT);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CastStateListener> listeners = new ArrayList<>();
    private Cast.MessageReceivedCallback callbacks;
    private String namespace;
    private int castState = NOT_CONNECTED;
    private PlayerState state = PlayerState.IDLE;
    private double time;
    private JSONArray playlist;
    private int index;
    private JSONObject song;

    /** Buffering turns into playing after a moment; playing counts the time up each second. */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.BUFFERING) {
                setState(PlayerState.PLAYING);
            } else if (state == PlayerState.PLAYING) {
                time += 1;
                sendTime();
            }
            if (state == PlayerState.PLAYING) main.postDelayed(this, 1000);
        }
    };

    public void connect() {
        main.post(() -> {
            setCastState(CONNECTED);
            setState(PlayerState.IDLE);
        });
    }

    public void disconnect() {
        main.post(() -> {
            main.removeCallbacks(clock);
            state = PlayerState.IDLE;
            playlist = null;
            song = null;
            time = 0;
            setCastState(NOT_CONNECTED);
        });
    }

    /** The stream now plays this song (as a receiver learns from the stream). */
    public void songChanged(String id, String masterSong, String artist, String title) {
        main.post(() -> {
            try {
                song = new JSONObject().put("id", id).put("masterSong", masterSong).put("artist", artist).put("title", title);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            send("metadata", "media", media());
        });
    }

    /** The bookmark button on the receiver was pressed. */
    public void pressBookmark() {
        main.post(() -> send("bookmark", "media", media()));
    }

    /** The current item played to its end; the receiver goes on with the next one of its playlist. */
    public void endStream() {
        main.post(() -> {
            main.removeCallbacks(clock);
            send("finished", "endedReason", "END_OF_STREAM");
            state = PlayerState.FINISHED;
            if (playlist != null && index + 1 < playlist.length()) load(playlist, index + 1, 0);
            else setState(PlayerState.FINISHED);
        });
    }

    @Override
    public int getCastState() {
        return castState;
    }

    @Override
    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) {
        this.namespace = namespace;
        this.callbacks = callbacks;
    }

    @Override
    public void sendMessage(String namespace, String message) {
        main.post(() -> {
            if (castState != CONNECTED || !namespace.equals(this.namespace)) return;
            commands.add(message);
            try {
                handle(new JSONObject(message));
            } catch (JSONException e) {
                Timber.w(e, "stand-in receiver ignores %s", message);
            }
        });
    }

    @Override
    public CastDevice getCastDevice() {
        return castState == CONNECTED ? device : null;
    }

    /** The stand-in is the only device there is: choosing means connecting to it. */
    @Override
    public void showDeviceChooser(Context context) {
        connect();
    }

    @Override
    public void endCurrentSession(boolean stopCasting) {
        disconnect();
    }

    private void handle(JSONObject command) throws JSONException {
        JSONObject data = command.has("payload") ? command.getJSONObject("payload") : command.optJSONObject("data");
        switch (command.has("type") ? command.getString("type") : command.optString("function")) {
            case "play":
                load(new JSONArray().put(data.getJSONObject("stream")), 0, 0);
                break;
            case "playerPlay":
                load(new JSONArray().put(new JSONObject().put("id", data.opt("webradio"))), 0, 0);
                break;
            case "playvideo":
            case "playerVideo":
                load(new JSONArray().put(data.getJSONObject("video")), 0, 0);
                break;
            case "playpodcast": {
                JSONArray podcasts = data.getJSONArray("podcasts");
                JSONObject current = data.getJSONObject("currentPodcast");
                int at = 0;
                while (at < podcasts.length() - 1 && !podcasts.getJSONObject(at).optString("id").equals(current.optString("id"))) at++;
                load(podcasts, at, current.optDouble("position", 0) / 1000);
                break;
            }
            case "playerPlaylist": {
                JSONArray items = data.getJSONArray("playlist");
                int at = 0;
                while (at < items.length() - 1 && !items.getJSONObject(at).optBoolean("isPlaying")) at++;
                load(items, at, items.getJSONObject(at).optDouble("currentPlaybackPosition", 0));
                break;
            }
            case "playerPlayElement":
                if (playlist != null) load(playlist, data.getInt("index"), data.optDouble("playbackPosition", 0));
                break;
            case "pause":
                if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
                    main.removeCallbacks(clock);
                    setState(PlayerState.PAUSED);
                    sendTime();
                }
                break;
            case "resume":
                if (state == PlayerState.PAUSED) {
                    setState(PlayerState.PLAYING);
                    main.postDelayed(clock, 1000);
                }
                break;
            case "seek":
                time = command.getLong("position") / 1000.0;
                sendTime();
                break;
            case "bookmark":
                send("bookmark", "media", media());
                break;
            case "stop":
                main.removeCallbacks(clock);
                time = 0;
                setState(PlayerState.STOPPED);
                break;
            default:
                Timber.d("stand-in receiver ignores %s", command);
        }
    }

    private void load(JSONArray items, int at, double position) {
        main.removeCallbacks(clock);
        playlist = items;
        index = Math.max(0, Math.min(at, items.length() - 1));
        time = position;
        song = null;
        setState(PlayerState.BUFFERING);
        send("metadata", "media", media());
        sendTime();
        main.postDelayed(clock, 500);
    }

    /** The current item as cast media: artist as title, its title as subtitle (as the app reads them). */
    private JSONObject media() {
        JSONObject item = playlist == null ? null : playlist.optJSONObject(index);
        if (item == null) return null;
        try {
            return new JSONObject()
                    .put("contentID", item.optString("audioId", item.optString("id", item.optString("masterId"))))
                    .put("metadata", new JSONObject().put("title", item.opt("artist")).put("subtitle", item.opt("title"))
                            .put("images", new JSONArray().put(new JSONObject().put("url", item.opt("image")))))
                    .put("customData", song);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setCastState(int castState) {
        this.castState = castState;
        for (CastStateListener listener : listeners) listener.onCastStateChanged(castState);
    }

    private void setState(PlayerState state) {
        this.state = state;
        send("playerState", "state", state.name());
    }

    private void sendTime() {
        send("timeUpdate", "currentTime", time);
    }

    private void send(String type, String key, Object value) {
        String message;
        try {
            message = new JSONObject().put("type", type).put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> {
            if (castState == CONNECTED && callbacks != null) callbacks.onMessageReceived(device, namespace, message);
        });
    }

    /** CastDevice has no public constructor; its parcel constructor takes the id, address, names and capabilities. */
    private static CastDevice createDevice(String id, String friendlyName, String modelName, int capabilities) {
        try {
            for (Constructor<?> constructor : CastDevice.class.getDeclaredConstructors()) {
                if (constructor.getParameterTypes().length == 17) {
                    constructor.setAccessible(true);
                    return (CastDevice) constructor.newInstance(id, "127.0.0.1", friendlyName, modelName, "1",
                            8009, null, capabilities, 0, null, null, 0, null, null, null, false, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no CastDevice constructor");
    }
}

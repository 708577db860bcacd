package de.garmemex.hitradioffh.chromecast;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.beust.klaxon.JsonObject;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Joins the app to the cast receiver: the cast state and the receiver's JSON messages become
 * LiveData (set on the main thread, where the framework calls back), the app's commands go to it
 * as JSON in the receiver's namespace, only while connected.
 */
public class ChromeCastManager implements CastLink.CastStateListener, Cast.MessageReceivedCallback {
    public static final String NAMESPACE = "urn:x-cast:de.garmemex.hitradioffh";

    private final CastLink castLink;
    private final MutableLiveData<Integer> chromeCastState;
    private final MutableLiveData<ChromeCastPlayerState> playerState = new MutableLiveData<>();
    private final MutableLiveData<MessageFromCastFinished> finishedStreamFromCast = new MutableLiveData<>();
    private final MutableLiveData<MessageFromCastMetaData> metadataFromCast = new MutableLiveData<>();
    private final MutableLiveData<Double> timeUpdate = new MutableLiveData<>();
    private final MutableLiveData<MessageFromCastBookmark> bookmarkFromCast = new MutableLiveData<>();

    public ChromeCastManager(CastLink castLink) {
        this.castLink = castLink;
        chromeCastState = new MutableLiveData<>(castLink.getCastState());
        castLink.addCastStateListener(this);
        castLink.setMessageReceivedCallbacks(NAMESPACE, this);
    }

    public LiveData<Integer> getChromeCastState() {
        return chromeCastState;
    }

    public LiveData<ChromeCastPlayerState> getPlayerState() {
        return playerState;
    }

    public LiveData<MessageFromCastFinished> getFinishedStreamFromCast() {
        return finishedStreamFromCast;
    }

    public LiveData<MessageFromCastMetaData> getMetadataFromCast() {
        return metadataFromCast;
    }

    /** The receiver's playback position in seconds. */
    public LiveData<Double> getTimeUpdate() {
        return timeUpdate;
    }

    public LiveData<MessageFromCastBookmark> getBookmarkFromCast() {
        return bookmarkFromCast;
    }

    public CastDevice getCastDevice() {
        return castLink.getCastDevice();
    }

    public void selectCastDevice(Context context) {
        castLink.showDeviceChooser(context);
    }

    public void endCastSession() {
        castLink.endCurrentSession(true);
    }

    public void sendMessageToCast(String message) {
        if (CastStates.isConnected(chromeCastState.getValue())) {
            castLink.sendMessage(NAMESPACE, message);
        } else {
            Timber.d("sendMessageToCast: not connected, message dropped");
        }
    }

    public void updateChromeCastMedia(JsonObject message) {
        sendMessageToCast(message.toJsonString(false, false));
    }

    public void seekToCast(long positionMs) {
        sendCommand("seek", positionMs);
    }

    public void pauseChromeCastStream() {
        sendCommand("pause", null);
    }

    public void resumeChromeCastStream() {
        sendCommand("resume", null);
    }

    public void stopChromeCastStream() {
        sendCommand("stop", null);
    }

    private void sendCommand(String type, Long positionMs) {
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("type", type);
        if (positionMs != null) command.put("position", positionMs);
        updateChromeCastMedia(new JsonObject(command));
    }

    @Override
    public void onCastStateChanged(int castState) {
        Timber.d("onCastStateChanged %d", castState);
        chromeCastState.setValue(castState);
        // Out of a session, nothing of the receiver's last state holds any more (empty messages, not null: observers
        // take non-null values); its last time stays until it reports again.
        if (castState != CastLink.CONNECTED) {
            playerState.setValue(new ChromeCastPlayerState(null));
            finishedStreamFromCast.setValue(new MessageFromCastFinished(null));
            metadataFromCast.setValue(new MessageFromCastMetaData(null));
        }
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        Object fromCast = CastMediaKt.parseCastMessage(message);
        if (fromCast instanceof ChromeCastPlayerState) {
            playerState.setValue((ChromeCastPlayerState) fromCast);
            // Once the receiver plays again, the stream that ended before no longer holds.
            MessageFromCastFinished finished = finishedStreamFromCast.getValue();
            if (((ChromeCastPlayerState) fromCast).getState() == PlayerState.PLAYING
                    && finished != null && finished.getEndedReason() != null) {
                finishedStreamFromCast.setValue(new MessageFromCastFinished(null));
            }
        } else if (fromCast instanceof Double) {
            timeUpdate.setValue((Double) fromCast);
        } else if (fromCast instanceof MessageFromCastMetaData) {
            metadataFromCast.setValue((MessageFromCastMetaData) fromCast);
        } else if (fromCast instanceof MessageFromCastFinished) {
            finishedStreamFromCast.setValue((MessageFromCastFinished) fromCast);
        } else if (fromCast instanceof MessageFromCastBookmark) {
            // A bookmark is a one-off request: it is not kept for observers that come later.
            bookmarkFromCast.setValue((MessageFromCastBookmark) fromCast);
            bookmarkFromCast.setValue(null);
        } else {
            Timber.d("cast message of unknown type ignored");
        }
    }
}

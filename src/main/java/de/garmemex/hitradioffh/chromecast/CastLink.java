package de.garmemex.hitradioffh.chromecast;

import android.content.Context;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

/**
 * The members of the Cast framework (CastContext, its SessionManager and the CastSession) that
 * ChromeCastManager uses. The state values are the framework's CastState values.
 */
public interface CastLink {
    int NO_DEVICES_AVAILABLE = 1;
    int NOT_CONNECTED = 2;
    int CONNECTING = 3;
    int CONNECTED = 4;

    interface CastStateListener {
        void onCastStateChanged(int castState);
    }

    int getCastState();

    void addCastStateListener(CastStateListener listener);

    void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks);

    void sendMessage(String namespace, String message);

    /** The device of the current session, or null. */
    CastDevice getCastDevice();

    void showDeviceChooser(Context context);

    void endCurrentSession(boolean stopCasting);
}

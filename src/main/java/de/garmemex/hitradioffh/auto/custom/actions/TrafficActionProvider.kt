/*
 * Adds a traffic button to the media session with a fixed action name, label and icon. A tap
 * starts the traffic playback of AudioPlayerService through the Context given at construction, and
 * that Context also supplies the label string.
 */
package de.garmemex.hitradioffh.auto.custom.actions

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.AudioPlayerService
import timber.log.Timber

class TrafficActionProvider internal constructor(private val context: Context) : MediaSessionConnector.CustomActionProvider {

    override fun onCustomAction(player: Player, controlDispatcher: ControlDispatcher, action: String, extras: Bundle?) {
        Timber.d("AndroidAuto :: onCustomAction - Traffic")
        // Only an AudioPlayerService context can start the traffic item; for any other Context the
        // tap just writes the log line above.
        if (context is AudioPlayerService) {
            context.onPlayAutoTrafficItem()
        }
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction? {
        return PlaybackStateCompat.CustomAction.Builder(ACTION_TRAFFIC_BUTTON, context.getString(R.string.auto_traffic), R.drawable.traffic)
                .build()
    }

    companion object {
        const val ACTION_TRAFFIC_BUTTON = "de.garmemex.hitradioffh.ACTION_TRAFFIC_BUTTON"
    }
}

/*
 * Adds a fast-forward button to the media session. getCustomAction describes it with a fixed
 * action name, label and icon, and a tap is handed to the ControlDispatcher, which runs the seek
 * on the given player.
 */
package de.garmemex.hitradioffh.auto.custom.actions

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import de.garmemex.hitradioffh.R
import timber.log.Timber

class FastForwardActionProvider internal constructor(private val context: Context) : MediaSessionConnector.CustomActionProvider {

    override fun onCustomAction(player: Player, controlDispatcher: ControlDispatcher, action: String, extras: Bundle?) {
        Timber.d("AndroidAuto :: onCustomAction - $action")
        // The seek distance, and whether a seek happens at all, are decided by the
        // ControlDispatcher, not by this class.
        controlDispatcher.dispatchFastForward(player)
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction? {
        return PlaybackStateCompat.CustomAction.Builder(ACTION_FAST_FORWARD, context.getString(R.string.auto_action_fast_fwd), R.drawable.ic_10_sekunden_vor)
                .build()
    }

    companion object {
        const val ACTION_FAST_FORWARD = "de.garmemex.hitradioffh.ACTION_FAST_FORWARD"
    }
}

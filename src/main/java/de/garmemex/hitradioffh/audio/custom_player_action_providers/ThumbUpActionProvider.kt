/*
 * Offers a like vote for the current song as a media-session custom action. The button always uses
 * ACTION_THUMB_UP, and its icon depends only on the enabled flag passed in. A tap goes to
 * onCustomAction, which sends a vote through VotingApi with the song ids and station key held
 * since construction.
 */
package de.garmemex.hitradioffh.audio.custom_player_action_providers

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.voting.VotingApi
import timber.log.Timber

class ThumbUpActionProvider(
    private val context: Context,
    private val enabled: Boolean,
    private val votingApi: VotingApi,
    private val currentSongMasterId: String,
    private val currentSongId: String,
    private val currentStationKey: String
) : MediaSessionConnector.CustomActionProvider {

    override fun onCustomAction(player: Player, controlDispatcher: ControlDispatcher, action: String, extras: Bundle?) {
        Timber.d("onCustomAction")

        // Every tap sends the same vote whatever the action string or extras hold; the argument
        // order is master id, then song id, then station key.
        votingApi.requestVote("like", currentSongMasterId, currentSongId, currentStationKey, true)
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
        Timber.d("getCustomAction")
        // Example: with enabled false the button keeps the outline thumb, even after a like has
        // been requested, until a new provider is built with true.
        val resId = if (enabled) R.drawable.ic_auto_thumbs_up_filled else R.drawable.ic_auto_thumbs_up_outline
        return PlaybackStateCompat.CustomAction.Builder(ACTION_THUMB_UP, context.getString(R.string.auto_action_like), resId).build()
    }

    companion object {
        const val ACTION_THUMB_UP = "de.garmemex.hitradioffh.ACTION_THUMB_UP"
    }
}

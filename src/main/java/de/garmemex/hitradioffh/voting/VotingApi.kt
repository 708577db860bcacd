/*
 * Sends a listener's like or dislike for a song to the backend, and only after the request returns
 * without an exception does it record the action and tell the app. requestVote builds the body
 * through Backend.listenerRequestBody and posts it on the IO dispatcher from a coroutine on the
 * main dispatcher. On success it then, in this order, writes the action into the "votes"
 * preferences, sends the EVENT_VOTED local broadcast and calls onSuccess. The preferences handle
 * lives in the companion, so getSavedVotingActionForSongMasterId returns null until some VotingApi
 * has been constructed.
 */
package de.garmemex.hitradioffh.voting

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.beust.klaxon.json
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Sends a like/dislike for a song. A vote the backend accepted is saved per song master id and
 * announced with the local broadcast EVENT_VOTED.
 */
class VotingApi(private val context: Context) {
    /**
     * SupervisorJob keeps one failed vote coroutine from cancelling the others launched on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        votes = context.getSharedPreferences("votes", Context.MODE_PRIVATE)
    }

    fun requestVote(
        action: String,
        songMasterId: String,
        songId: String,
        stationKey: String,
        fromAuto: Boolean,
        onSuccess: (() -> Unit)? = null
    ): Job? {
        // Without a master id there is no song to vote for.
        if (songMasterId.isBlank()) return null
        return scope.launch {
            val body = Backend.listenerRequestBody(context, "music_vote", json {
                obj("action" to action, "masterId" to songMasterId, "songId" to songId, "station" to stationKey, "auto" to fromAuto)
            })
            val sent = withContext(Dispatchers.IO) {
                try {
                    httpRequest(Backend.url("/voting"), body)
                    true
                } catch (e: Exception) {
                    Timber.e(e, "requestVote failed")
                    false
                }
            }
            if (sent) {
                // Keyed by master id, so a later vote for the same song replaces the earlier
                // action.
                votes?.edit { putString(songMasterId, action) }
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                    Intent(EVENT_VOTED).putExtra("action", action).putExtra("songMasterId", songMasterId)
                )
                onSuccess?.invoke()
            }
        }
    }

    companion object {
        const val EVENT_VOTED = "de.garmemex.hitradioffh.voting.EVENT_VOTED"

        private var votes: SharedPreferences? = null

        fun getSavedVotingActionForSongMasterId(songMasterId: String): String? = votes?.getString(songMasterId, null)
    }
}

package de.garmemex.hitradioffh.voting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import de.garmemex.hitradioffh.BackendRule
import de.garmemex.hitradioffh.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VotingApiTest {
    @get:Rule
    val backend = BackendRule()

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun anAcceptedVoteIsSavedPerSongAndAnnounced() {
        val voted = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                voted.add(intent.getStringExtra("songMasterId"))
            }
        }, IntentFilter(VotingApi.EVENT_VOTED))
        var succeeded = false

        VotingApi(context).requestVote("like", "master-1", "song-1", "radio", false) { succeeded = true }
        waitUntil { succeeded }

        assertEquals("like", backend.server.votes["master-1"])
        assertEquals("like", VotingApi.getSavedVotingActionForSongMasterId("master-1"))
        assertNull(VotingApi.getSavedVotingActionForSongMasterId("master-2"))
        assertEquals(listOf("master-1"), voted)
    }

    @Test
    fun aVoteTheBackendDidNotTakeIsNotSaved() {
        val api = VotingApi(context)
        assertNull(api.requestVote("like", "", "song-1", "radio", false))

        backend.server.stop()
        val job = api.requestVote("dislike", "master-3", "song-3", "radio", true)!!
        waitUntil { job.isCompleted }
        assertNull(VotingApi.getSavedVotingActionForSongMasterId("master-3"))
    }
}

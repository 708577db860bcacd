/*
 * Checks that VotingApi starts no request for an empty song master id, and that a vote whose
 * request fails, with the server stopped, leaves no saved action for its master id.
 */
package de.garmemex.hitradioffh.voting

import android.content.Context
import org.robolectric.RuntimeEnvironment
import de.garmemex.hitradioffh.BackendRule
import de.garmemex.hitradioffh.waitUntil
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
    fun aVoteTheBackendDidNotTakeIsNotSaved() {
        val api = VotingApi(context)
        assertNull(api.requestVote("like", "", "song-1", "radio", false))

        backend.server.stop()
        val job = api.requestVote("dislike", "master-3", "song-3", "radio", true)!!
        // Waits for the job, so the check runs after the failed request has been handled.
        waitUntil { job.isCompleted }
        assertNull(VotingApi.getSavedVotingActionForSongMasterId("master-3"))
    }
}

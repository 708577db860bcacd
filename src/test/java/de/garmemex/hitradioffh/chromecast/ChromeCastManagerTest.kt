/*
 * Drives the cast manager against the test's scripted cast receiver and runs the main looper by
 * hand, so a receiver event and the manager's reaction show only after idle. Each test first
 * selects a device and sends a podcast message, then checks how the manager's LiveData react to an
 * ended stream, a bookmark or a disconnect.
 */
package de.garmemex.hitradioffh.chromecast

import android.os.Looper
import com.beust.klaxon.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChromeCastManagerTest {
    private val receiver = StandInCastReceiver()
    private val manager = ChromeCastManager(receiver)

    /**
     * Advances the main looper's clock by ms and runs what falls due; with 0 it runs only the
     * tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun connectAndPlayPodcasts() {
        manager.selectCastDevice(RuntimeEnvironment.getApplication())
        idle()
        // the podcast message as CustomPlayerNotificationManager.playChromeCastMedia builds it
        manager.updateChromeCastMedia(json {
            obj("type" to "playpodcast", "payload" to obj(
                "podcasts" to array(obj("id" to "p1"), obj("id" to "p2")),
                "currentPodcast" to obj("id" to "p1", "position" to 90000)))
        })
        idle()
    }

    @Test
    fun anEndedStreamHoldsUntilTheReceiverPlaysAgain() {
        connectAndPlayPodcasts()
        receiver.endStream()
        idle()
        assertEquals("END_OF_STREAM", manager.finishedStreamFromCast.value?.endedReason)
        // After 600 ms the receiver plays again; the manager must then report PLAYING and drop the
        // ended reason.
        idle(600)
        assertEquals(PlayerState.PLAYING, manager.playerState.value?.state)
        assertNull(manager.finishedStreamFromCast.value?.endedReason)
    }

    @Test
    fun aBookmarkIsHandedOnOnceNotToALaterObserver() {
        connectAndPlayPodcasts()
        val bookmarks = mutableListOf<MessageFromCastBookmark?>()
        manager.bookmarkFromCast.observeForever { bookmarks += it }
        receiver.pressBookmark()
        idle()
        assertEquals("p1", bookmarks.first()?.media?.contentID)
        // The observer got the bookmark, yet the LiveData holds null afterwards, so an observer
        // added later receives nothing.
        assertNull(manager.bookmarkFromCast.value)
    }

    @Test
    fun aDisconnectEmptiesTheReceiverStateAndDropsCommands() {
        connectAndPlayPodcasts()
        receiver.disconnect()
        idle()
        assertNull(manager.playerState.value!!.state)
        assertNull(manager.metadataFromCast.value!!.media)
        assertNull(manager.finishedStreamFromCast.value!!.endedReason)
        manager.pauseChromeCastStream()
        idle()
        assertEquals(1, receiver.commands.size)
    }
}

package de.garmemex.hitradioffh.chromecast

import android.os.Looper
import com.beust.klaxon.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private val state get() = manager.playerState.value?.state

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
    fun commandsReachTheReceiverAndItsAnswersReachTheLiveData() {
        connectAndPlayPodcasts()
        assertTrue(manager.chromeCastState.value.isConnected)
        assertEquals("Stand-in receiver", manager.castDevice?.friendlyName)
        assertEquals(PlayerState.BUFFERING, state)
        assertEquals(90.0, manager.timeUpdate.value!!, 0.0)
        assertEquals("p1", manager.metadataFromCast.value?.media?.contentID)
        idle(1500)
        assertEquals(PlayerState.PLAYING, state)
        assertEquals(91.0, manager.timeUpdate.value!!, 0.0)

        manager.seekToCast(30000)
        manager.pauseChromeCastStream()
        idle()
        assertEquals(30.0, manager.timeUpdate.value!!, 0.0)
        assertEquals(PlayerState.PAUSED, state)
        manager.resumeChromeCastStream()
        idle()
        assertEquals(PlayerState.PLAYING, state)

        receiver.songChanged("s1", "m1", "Artist", "Title")
        idle()
        assertEquals("m1", manager.metadataFromCast.value?.media?.customData?.masterSong)
        val bookmarks = mutableListOf<MessageFromCastBookmark?>()
        manager.bookmarkFromCast.observeForever { bookmarks += it }
        receiver.pressBookmark()
        idle()
        assertEquals("Title", bookmarks.first()?.media?.customData?.title)
        // a bookmark is handed on once, not again to a later observer
        assertNull(manager.bookmarkFromCast.value)

        manager.stopChromeCastStream()
        idle()
        assertEquals(PlayerState.STOPPED, state)
        assertEquals(listOf("playpodcast", "seek", "pause", "resume", "stop"),
            receiver.commands.map { Regex("\"type\":\"(\\w+)\"").find(it)!!.groupValues[1] })
    }

    @Test
    fun anEndedStreamHoldsUntilTheReceiverPlaysAgain() {
        connectAndPlayPodcasts()
        receiver.endStream()
        idle()
        assertEquals("END_OF_STREAM", manager.finishedStreamFromCast.value?.endedReason)
        assertEquals("p2", manager.metadataFromCast.value?.media?.contentID)
        idle(600)
        assertEquals(PlayerState.PLAYING, state)
        assertNull(manager.finishedStreamFromCast.value?.endedReason)
    }

    @Test
    fun aDisconnectResetsTheStateAndStopsCommands() {
        connectAndPlayPodcasts()
        idle(1500)
        receiver.disconnect()
        idle()
        assertFalse(isConnected(manager.chromeCastState.value))
        assertTrue(manager.chromeCastState.value.isNotConnected())
        assertNull(manager.playerState.value)
        assertNull(manager.metadataFromCast.value)
        assertNull(manager.timeUpdate.value)
        assertNull(manager.finishedStreamFromCast.value?.endedReason)
        assertNull(manager.castDevice)

        manager.pauseChromeCastStream()
        idle()
        assertEquals(1, receiver.commands.size)
    }
}

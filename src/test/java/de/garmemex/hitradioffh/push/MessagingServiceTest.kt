/*
 * Feeds Firebase tokens and data messages to MessagingService and checks the notifications posted
 * to Robolectric's NotificationManager shadow and the calls the test backend receives. setUp makes
 * WorkManager run work on the calling thread and starts the app again, so Firebase initialises for
 * this test. Each message is delivered on a worker thread that is joined, so every check runs
 * after onMessageReceived has returned.
 */
package de.garmemex.hitradioffh.push

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import de.garmemex.hitradioffh.BackendRule
import de.garmemex.hitradioffh.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    @get:Rule
    val backend = BackendRule()

    private val ctx = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MessagingService::class.java).create().get()
    private val shadowNm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // With SynchronousExecutor, work the service enqueues runs at once on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // FirebaseApp outlives the App of an earlier test in this process: let this test's App initialise it
        FirebaseApp.clearInstancesForTest()
        // Runs the app's startup again after the Firebase instances were cleared.
        ctx.onCreate()
    }

    @Test
    fun newTokenIsStoredAndUploadedWithTheOldOne() {
        service.onNewToken("t1")
        // Only the first token must be registered before the second arrives.
        waitUntil { backend.server.pushTokens == setOf("t1") }
        service.onNewToken("t2")
        assertEquals("t2", PreferenceManager.getDefaultSharedPreferences(ctx).getString("fcm_token", null))
        // the stand-in drops the old token it is sent along with the new one
        waitUntil { backend.server.pushTokens == setOf("t2") }
        // One register call per token, two in all.
        assertEquals(2, backend.server.callsTo("/push/register").size)
    }

    private fun receive(vararg data: Pair<String, String>) {
        // The 1 ms sleep keeps two messages from getting the same uptime-based id, which would
        // replace the earlier notification.
        SystemClock.sleep(1) // notification ids come from the uptime clock
        // Firebase delivers messages off the main thread; Glide's submit().get() requires that
        val t = thread { service.onMessageReceived(RemoteMessage.Builder("test").setData(mapOf(*data)).build()) }
        // Waits up to 20 s; a thread still alive after that fails the test instead of hanging it.
        t.join(20_000)
        assertFalse(t.isAlive)
    }

    private fun posted() = shadowNm.allNotifications

    @Test
    fun bigTextAloneThenGroupedUnderOneSummaryPerChannel() {
        // A lone message posts one notification, already in the group named after its channel.
        receive("pushVersion" to "2", "type" to "bigText", "channel" to "news", "title" to "A", "message" to "first")
        val first = posted().single()
        assertEquals("news", first.group)
        assertEquals("first", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        receive("pushVersion" to "2", "type" to "bigText", "channel" to "news", "title" to "B", "message" to "second")
        receive("pushVersion" to "2", "type" to "bigText", "channel" to "traffic", "title" to "C", "message" to "third")
        // Three messages plus one summary: news, with two messages, gets a summary, while
        // traffic's single message gets none.
        assertEquals(4, posted().size)
        val summary = posted().single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals("news", summary.group)
        assertEquals("2 neue Benachrichtigungen", summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())
        assertEquals(listOf("A"), summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        // the summary is not counted or listed as one of the channel's messages
        receive("pushVersion" to "2", "type" to "bigText", "channel" to "news", "title" to "D", "message" to "fourth")
        val updated = posted().single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals("3 neue Benachrichtigungen", updated.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())
        // After D the count is three and the lines are A and B; they are compared as a set, so
        // their order is not checked.
        assertEquals(setOf("A", "B"), updated.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }.toSet())
    }

    @Test
    fun bigPictureLoadsItsPictureFromTheBackend() {
        val base = backend.server.baseUrl
        receive("pushVersion" to "3", "type" to "bigPicture", "channel" to "promo", "title" to "P", "picture" to "$base/push/p.png", "thumbnail" to "$base/push/t.png")
        val picture = posted().single().extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)!!
        // The picture therefore came from the download, which was fetched exactly once.
        assertEquals(64, picture.width) // the stand-in's image; the default picture is 128 wide
        assertEquals(1, backend.server.callsTo("/push/p.png").size)
    }

    @Test
    fun nothingBelowVersionTwoOrWithNotificationsOff() {
        // Version 1, a missing version, and a valid message while notifications are disabled must
        // each post nothing.
        receive("pushVersion" to "1", "type" to "bigText", "channel" to "news")
        receive("type" to "bigText", "channel" to "news")
        shadowNm.setNotificationsEnabled(false)
        receive("pushVersion" to "2", "type" to "bigText", "channel" to "news")
        assertEquals(0, posted().size)
    }
}

package de.garmemex.hitradioffh

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.garmemex.hitradioffh.audio.AudioPlayerService
import de.garmemex.hitradioffh.backend.BackendServer
import de.garmemex.hitradioffh.main.connectAudioService
import de.garmemex.hitradioffh.main.launchMainHost
import de.garmemex.hitradioffh.main.loadedUrl
import de.garmemex.hitradioffh.main.waitUntilUi
import de.garmemex.hitradioffh.misc.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app in its host (Robolectric) against the backend stand-in on this machine. Not part of
 * the test command (surefire's default includes skip it); run it with `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class StartExample {
    @Test
    fun start() {
        val server = BackendServer().start()
        Backend.baseUrl = server.baseUrl
        try {
            val service = connectAudioService()
            val activity = launchMainHost().get()
            val app = RuntimeEnvironment.getApplication()
            var browser: MediaBrowserCompat? = null
            browser = MediaBrowserCompat(app, ComponentName(app, AudioPlayerService::class.java), object : MediaBrowserCompat.ConnectionCallback() {
                override fun onConnected() {
                    val firstStation = service.mediaQueueRepository.stationKeys!!.first()
                    println("MediaBrowser connected; playing the first station: $firstStation")
                    MediaControllerCompat(app, browser!!.sessionToken).transportControls.playFromMediaId(firstStation, null)
                }
            }, null)
            browser.connect()
            waitUntilUi { service.player?.playWhenReady == true && service.mediaQueueRepository.adsWizzAd == null && service.mediaQueueRepository.eventMetadata.value != null }
            waitUntilUi { activity.findViewById<TextView>(R.id.loginStateText).text.isNotEmpty() }

            val root = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, root.width, root.height)
            println("Screen (MainHostActivity): " + texts(root).joinToString(" | "))
            println("Web view: ${activity.loadedUrl}")
            val notificationManager = app.getSystemService(NotificationManager::class.java)
            shadowOf(notificationManager).allNotifications.forEach {
                println("Notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} - ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}; actions: ${it.actions?.joinToString { a -> a.title }}")
            }
            val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(screenshot))
            val file = File(System.getProperty("screenshot", "start-screenshot.png")).absoluteFile
            file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
            browser.disconnect()
        } finally {
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

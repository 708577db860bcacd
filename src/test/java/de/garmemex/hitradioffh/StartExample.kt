/*
 * Launches the app's main host activity under Robolectric against a local BackendServer, plays the
 * first station through a media browser connection to AudioPlayerService, and prints what the
 * screen shows once playback runs. The connection callback builds a controller from the browser's
 * session token, registers the playing callback and asks for the first station key. The loop then
 * advances the main looper until that callback sets shown. show lays out the decor view, prints
 * its visible texts, the loaded web view URL and each posted notification, and writes a PNG
 * screenshot.
 */
package de.garmemex.hitradioffh

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.garmemex.hitradioffh.audio.AudioPlayerService
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.backend.BackendServer
import de.garmemex.hitradioffh.main.FramedWebView
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.main.launchMainHost
import de.garmemex.hitradioffh.main.loadedUrl
import de.garmemex.hitradioffh.misc.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: runs the app in its host (Robolectric) against the backend stand-in on this machine. Not part of
 * the test command (surefire's default includes skip it); run it with `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp", shadows = [FramedWebView::class])
class StartExample {
    @Test
    fun start() {
        // The base URL is set before the activity launches, so the app's first requests reach this
        // server; the finally block stops the server even when the run fails or times out.
        val server = BackendServer().start()
        Backend.baseUrl = server.baseUrl
        try {
            val activity = launchMainHost().get()
            val queue = GlobalContext.get().koin.get<MediaQueueRepository>()
            val app = RuntimeEnvironment.getApplication()
            var browser: MediaBrowserCompat? = null
            var shown = false
            // The stand-in's stream is short under Robolectric: the screen is shown as soon as the station plays.
            val playing = object : MediaControllerCompat.Callback() {
                override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                    // Only the first PLAYING state while no AdsWizz ad is held counts, so a
                    // playing preroll does not trigger the output and later state changes do not
                    // repeat it.
                    if (shown || state?.state != PlaybackStateCompat.STATE_PLAYING || queue.adsWizzAd != null) return
                    shown = true
                    show(activity)
                }
            }
            browser = MediaBrowserCompat(app, ComponentName(app, AudioPlayerService::class.java), object : MediaBrowserCompat.ConnectionCallback() {
                override fun onConnected() {
                    // Fails with an exception when the repository's station keys are null or
                    // empty.
                    val firstStation = queue.stationKeys!!.first()
                    println("MediaBrowser connected; playing the first station: $firstStation")
                    // browser is assigned before connect is called, so it is set by the time
                    // onConnected runs.
                    val controller = MediaControllerCompat(app, browser!!.sessionToken)
                    controller.registerCallback(playing)
                    controller.transportControls.playFromMediaId(firstStation, null)
                }
            }, null)
            browser.connect()
            // The host's clock follows real time, so the preroll's countdown and the players' timers run as on a device.
            val end = System.currentTimeMillis() + 30_000
            while (!shown) {
                check(System.currentTimeMillis() < end) { "timed out" }
                // Each pass moves the looper's clock by 50 ms and sleeps as long, so queued and
                // delayed callbacks run; after 30 s of wall time, check fails the run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
            browser.disconnect()
        } finally {
            server.stop()
        }
    }

    private fun show(activity: MainHostActivity) {
        val root = activity.window.decorView
        // Measures with EXACTLY specs at the decor view's current size and lays it out at that
        // size, so draw renders the views as they now stand.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        println("Screen (MainHostActivity): " + texts(root).joinToString(" | "))
        println("Web view: ${activity.loadedUrl}")
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("Notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} - ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}; actions: ${it.actions?.joinToString { a -> a.title }}")
        }
        val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screenshot))
        // The path comes from the screenshot system property when it is set, else
        // start-screenshot.png in the JVM's temp directory.
        val file = File(System.getProperty("screenshot") ?: File(System.getProperty("java.io.tmpdir"), "start-screenshot.png").path).absoluteFile
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    /**
     * Collects the non-blank text of every visible TextView, depth first in child order; a view
     * that is not VISIBLE hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

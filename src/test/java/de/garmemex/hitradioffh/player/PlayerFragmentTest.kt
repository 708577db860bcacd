/*
 * Runs one long scenario on the player fragment inside a launched MainHostActivity, on a 400 by
 * 720 dp screen with the web view sized by FramedWebView: page load, the preroll's display ad and
 * its click, a station change, a like vote, a bookmark and its removal over a cast link, expanding
 * the player, and a refresh after the view is detached. Each step waits on the UI or on what the
 * test backend recorded, so the steps depend on running in this order.
 */
package de.garmemex.hitradioffh.player

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import de.garmemex.hitradioffh.BackendRule
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.waitUntil
import de.garmemex.hitradioffh.chromecast.CastLink
import de.garmemex.hitradioffh.chromecast.StandInCastReceiver
import de.garmemex.hitradioffh.main.FramedWebView
import de.garmemex.hitradioffh.main.launchMainHost
import de.garmemex.hitradioffh.main.loadedUrl
import de.garmemex.hitradioffh.main.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp", shadows = [FramedWebView::class])
class PlayerFragmentTest {
    @get:Rule
    val backend = BackendRule()
    private val server get() = backend.server

    @Test
    fun `M5 player web view, pager, votes and bookmark with the banner, cast status and cast bookmark`() {
        val activity = launchMainHost().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment
        val root = fragment.requireView()
        assertTrue(shadowOf(activity.webView).webChromeClient is PlayerChromeClient)
        // Collapsed, the page shows above the mini player; the progress bar goes once the page has loaded.
        waitUntil { root.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertTrue(activity.webView.height > 0)

        // The preroll's display ad shows in the mini player (tapped at once: the stand-in's ad is short); a tap opens its click URL.
        val ad = root.findViewById<View>(R.id.miniPlayerAd)
        var adShown = false
        // Taps the ad the first time it is both set and visible; adShown keeps later view states
        // from tapping it again.
        fragment.playerFragmentViewModel.viewState.observeForever {
            if (it.adsWizzAd != null && ad.visibility == View.VISIBLE && !adShown) {
                adShown = true
                // A down and then an up at (1, 1) make a tap that the view's click handling
                // receives.
                for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
            }
        }
        activity.playStation("radio")
        waitUntil { adShown }
        // Idling for a second lets the click open its activity before nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(server.baseUrl + "/page/advertiser", shadowOf(activity).nextStartedActivity.data.toString())

        activity.playStation("hits")
        // songMasterId and the pager's three stations show that the hits station's data has
        // arrived.
        waitUntil { fragment.songMasterId == "master-2" }
        waitUntil { (root.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).adapter as StationAdapter).stations.size == 3 }

        val banner = root.findViewById<View>(R.id.votingNotificationView)
        val bannerText = root.findViewById<TextView>(R.id.votingNotificationText)
        val heart = root.findViewById<View>(R.id.heartButton)
        root.findViewById<View>(R.id.thumbsUpButton).performClick()
        // The vote is checked on both sides: the backend recorded a like for master-2, and the
        // banner shows its text.
        waitUntil { server.votes["master-2"] == "like" && bannerText.text == "Dir gefällt der Song." }
        // The banner's animation ends by hiding it and enabling the buttons again.
        waitUntil { banner.visibility == View.GONE && heart.isEnabled }

        heart.performClick()
        waitUntil { "master-2" in server.bookmarks && bannerText.text == "Song gemerkt." }

        val receiver = GlobalContext.get().koin.get<CastLink>() as StandInCastReceiver
        receiver.connect()
        // A connected cast device is reported to the page by loading a URL that calls
        // eventReceiver; the test matches that URL.
        waitUntil { activity.loadedUrl.orEmpty().contains("eventReceiver('chromeCastStatus', '{\"castDeviceConnected\"") }
        activity.playStation("hits")
        waitUntil { receiver.commands.isNotEmpty() }
        // Once the receiver reports this song, tapping the heart again must remove master-2's
        // bookmark.
        receiver.songChanged("song-2", "master-2", "Second Artist", "Second Song")
        waitUntil { heart.isEnabled }
        heart.performClick()
        waitUntil { "master-2" !in server.bookmarks && bannerText.text == "Song nicht mehr gemerkt." }

        val motionLayout = root.findViewById<MotionLayout>(R.id.motionLayout)
        root.findViewById<View>(R.id.fullPlayer).performClick()
        waitUntil { motionLayout.targetPosition == 1f }

        // a refresh that runs once the view is gone leaves the pager alone
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // The test passes only if running the runnable with no view throws nothing.
        PlayerFragmentRefreshRunnable(fragment).run()
    }
}

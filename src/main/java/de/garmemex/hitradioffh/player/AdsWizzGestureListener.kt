/*
 * Opens the ad's image click URL in a Custom Tab, with a share menu item and the page title shown,
 * when a single tap is confirmed on the watched view.
 */
package de.garmemex.hitradioffh.player

import android.net.Uri
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.browser.customtabs.CustomTabsIntent
import de.garmemex.hitradioffh.misc.AdsWizzAd
import timber.log.Timber

class AdsWizzGestureListener(
    private val adsWizzAd: AdsWizzAd, private val fragment: PlayerFragment
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true claims the down event, which GestureDetector needs before it reports the
     * later single tap.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        Timber.d("GestureDetector: onSingleTapConfirmed")
        val uri = Uri.parse(adsWizzAd.imageClickUrl)
        val intentBuilder = CustomTabsIntent.Builder()
        intentBuilder.addDefaultShareMenuItem()
        intentBuilder.setShowTitle(true)
        val customTabsIntent = intentBuilder.build()
        customTabsIntent.launchUrl(fragment.requireActivity(), uri)
        return true
    }
}

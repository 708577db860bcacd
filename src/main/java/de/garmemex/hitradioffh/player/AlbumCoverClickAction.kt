/*
 * Click handler for an album-cover ad that opens its click URL in a Custom Tab with a share item
 * and title; a null URL only logs.
 */
package de.garmemex.hitradioffh.player

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import timber.log.Timber

class AlbumCoverClickAction(
    private val imageClickUrl: String?, private val fragment: PlayerFragment
) : () -> Unit {
    override fun invoke() {
        Timber.d("stationAdapter: imageClickUrl $imageClickUrl")
        if (imageClickUrl != null) {
            val uri = Uri.parse(imageClickUrl)
            val intentBuilder = CustomTabsIntent.Builder()
            intentBuilder.addDefaultShareMenuItem()
            intentBuilder.setShowTitle(true)
            val customTabsIntent = intentBuilder.build()
            // requireActivity throws if the fragment is no longer attached to an activity.
            customTabsIntent.launchUrl(fragment.requireActivity(), uri)
        }
    }
}

/*
 * Runnable that clears the ad album data in the station adapter after a page change, only while
 * the fragment's pager exists and the view state holds an ad.
 */
package de.garmemex.hitradioffh.player

import android.view.View
import de.garmemex.hitradioffh.R
import timber.log.Timber

class PageChangeAlbumResetRunnable(
    private val fragment: PlayerFragment, private val stationAdapter: StationAdapter, private val oldCurrentItem: Int
) : Runnable {
    override fun run() {
        Timber.d("onPageSelected: setAlbumData reset")
        if (fragment.view?.findViewById<View>(R.id.viewPager) != null) {
            if (fragment.playerFragmentViewModel.viewState.value?.adsWizzAd != null) {
                if (stationAdapter.setAlbumData(null, null, null)) {
                    // Refreshes the page index captured at construction, the one that showed the
                    // ad, which need not be the page now selected.
                    stationAdapter.notifyItemChanged(oldCurrentItem)
                    val viewState = fragment.playerFragmentViewModel.viewState.value!!
                    if (viewState.currentStation != null) {
                        fragment.renderCurrentGradient(
                            fragment.playerFragmentViewModel.viewState.value, viewState.currentStation!!
                        )
                    }
                }
            }
        }
    }
}

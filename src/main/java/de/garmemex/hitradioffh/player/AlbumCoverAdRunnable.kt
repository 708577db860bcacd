/*
 * Runnable that puts the current ad's image URL into the station adapter's album data for a
 * position, along with a stop action and a click action. Only a true result from setAlbumData
 * refreshes the pager's current page and redraws the gradient from the view model's latest state.
 */
package de.garmemex.hitradioffh.player

import androidx.viewpager2.widget.ViewPager2
import de.garmemex.hitradioffh.R
import timber.log.Timber

class AlbumCoverAdRunnable(
    private val position: Int,
    private val fragment: PlayerFragment,
    private val stationAdapter: StationAdapter,
    private val viewState: PlayerFragmentViewModel.ViewState,
    private val imageClickUrl: String?
) : Runnable {
    override fun run() {
        Timber.d("renderAlbumCoverIfRequired: ad thread " + Thread.currentThread().name + " " + Thread.currentThread().id)
        // Both pager lookups use !!, so the fragment must still have its view when this runs, or
        // it throws.
        Timber.d(
            "renderAlbumCoverIfRequired: render ad, position: $position rawPosition: ${fragment.view?.findViewById<ViewPager2>(R.id.viewPager)!!.currentItem}"
        )
        if (stationAdapter.setAlbumData(
                position,
                viewState.adsWizzAd?.imageAdUrl,
                AlbumCoverStopShowingAction(fragment),
                AlbumCoverClickAction(imageClickUrl, fragment)
            )
        ) {
            stationAdapter.notifyItemChanged(fragment.view?.findViewById<ViewPager2>(R.id.viewPager)!!.currentItem)
            // Reads the live state, not the captured viewState, which this local hides.
            val viewState = fragment.playerFragmentViewModel.viewState.value!!
            if (viewState.currentStation != null) {
                fragment.renderCurrentGradient(
                    fragment.playerFragmentViewModel.viewState.value, viewState.currentStation!!
                )
            }
        }
    }
}

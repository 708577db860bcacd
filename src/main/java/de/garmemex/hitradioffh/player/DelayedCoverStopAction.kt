/*
 * Stop callback for a delayed album cover; invoking it only writes a debug log line.
 */
package de.garmemex.hitradioffh.player

import timber.log.Timber

object DelayedCoverStopAction : () -> Unit {
    override fun invoke() {
        Timber.d("showCoverImageInViewPager: stopShowingArtistImages for delayedAlbumCoverUrl")
    }
}

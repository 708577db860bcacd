/*
 * Callback handed to the station adapter that makes the player fragment stop showing artist
 * images.
 */
package de.garmemex.hitradioffh.player

import timber.log.Timber

class AlbumCoverStopShowingAction(private val fragment: PlayerFragment) : () -> Unit {
    override fun invoke() {
        Timber.d("renderAlbumCoverIfRequired: stopShowingArtistImages for ad")
        fragment.stopShowingArtistImages()
    }
}

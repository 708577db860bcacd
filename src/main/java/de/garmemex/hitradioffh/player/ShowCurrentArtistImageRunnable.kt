/*
 * Runnable wrapper that makes the fragment show the current artist image.
 */
package de.garmemex.hitradioffh.player

class ShowCurrentArtistImageRunnable(private val fragment: PlayerFragment) : Runnable {
    override fun run() {
        fragment.showCurrentArtistImage()
    }
}

/*
 * Hands the podcast list to the fragment's view model, then empties the fragment's
 * podcastListForCast if it holds anything.
 */
package de.garmemex.hitradioffh.player

import de.garmemex.hitradioffh.audio.repository.Podcast

class PlayerPlaylistRunnable(private val fragment: PlayerFragment, private val podcasts: List<Podcast>) : Runnable {
    override fun run() {
        fragment.playerFragmentViewModel.onPodcastPlaylist(podcasts)

        if (fragment.podcastListForCast.isNotEmpty()) {
            fragment.podcastListForCast.clear()
        }
    }
}

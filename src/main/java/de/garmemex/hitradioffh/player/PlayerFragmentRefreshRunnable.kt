/*
 * Periodic refresh step for the player screen, run as a Runnable against the fragment's view model
 * state. Outside video-cast and podcast modes, and only while the preroll countdown is ignored, it
 * clears the station pager's album data when audio is paused or the current event is neither a
 * playlist entry nor an ad, then re-renders the current station. Separately, while a cast session
 * is connected and playing, it pushes the cast's metadata into the fragment.
 */
package de.garmemex.hitradioffh.player

import android.support.v4.media.session.PlaybackStateCompat
import androidx.viewpager2.widget.ViewPager2
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.chromecast.isConnected
import timber.log.Timber

class PlayerFragmentRefreshRunnable(private val fragment: PlayerFragment) : Runnable {
    override fun run() {
        // The station pager is left alone while a cast video or podcast is shown; without a pager
        // there is nothing to update.
        if (!(fragment.isInChromecastVideoMode || fragment.isInPodcastMode)) {
            (fragment.view?.findViewById<ViewPager2>(R.id.viewPager)?.adapter as? StationAdapter)?.let { stationAdapter ->
                if (fragment.isIgnorePrerollCountdown) {
                    val delayedViewState = fragment.playerFragmentViewModel.viewState.value
                    // A missing view state or playback state counts as paused.
                    val isCurrentlyAudioPaused: Boolean = fragment.isAudioPaused(delayedViewState?.playbackState?.state ?: PlaybackStateCompat.STATE_PAUSED)
                    // An event with metadata but no playlistEventId and no adsWizzAd has no album
                    // to show, so it is treated like a pause.
                    if (isCurrentlyAudioPaused || (delayedViewState?.currentEventMetadata != null && delayedViewState.currentEventMetadata!!.playlistEventId == null && delayedViewState.adsWizzAd == null)) {
                        Timber.d("viewState: isCurrentlyAudioPaused $isCurrentlyAudioPaused")
                        Timber.d("viewState: delayedViewState.currentEventMetadata != null: ${delayedViewState?.currentEventMetadata != null}")
                        Timber.d("viewState: delayedViewState.currentEventMetadata.playlistEventId == null: ${delayedViewState?.currentEventMetadata?.playlistEventId == null}")
                        Timber.d("viewState: delayedViewState.adsWizzAd == null: ${delayedViewState?.adsWizzAd == null}")
                        Timber.d("viewState: setAlbumData reset due to pause or missing current event")
                        // The current pager page is redrawn only when setAlbumData returns true.
                        if (stationAdapter.setAlbumData(null, null, null)) {
                            stationAdapter.notifyItemChanged(fragment.view?.findViewById<ViewPager2>(R.id.viewPager)!!.currentItem)
                        }
                        if (delayedViewState?.currentStation != null) {
                            Timber.d("viewState: renderCurrentStation after delay ${delayedViewState.currentStation!!.name}")
                            // Re-renders from the same view state snapshot read above, not a fresh
                            // one.
                            fragment.renderCurrentStation(delayedViewState.currentStation!!, delayedViewState, true)
                        }
                    }
                }
            }
        }

        if (!fragment.isInPodcastMode
            && !fragment.isInChromecastVideoMode
            && isConnected(fragment.playerFragmentViewModel.chromeCastState.value)
            && fragment.playerFragmentViewModel.castPlayerState.value?.state == PlayerState.PLAYING
        ) {
            // Cast metadata is shown only when its contentID equals the current station key, so
            // metadata for another stream is not displayed.
            if (fragment.playerFragmentViewModel.metadataFromCast.value?.media?.contentID == fragment.playerFragmentViewModel.viewState.value?.currentStation?.key) {
                fragment.showMetadataFromCast(fragment.playerFragmentViewModel.metadataFromCast.value)
            }
        }
    }
}

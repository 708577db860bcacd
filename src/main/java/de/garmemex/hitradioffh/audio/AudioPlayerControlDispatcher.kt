/*
 * Routes the player's control commands (seek, next, previous, fast-forward, rewind, play and
 * pause) into the audio service. When a ChromeCast session is connected, they go to the cast
 * device instead of the local player. Each override reads mode flags from
 * service.mediaQueueRepository (podcast, video, auto playlist) to choose among several actions:
 * store the podcast position, delegate to the notification manager, launch a cast coroutine in
 * service.serviceScope, or fall through to DefaultControlDispatcher. The shared state is
 * service.podcastCurrentPlayerPositionInMs, which the seek, jump and pause paths set and then
 * mirror into the repository as milliseconds and seconds.
 */
package de.garmemex.hitradioffh.audio

import com.google.android.exoplayer2.C.TIME_UNSET
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player

import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.tracking.trackPodcast

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * fastForwardMs and rewindMs go to DefaultControlDispatcher and set the jump length for the super
 * calls in auto playlist mode.
 */
class AudioPlayerControlDispatcher(
    private val service: AudioPlayerService,
    fastForwardMs: Long,
    rewindMs: Long,
) :
    DefaultControlDispatcher(fastForwardMs, rewindMs) {

    override fun dispatchStop(player: Player, reset: Boolean): Boolean {
        Timber.d("dispatchStop")
        return super.dispatchStop(player, reset)
    }

    override fun dispatchSeekTo(player: Player, windowIndex: Int, positionMs: Long): Boolean {

        Timber.d("buildControlDispatcher: dispatchSeekTo :: $positionMs")

        // Only a seek while paused in podcast mode is stored. The repository gets seconds and
        // whole milliseconds, so 90500 ms becomes 90.5 and 90500.
        if (!player.isPlaying && service.mediaQueueRepository.isPodcastMode) {
            service.podcastCurrentPlayerPositionInMs = positionMs
            service.mediaQueueRepository.updateCurrentPodcastPlaybackPosition(
                service.podcastCurrentPlayerPositionInMs.toDouble() / 1000
            )
            service.mediaQueueRepository.podcastPastMilliseconds =
                positionMs.toInt()
        }

        // The cast seek runs asynchronously, and the local seek still goes through super below.
        if (service.chromeCastManager.chromeCastState.value.isConnected) {
            service.serviceScope.launch {
                seekChromeCast(service, positionMs)
            }

        }

        // The scrub event fires on every seek, whatever the mode or cast state.
        service.mediaQueueRepository.onPlayerScrubEvent()

        return super.dispatchSeekTo(player, windowIndex, positionMs)

    }

    /**
     * Next and previous go only to the notification manager and report true even when it is null,
     * so the default skip never runs.
     */
    override fun dispatchNext(player: Player): Boolean {
        Timber.d("dispatchNext :: ControlDispatcher")
        service.playerNotificationManager?.next()
        return true
    }

    override fun dispatchPrevious(player: Player): Boolean {
        Timber.d("dispatchPrevious :: ControlDispatcher")
        service.playerNotificationManager?.previous()
        return true
    }

    /**
     * While casting, fast-forward is swallowed: it returns true and does nothing.
     */
    override fun dispatchFastForward(player: Player): Boolean {
        if (service.chromeCastManager.chromeCastState.value.isConnected) {
            return true
        }

        Timber.d("dispatchFastForward :: ControlDispatcher")

        // In auto playlist mode the superclass jumps by fastForwardMs, the user is marked as
        // interacting, and a "forward" event is tracked with "car". The labels fall back to empty
        // strings when there is no current auto item.
        if (service.mediaQueueRepository.isAutoPlaylistMode) {
            super.dispatchFastForward(player)
            service.mediaQueueRepository.setUserInteracted(true)

            // After a jump while paused, the stored position follows the player, so the next play
            // resumes from there.
            if (!player.isPlaying) {
                service.podcastCurrentPlayerPositionInMs = player.currentPosition
            }
            val currentAutoQueueItem = service.mediaQueueRepository.currentAutoQueueItem
            trackPodcast(
                (service.application as App).tracker,
                "forward",
                currentAutoQueueItem?.sublabel ?: "",
                currentAutoQueueItem?.label ?: "",
                "car"
            )
            return true
        }

        // Outside auto playlist mode, the jump is left to the notification manager.
        service.playerNotificationManager?.tenSecondsForward()
        return true
    }

    override fun dispatchRewind(player: Player): Boolean {
        Timber.d("dispatchRewind :: ControlDispatcher")
        // Rewind works like fast-forward, with the cast check, the rewindMs jump and a "back"
        // tracking event.
        if (service.chromeCastManager.chromeCastState.value.isConnected) {
            return true
        }

        if (service.mediaQueueRepository.isAutoPlaylistMode) {
            super.dispatchRewind(player)
            service.mediaQueueRepository.setUserInteracted(true)

            if (!player.isPlaying) {
                service.podcastCurrentPlayerPositionInMs = player.currentPosition
            }
            val currentAutoQueueItem = service.mediaQueueRepository.currentAutoQueueItem
            trackPodcast(
                (service.application as App).tracker,
                "back",
                currentAutoQueueItem?.sublabel ?: "",
                currentAutoQueueItem?.label ?: "",
                "car"
            )
            return true
        }
        service.playerNotificationManager?.tenSecondsBack()
        return true
    }

    override fun dispatchSetPlayWhenReady(mediaPlayer: Player, playWhenReady: Boolean): Boolean {

        Timber.d("buildControlDispatcher: dispatchSetPlayWhenReady: $playWhenReady")

        // Remote mode
        if (service.chromeCastManager.chromeCastState.value.isConnected) {

            // A play request resumes a paused cast only in video or podcast mode. It starts a new
            // cast playback from IDLE, STOPPED or FINISHED, and does nothing in any other state. A
            // pause stops the cast for live radio and pauses it for video or podcasts.
            if (playWhenReady) {

                if (service.chromeCastManager.playerState.value?.state == PlayerState.PAUSED) {

                    if (service.mediaQueueRepository.isVideoMode || service.mediaQueueRepository.isPodcastMode) {
                        service.serviceScope.launch {
                            resumeChromeCast(service)
                        }

                    }


                } else if (service.chromeCastManager.playerState.value?.state == PlayerState.IDLE ||
                    service.chromeCastManager.playerState.value?.state == PlayerState.STOPPED ||
                    service.chromeCastManager.playerState.value?.state == PlayerState.FINISHED
                ) {

                    // play this on ChromeCast!
                    service.serviceScope.launch {
                        playChromeCast(service)
                    }

                }
            } else {

                if (!service.mediaQueueRepository.isVideoMode && !service.mediaQueueRepository.isPodcastMode) {
                    service.serviceScope.launch {
                        stopChromeCast(service)
                    }


                } else {
                    // just pause!
                    service.serviceScope.launch {
                        service.chromeCastManager.pauseChromeCastStream()
                    }

                }

            }

            // The local player is never touched while casting.
            return true // Remote mode
        }

        // switching to play

        if (playWhenReady) {

            // keep the current position for podcasts or a running player, otherwise jump to the default position
            val isPodcastItemInAutoMode = service.mediaQueueRepository.isAutoPlaylistMode &&
                    service.mediaQueueRepository.currentAutoQueueItem?.isPodcastEpisode == true

            // The position is kept for podcasts or a running player. Otherwise seekTo(TIME_UNSET)
            // moves to the current window's default position.
            if (service.mediaQueueRepository.isPodcastMode || isPodcastItemInAutoMode ||
                mediaPlayer.isPlaying
            ) {
                Timber.d("dispatchSetPlayWhenReady :: set podcastCurrentPlayerPositionInMs = ${mediaPlayer.currentPosition}")
                service.podcastCurrentPlayerPositionInMs = mediaPlayer.currentPosition
            } else {
                mediaPlayer.seekTo(TIME_UNSET)
            }

            // now use the configured MediaDescription to do things on the player
            val description = service.mediaQueueRepository.currentMediaDescription

            // Empty but non-null extras, or a missing or blank URI, abort with false before super
            // runs, so playWhenReady stays as it was. Null extras pass this check.
            if ((description.extras?.isEmpty() == true) || description.mediaUri == null || description.mediaUri.toString().isBlank()) {
                Timber.e("dispatchSetPlayWhenReady :: MediaDescription is empty!! Can't play!")
                return false
            }

            val uri = service.getStreamUriFromMediaDescription(description)

            Timber.d("dispatchSetPlayWhenReady: uri $uri")
            Timber.d("dispatchSetPlayWhenReady: ${service.mediaQueueRepository.currentMediaDescription.title}")
            Timber.d("dispatchSetPlayWhenReady: shouldPlayAlarm ${service.shouldPlayAlarm}")
            Timber.d("dispatchSetPlayWhenReady: podcastCurrentPlayerPositionInMs ${service.podcastCurrentPlayerPositionInMs}")

            // super receives the result of preparePlayerFromUri rather than playWhenReady, so
            // playback starts only when that call returns true. The alarm flag is used once and
            // then cleared.
            val isNewSource = service.preparePlayerFromUri(uri, service.shouldPlayAlarm)
            service.shouldPlayAlarm = false

            if (service.mediaQueueRepository.isAutoPlaylistMode) {
                if (service.mediaQueueRepository.currentAutoQueueItem?.isNewsOrTrafficItem == true) {
                    // A news or traffic item in the auto playlist makes the service republish its
                    // queue.
                    service.publishQueue()
                }
            }

            service.mediaQueueRepository.reallyPlaying = playWhenReady
            return super.dispatchSetPlayWhenReady(mediaPlayer, isNewSource)
        }

        // switching to stop
        service.stopPrerollCountdown()

        // The pause path handles podcasts in podcast mode, and also auto items that are podcast
        // episodes.
        if (service.mediaQueueRepository.isPodcastMode || service.mediaQueueRepository.currentAutoQueueItem?.isPodcastEpisode == true) {
            val description = service.mediaQueueRepository.currentMediaDescription

            val podcastUri = service.getStreamUriFromMediaDescription(description)
            val sameMediaUri = service.lastPodcastUri == podcastUri.toString()

            // The player is prepared again only when the podcast URI differs from lastPodcastUri.
            if (!sameMediaUri) {
                service.preparePlayerFromUri(podcastUri)
            }

            // A finished episode resets to 0. For example, position 60000 with duration 60000
            // stores 0L, while an unknown or non-positive duration keeps the current position.
            service.podcastCurrentPlayerPositionInMs =
                if (mediaPlayer.duration == TIME_UNSET || mediaPlayer.duration <= 0 || mediaPlayer.currentPosition < mediaPlayer.duration) mediaPlayer.currentPosition else 0L
            service.mediaQueueRepository.podcastPastMilliseconds =
                service.podcastCurrentPlayerPositionInMs.toInt()

            service.mediaQueueRepository.updateCurrentPodcastPlaybackPosition(service.podcastCurrentPlayerPositionInMs.toDouble() / 1000)

            Timber.d("dispatchSetPlayWhenReady: set podcastCurrentPlayerPositionInMs ${service.podcastCurrentPlayerPositionInMs}")
        } else {
            // Pausing anything other than a podcast clears webRadioWasPlaying.
            service.mediaQueueRepository.webRadioWasPlaying = false
        }
        service.mediaQueueRepository.reallyPlaying = playWhenReady
        return super.dispatchSetPlayWhenReady(mediaPlayer, playWhenReady)
    }
}

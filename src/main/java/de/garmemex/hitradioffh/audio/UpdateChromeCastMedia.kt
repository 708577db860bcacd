/*
 * Pushes the current queue item's metadata to the cast device and stores its URI on the service
 * when the URI is not blank.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.chromecast.PlayerState

private class UpdateChromeCastMedia(
    private val service: AudioPlayerService,
) {
    suspend fun run() {
        val (uri, metadata) = with(service.mediaQueueRepository) {
            val playerState =
                service.chromeCastManager.playerState.value

            // The flag is true only when the cast player reports PLAYING; a null state counts as
            // not playing.
            getCurrentMediaItem(playerState?.state == PlayerState.PLAYING)
        }

        if (uri.isNotBlank()) {
            service.lastPodcastUri = uri
        }

        service.chromeCastManager.updateChromeCastMedia(metadata)
    }
}

internal suspend fun playChromeCast(service: AudioPlayerService) = UpdateChromeCastMedia(service).run()

package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.chromecast.ChromeCastPlayerState
import de.garmemex.hitradioffh.chromecast.PlayerState

private class UpdateChromeCastMedia(
    private val service: AudioPlayerService,
) {
    suspend fun run() {
        // If the cast state is not a ChromeCastPlayerState, false is passed.
        val (uri, metadata) = with(service.mediaQueueRepository) {
            val playerState =
                service.chromeCastManager.playerState.value as? ChromeCastPlayerState

            getCurrentMediaItem(playerState?.state == PlayerState.PLAYING)
        }

        // Only a non-blank uri replaces lastPodcastUri; otherwise the previous one is kept.
        if (!uri?.toString().isNullOrBlank()) {
            service.lastPodcastUri = uri
        }

        service.chromeCastManager.updateChromeCastMedia(metadata)
    }
}

internal suspend fun playChromeCast(service: AudioPlayerService) = UpdateChromeCastMedia(service).run()

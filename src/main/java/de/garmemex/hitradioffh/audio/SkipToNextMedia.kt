/*
 * In podcast mode, sends a forward skip message to the cast receiver; otherwise loads the
 * repository's current media item on the Chromecast and keeps its non-blank first value as
 * lastPodcastUri.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.chromecast.PlayerState

suspend fun AudioPlayerService.skipToNextMedia() {
    if (mediaQueueRepository.isPodcastMode) {
        val finishedMessage = chromeCastManager.finishedStreamFromCast.value
        // A null finishedMessage also passes this check, so the skip is sent when no finished
        // message has arrived.
        if (finishedMessage?.endedReason != "END_OF_STREAM") {
            // only send if playback not done
            chromeCastManager.sendMessageToCast(mediaQueueRepository.createMessageForSkipItem("forward"))
        }
    } else {
        val castState = chromeCastManager.playerState.value
        // The flag is true only when the cast state is known and PLAYING.
        val skipItem = mediaQueueRepository.getCurrentMediaItem(castState?.state == PlayerState.PLAYING)
        if (skipItem.first.isNotBlank()) {
            lastPodcastUri = skipItem.first
        }
        chromeCastManager.updateChromeCastMedia(skipItem.second)
    }
}

/*
 * In podcast mode, sends a backward skip message to the cast receiver; otherwise loads the
 * repository's current media item on the Chromecast, passing whether the cast player is PLAYING.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.chromecast.PlayerState

import timber.log.Timber

suspend fun AudioPlayerService.skipToPreviousMedia() {
    Timber.d("ChromecastStatePlayer:" + chromeCastManager.playerState.value?.state)

    if (mediaQueueRepository.isPodcastMode) {
        // Unlike the forward skip, no end-of-stream check guards this message.
        chromeCastManager.sendMessageToCast(mediaQueueRepository.createMessageForSkipItem("backward"))
    } else {
        val castState = chromeCastManager.playerState.value
        val skipItem = mediaQueueRepository.getCurrentMediaItem(castState?.state == PlayerState.PLAYING)
        // A blank URI keeps the previous lastPodcastUri.
        if (skipItem.first.isNotBlank()) {
            lastPodcastUri = skipItem.first
        }
        chromeCastManager.updateChromeCastMedia(skipItem.second)
    }
}

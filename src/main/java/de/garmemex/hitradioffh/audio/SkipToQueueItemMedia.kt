/*
 * Without checking podcast mode, loads the repository's current media item on the Chromecast and
 * stores a non-blank first pair value as lastPodcastUri.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.chromecast.PlayerState

suspend fun AudioPlayerService.skipToQueueItemMedia() {
    val castState = chromeCastManager.playerState.value
    val skipItem = mediaQueueRepository.getCurrentMediaItem(castState?.state == PlayerState.PLAYING)
    if (skipItem.first.isNotBlank()) {
        lastPodcastUri = skipItem.first
    }
    chromeCastManager.updateChromeCastMedia(skipItem.second)
}

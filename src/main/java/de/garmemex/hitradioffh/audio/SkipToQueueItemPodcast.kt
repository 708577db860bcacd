/*
 * Only in podcast mode, tells the cast receiver to play element id; otherwise nothing.
 */
package de.garmemex.hitradioffh.audio

suspend fun AudioPlayerService.skipToQueueItemPodcast(id: Long) {
    if (mediaQueueRepository.isPodcastMode) {
        chromeCastManager.sendMessageToCast(mediaQueueRepository.createMessageForPlayerPlayElement(id))
    }
}

package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.auto.AutoContentItem

/**
 * Helper method to collect the current audio position and duration and to send this
 * information with the key of the given queue item to our API.
 */
internal suspend fun sendAutoQueueItemPosition(
    service: AudioPlayerService,
    autoQueueItem: AutoContentItem
) {
    // Like sendAutoPlaybackPosition, but keyed by the queue item's key. Without a player, both
    // values are -1.
    service.mediaQueueRepository.sendAutoPlaybackPositionToFFH(
        key = autoQueueItem.key,
        playerCurrentPos = service.player?.contentPosition?.toInt() ?: -1,
        contentDuration = service.player?.duration ?: -1
    )
}

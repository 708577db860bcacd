package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.auto.AutoContentItem

/**
 * Sends the auto queue item's key with isAuto true.
 */
suspend fun AudioPlayerService.trackAutoQueueVolumeChange(
    autoQueueItem: AutoContentItem,
    direction: String,
    volumeForTracking: Int
) {
    trackingApi.sendVolumeChange(autoQueueItem.key, direction, volumeForTracking, true)
}

package de.garmemex.hitradioffh.audio

/**
 * Sends an empty item key with isAuto false.
 */
suspend fun AudioPlayerService.trackVolumeChange(direction: String, volumeForTracking: Int) {
    trackingApi.sendVolumeChange("", direction, volumeForTracking, false)
}

/**
 * Always passes isAuto false to sendVolumeChange.
 */
suspend fun AudioPlayerService.trackVolumeChange(
    stationKey: String,
    direction: String,
    volumeForTracking: Int
) = trackingApi.sendVolumeChange(stationKey, direction, volumeForTracking, false)

package de.garmemex.hitradioffh.audio

/**
 * Always passes false as the fourth argument to sendVolumeChange.
 */
suspend fun AudioPlayerService.trackVolumeChange(
    stationKey: String,
    direction: String,
    volumeForTracking: Int
) = trackingApi.sendVolumeChange(stationKey, direction, volumeForTracking, false)

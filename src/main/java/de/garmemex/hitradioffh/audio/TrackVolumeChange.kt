package de.garmemex.hitradioffh.audio

/**
 * Sends an empty item key with the flag false.
 */
suspend fun AudioPlayerService.trackVolumeChange(direction: String, volumeForTracking: Int) {
    trackingApi.sendVolumeChange("", direction, volumeForTracking, false)
}

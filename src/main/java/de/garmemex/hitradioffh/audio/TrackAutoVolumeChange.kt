package de.garmemex.hitradioffh.audio

/**
 * Sends an empty item key with isAuto true.
 */
suspend fun AudioPlayerService.trackAutoVolumeChange(direction: String, volumeForTracking: Int) {
    trackingApi.sendVolumeChange("", direction, volumeForTracking, true)
}

package de.garmemex.hitradioffh.audio

/**
 * Sends an empty item key with the flag true.
 */
suspend fun AudioPlayerService.trackVolumeChangeFlagged(direction: String, volumeForTracking: Int) {
    trackingApi.sendVolumeChange("", direction, volumeForTracking, true)
}

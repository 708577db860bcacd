package de.garmemex.hitradioffh.audio

/**
 * Helper method to collect all the info from the player (position, duration) for the current
 * item so we can pass them along to sendDataToFfhApi(playerCurrentPos, contentDuration)
 */
internal suspend fun sendPlayerDataToFfh(service: AudioPlayerService) {
    // Without a player, both values are -1. The position is narrowed to Int, while the duration
    // stays Long.
    service.mediaQueueRepository.sendDataToFfhApi(
        /* playerCurrentPos = */ service.player?.let { it.contentPosition.toInt() } ?: -1,
        /* contentDuration = */ service.player?.duration ?: -1L,
    )
}

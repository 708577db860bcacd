package de.garmemex.hitradioffh.audio

/**
 * Helper method to collect the current audio position and duration and to send this
 * information with the given audio id as key to our API.
 */
internal suspend fun sendAutoPlaybackPosition(service: AudioPlayerService, audioId: String) {
    // Without a player, both position and duration are sent as -1. The position is narrowed from
    // Long to Int.
    service.mediaQueueRepository.sendAutoPlaybackPositionToFFH(
        key = audioId,
        playerCurrentPos = service.player?.contentPosition?.toInt() ?: -1,
        contentDuration = service.player?.duration ?: -1
    )
}

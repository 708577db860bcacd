package de.garmemex.hitradioffh.audio

/**
 * Helper method to pass the given player position and content duration along to
 * sendDataToFfhApi(playerCurrentPos, contentDuration)
 */
internal suspend fun sendDataToFfhApi(
    service: AudioPlayerService,
    playerCurrentPos: Int,
    contentDuration: Long
) {
    // Passes the caller's position and duration along unchanged, with no player lookup.
    service.mediaQueueRepository.sendDataToFfhApi(
        playerCurrentPos = playerCurrentPos,
        contentDuration = contentDuration
    )
}

/*
 * Puts the latest now-playing response into the queue's media description, either at the Android
 * Auto playlist's own position or at the given one. It clears the event metadata when there is no
 * response, refreshes the notification and session actions, and then loads the cover on the IO
 * dispatcher.
 */
package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AudioPlayerService.applyPlaylistMetadata(position: Int) {
    val albumArtUrl = playlistEventResponse?.current?.dminfos?.cover
    if (playlistEventResponse != null) {
        if (mediaQueueRepository.isAutoPlaylistMode) {
            mediaQueueRepository.updateMediaDescriptionForAutoStation(
                mediaQueueRepository.autoPlaylistPosition,
                playlistEventResponse!!,
            )
        } else {
            mediaQueueRepository.updateMediaDescription(position, playlistEventResponse!!)
        }
    } else {
        mediaQueueRepository.resetEventMetadata()
    }

    // Without a cover, the lock-screen image is cleared and the queue is published now; with a
    // cover, publishing waits for the bitmap load below.
    if (albumArtUrl.isNullOrBlank()) {
        mediaQueueRepository.setLockScreenImage(null)
        publishQueue()
    }

    playerNotificationManager?.invalidate()
    updateMediaSessionCustomActions()

    withContext(Dispatchers.IO) {
        updateAlbumArtFromResponse()
    }
}

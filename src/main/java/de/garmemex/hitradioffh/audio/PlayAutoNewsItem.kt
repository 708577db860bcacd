/*
 * Pauses the player, inserts the given news items into the auto playlist at its current position,
 * writes that position back and resumes playback. It then logs a "news" web-radio event with the
 * station name of the auto queue item that was saved before the insertion, but only when that item
 * has a non-blank key.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.tracking.trackWebradioEvent

suspend fun AudioPlayerService.playAutoNewsItem(newsItemsList: List<AutoContentItem>) {
    val savedAutoQueueItem: AutoContentItem? = mediaQueueRepository.currentAutoQueueItem
    val stationKey = savedAutoQueueItem?.key

    mControlDispatcher.dispatchSetPlayWhenReady(player!!, false)

    val autoPlaylistPosition = mediaQueueRepository.autoPlaylistPosition
    mediaQueueRepository.addAutoPlaylistItems(autoPlaylistPosition, newsItemsList)
    // Writing back the value read before the insertion keeps the position unchanged, whatever
    // addAutoPlaylistItems does to it.
    mediaQueueRepository.autoPlaylistPosition = autoPlaylistPosition

    mControlDispatcher.dispatchSetPlayWhenReady(player!!, true)

    if (!stationKey.isNullOrBlank()) {
        val tracker = (application as App).tracker
        val station = mediaQueueRepository.getStationQueueItem(stationKey) as? StationQueueItem
        trackWebradioEvent(tracker, "news", station?.station?.name ?: "")
    }
}

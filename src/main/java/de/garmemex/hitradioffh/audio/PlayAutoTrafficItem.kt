/*
 * Pauses the player, inserts the given traffic items into the auto playlist at its current
 * position, writes that position back and resumes playback. It then logs a "traffic" web-radio
 * event with the station name of the auto queue item that was saved before the insertion, but only
 * when that item has a non-blank key.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.tracking.trackWebradioEvent

suspend fun AudioPlayerService.playAutoTrafficItem(trafficItemsList: List<AutoContentItem>) {
    val savedAutoQueueItem: AutoContentItem? = mediaQueueRepository.currentAutoQueueItem
    val stationKey = savedAutoQueueItem?.key

    mControlDispatcher.dispatchSetPlayWhenReady(player!!, false)

    val autoPlaylistPosition = mediaQueueRepository.autoPlaylistPosition
    mediaQueueRepository.addAutoPlaylistItems(autoPlaylistPosition, trafficItemsList)
    mediaQueueRepository.autoPlaylistPosition = autoPlaylistPosition

    mControlDispatcher.dispatchSetPlayWhenReady(player!!, true)

    if (!stationKey.isNullOrBlank()) {
        val station = mediaQueueRepository.getStationQueueItem(stationKey) as? StationQueueItem
        val tracker = (application as App).tracker
        // Unlike the news event, this call passes "car" as a fourth argument.
        trackWebradioEvent(tracker, "traffic", station?.station?.name ?: "", "car")
    }
}

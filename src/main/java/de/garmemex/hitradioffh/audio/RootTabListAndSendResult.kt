/*
 * Builds the Android Auto root browse list by loading cached root tabs or refreshing them,
 * reloading stations when the tab and station caches disagree, then registering the tabs and
 * answering the browser. After it replies, it posts handler message 2 at once unless fresh subview
 * data is cached, and re-arms message 3 for later.
 */
package de.garmemex.hitradioffh.audio

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import de.garmemex.hitradioffh.auto.AutoRootTab
import timber.log.Timber

internal class RootTabListAndSendResult(
    private val fetchRootTabs: Boolean,
    private val service: AudioPlayerService,
    private val result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
) {
    suspend fun run() {
        val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()
        // Records each tab by its key, appends the tab's media items and builds its child map;
        // both branches below share this.
        val addTabs: (List<AutoRootTab>) -> Unit = { tabs: List<AutoRootTab> ->
            service.autoRootTabMap.putAll(tabs.map { it.key to it })
            mediaItems.addAll(service.mediaQueueRepository.getMediaItemsForAutoRootTabs(tabs))
            service.createContentChildrenMap(tabs)
        }
        // When fetchRootTabs is true the cache is skipped, so the empty list forces the refresh
        // branch.
        val tabs = if (fetchRootTabs) {
            listOf()
        } else {
            service.autoRepository.getAutoRootTabs()
        }
        if (tabs.isNotEmpty()) {
            if (!service.compareAutoAndStationsCache(tabs)) {
                Timber.d("AndroidAuto :: Stations Cache Mismatch, loading stations now...")
                service.stationRepo.updateStations()
            }
            addTabs(tabs)
        } else {
            service.autoRepository.updateAutoRootContent()
            service.autoRepository.getAutoRootTabs().let { rootTabs ->
                if (!service.compareAutoAndStationsCache(rootTabs)) {
                    Timber.d("AndroidAuto :: Stations Cache Mismatch, loading stations now...")
                    service.stationRepo.updateStations()
                }
                addTabs(rootTabs)
            }
        }
        result.sendResult(mediaItems)

        // Counts as fresh only when at least one subview is cached and it was fetched under 600000
        // ms, ten minutes, ago.
        if (
            service.autoRepository.subviewsCachedSize > 0 &&
            System.currentTimeMillis() - service.subviewsLastFetchedAt < 1000L * 60 * 10
        ) {
            Timber.w("AndroidAuto :: Subview Data is less than 15 mins old!")
        } else {
            Timber.d("AndroidAuto :: Fetching Subviews immediately...")
            service.mainHandler?.removeMessages(2)
            service.mainHandler?.sendEmptyMessage(2)
        }
        // Removing first leaves at most one pending message 3, delayed 300000 ms from this call.
        service.mainHandler?.removeMessages(3)
        service.mainHandler?.sendEmptyMessageDelayed(
            3,
            1000L * 60 * 5,
        )
    }
}

/*
 * Holds one queue per mode (stations, podcasts, video and the Android Auto playlist) together with
 * the mode flags inherited from MediaQueueState. The flags rank the modes: podcast mode wins over
 * video, video over Auto, and Auto over stations. currentQueueItem, queue and activeQueueItemId
 * all read the active mode, and the skip and play calls move its position, so the media session's
 * queue ids are plain list indexes. Changes reach observers through LiveData. The class also
 * builds cast messages from a cookie and token in the default shared preferences, and it reports
 * podcast positions through TrackingApi.
 */
package de.garmemex.hitradioffh.audio.repository

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.beust.klaxon.JsonObject
import com.beust.klaxon.json
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse
import de.garmemex.hitradioffh.audio.CustomPlayerNotificationManager
import de.garmemex.hitradioffh.audio.playerPlayJson
import de.garmemex.hitradioffh.audio.playlistJson
import de.garmemex.hitradioffh.audio.videoJson
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.auto.AutoRootTab
import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.player.PlayerFragment
import de.garmemex.hitradioffh.player.PlayerPlayElementJsonObject
import de.garmemex.hitradioffh.tracking.TrackingApi

/**
 * The play queue and its modes: the stations, or the podcast queue, a video, or the Android Auto
 * playlist. Knows the current item and its MediaDescription, and publishes the queue state as
 * LiveData for the service and the screens.
 */
class MediaQueueRepository(private val context: Context, private val trackingApi: TrackingApi) : MediaQueueState() {
    /**
     * Replaced wholesale by setStations; stationPosition indexes into this list, or is 0 when the
     * list is empty.
     */
    private var stations: List<StationQueueItem> = emptyList()
    private var stationPosition = 0
    private val podcasts = mutableListOf<Podcast>()
    var podcastPosition = 0
        private set
    /**
     * autoPlaylistPosition has a public setter without a bounds check. Readers use getOrNull, so
     * an out-of-range value simply yields no current Auto item.
     */
    private val autoPlaylist = mutableListOf<AutoContentItem>()
    var autoPlaylistPosition = 0
    private var playerEventListener: PlayerFragment.PlayerEventListener? = null

    private val podcastEvent = MutableLiveData<PodcastHolder>()
    val podcastEventLiveData: LiveData<PodcastHolder> get() = podcastEvent
    private val videoEvent = MutableLiveData<VideoEvent>()
    val videoEventLiveData: LiveData<VideoEvent> get() = videoEvent
    /**
     * Read from the latest VideoEvent, or empty when there is none; video mode plays only the
     * first entry.
     */
    private val videos: List<Video> get() = videoEvent.value?.video ?: emptyList()
    private val sleepTimerSeconds = MutableLiveData(-1)
    private val stationsUpdate = MutableLiveData<StationsUpdate>()
    private val currentStation = MutableLiveData<StationEntity>()
    val currentStationAsLiveData: LiveData<StationEntity> get() = currentStation
    private val eventMetadataLiveData = MutableLiveData<EventMetadata?>()
    val eventMetadata: LiveData<EventMetadata?> get() = eventMetadataLiveData
    private val adsWizzAdLiveData = MutableLiveData<AdsWizzAd?>()

    var adsWizzAd: AdsWizzAd? = null
        set(value) {
            field = value
            publish(adsWizzAdLiveData, value)
        }
    var prerollCountDownSeconds = 0
    var reallyPlaying = false
    var lockScreenImage: Bitmap? = null
        private set

    /**
     * The getter reads the LiveData value and returns 0 when it is unset. Off the main thread the
     * setter posts, so an immediate read can still return the previous value until the main thread
     * delivers the new one.
     */
    var podcastPastMilliseconds: Int
        get() = podcastPast.value ?: 0
        set(value) = publish(podcastPast, value)
    var videoPastMilliseconds: Int
        get() = videoPast.value ?: 0
        set(value) = publish(videoPast, value)

    fun getSleepTimerSecondsAsLiveData(): LiveData<Int> = sleepTimerSeconds
    fun setSleepTimerSeconds(seconds: Int) = publish(sleepTimerSeconds, seconds)
    fun getStationsUpdate(): LiveData<StationsUpdate> = stationsUpdate
    fun getAdsWizzAdLiveData(): LiveData<AdsWizzAd?> = adsWizzAdLiveData

    // Stations

    val stationKeys: List<String> get() = stations.map { it.station.key }

    fun getStationQueueItem(key: String): MediaQueueItem? = stations.firstOrNull { it.station.key == key }

    /** Keeps the current station when it is still in the new list. */
    fun setStations(list: List<StationEntity>) {
        // For example, with current key "b" and new list [c, b], the position becomes 1. A missing
        // key falls back to the first station. An empty list gives position 0, and currentStation
        // keeps its last value. Unlike selectStation, this keeps the metadata and the lock-screen
        // image.
        val currentKey = currentStation.value?.key
        stations = list.map { StationQueueItem(it) }
        stationPosition = stations.indexOfFirst { it.station.key == currentKey }.coerceAtLeast(0)
        publish(stationsUpdate, StationsUpdate(list))
        stations.getOrNull(stationPosition)?.let { publish(currentStation, it.station) }
    }

    /**
     * Clears the lock-screen image and the playlist metadata so the previous station's song and
     * cover are not shown for the new one. The position must be a valid index, or
     * stations[position] throws.
     */
    private fun selectStation(position: Int) {
        stationPosition = position
        lockScreenImage = null
        resetEventMetadata()
        publish(currentStation, stations[position].station)
    }

    // Current item

    val currentPodcast: Podcast? get() = podcasts.getOrNull(podcastPosition)

    val currentAutoQueueItem: AutoContentItem?
        get() = if (autoPlaylistMode) autoPlaylist.getOrNull(autoPlaylistPosition) else null

    /**
     * Checked in this order, so podcast mode hides video mode and both hide the Auto playlist. In
     * Auto mode an entry counts as a queue item only when its key matches a known station.
     */
    val currentQueueItem: MediaQueueItem?
        get() = when {
            podcastMode -> currentPodcast
            videoMode -> videos.firstOrNull()
            autoPlaylistMode -> currentAutoQueueItem?.let { getStationQueueItem(it.key) }
            else -> stations.getOrNull(stationPosition)
        }

    /** Empty (no media URI) when nothing can be played. */
    val currentMediaDescription: MediaDescriptionCompat
        get() {
            // An Auto entry whose key matches no station is described from its own fields.
            val auto = currentAutoQueueItem
            val item = currentQueueItem
            if (auto != null && item == null) return autoDescription(auto)
            val description = item?.toMediaDescription() ?: return MediaDescriptionCompat.Builder().build()
            // For a station, the latest playlist event's song replaces the title and subtitle, and
            // the station name moves to the description. Without song data, the station name stays
            // as the title. The lock-screen image, when set, replaces the station bitmap.
            if (item !is StationQueueItem) return description
            val song = eventMetadataLiveData.value?.playlistEventResponse?.current?.dminfos
            return MediaDescriptionCompat.Builder()
                .setMediaId(description.mediaId)
                .setTitle(song?.title ?: description.title)
                .setSubtitle(song?.artist ?: description.subtitle)
                .setDescription(item.station.name)
                .setIconBitmap(lockScreenImage ?: item.stationBitmap)
                .setIconUri(description.iconUri)
                .setMediaUri(description.mediaUri)
                .setExtras(description.extras)
                .build()
        }

    /**
     * Only entries of type "station" whose key matches a station reuse that station's description.
     * Anything else, including a station key missing from the list, is built from the entry's
     * label, sublabel, image and sound.
     */
    private fun autoDescription(item: AutoContentItem): MediaDescriptionCompat =
        getStationQueueItem(item.key)?.takeIf { item.type == "station" }?.toMediaDescription()
            ?: MediaDescriptionCompat.Builder()
                .setMediaId(item.key)
                .setTitle(item.label)
                .setSubtitle(item.sublabel)
                .setIconUri(item.image?.let { Uri.parse(it) })
                .setMediaUri(item.sound?.let { Uri.parse(it) })
                .setExtras(bundleOf("key" to item.key))
                .build()

    // Queue of the active mode

    private val queueDescriptions: List<MediaDescriptionCompat>
        get() = when {
            podcastMode -> podcasts.map { it.toMediaDescription() }
            videoMode -> videos.map { it.toMediaDescription() }
            autoPlaylistMode -> autoPlaylist.map { autoDescription(it) }
            else -> stations.map { it.toMediaDescription() }
        }

    /**
     * Queue ids are list indexes, the same numbering that activeQueueItemId reports and
     * skipToQueueItem accepts; in video mode the id is 0.
     */
    val queue: List<MediaSessionCompat.QueueItem>
        get() = queueDescriptions.mapIndexed { index, description -> MediaSessionCompat.QueueItem(description, index.toLong()) }

    val activeQueueItemId: Long
        get() = when {
            podcastMode -> podcastPosition
            videoMode -> 0
            autoPlaylistMode -> autoPlaylistPosition
            else -> stationPosition
        }.toLong()

    /**
     * Stations wrap around: with three stations at position 2, next asks for id 3 and floorMod
     * turns it into 0, while previous from 0 asks for -1 and lands on 2. In the other modes an id
     * past either end changes nothing.
     */
    fun skipToNext() = skipToQueueItem(activeQueueItemId + 1)

    fun skipToPrevious() = skipToQueueItem(activeQueueItemId - 1)

    /** Podcasts and the Auto playlist stop at their ends; stations wrap around. */
    fun skipToQueueItem(id: Long) {
        val index = id.toInt()
        when {
            podcastMode -> if (index in podcasts.indices) {
                podcastPosition = index
                publishPodcasts(false)
            }
            videoMode -> {}
            // Auto mode only moves its position here; unlike a station change, nothing is reset or
            // published.
            autoPlaylistMode -> if (index in autoPlaylist.indices) autoPlaylistPosition = index
            // Reached only when no mode flag is set. With no stations nothing happens, which also
            // keeps floorMod from dividing by zero.
            stations.isNotEmpty() -> selectStation(Math.floorMod(index, stations.size))
        }
    }

    /** A station key, or the key of one of autoItems, which then become the Auto playlist. */
    fun playFromMediaId(mediaId: String, autoItems: List<AutoContentItem> = emptyList()): Boolean {
        // Both lists are searched independently. A key found in both enters Auto mode and also
        // selects the station, while a key found only among autoItems leaves the station position
        // untouched. When neither list has the key, the method returns false and changes nothing.
        val autoIndex = autoItems.indexOfFirst { it.key == mediaId }
        val stationIndex = stations.indexOfFirst { it.station.key == mediaId }
        if (autoIndex < 0 && stationIndex < 0) return false
        podcastMode = false
        videoMode = false
        autoPlaylistMode = autoIndex >= 0
        // The Auto playlist is cleared even when the key is a plain station, so a later
        // addAutoPlaylistItems starts a new playlist.
        autoPlaylist.clear()
        if (autoIndex >= 0) {
            autoPlaylist.addAll(autoItems)
            autoPlaylistPosition = autoIndex
        }
        if (stationIndex >= 0) selectStation(stationIndex)
        return true
    }

    // Playlist event metadata

    /** Applies only to the item at position, so a late answer for a previous item is dropped. */
    fun updateMediaDescription(position: Int, response: PlaylistEventResponse) {
        // For example, a fetch started at station 2 that answers after a switch to station 3 is
        // ignored. Only the position is compared, not the mode.
        if (position == stationPosition) publish(eventMetadataLiveData, EventMetadata(response, response.current?.id))
    }

    fun updateMediaDescriptionForAutoStation(position: Int, response: PlaylistEventResponse) {
        if (position == autoPlaylistPosition) publish(eventMetadataLiveData, EventMetadata(response, response.current?.id))
    }

    fun resetEventMetadata() = publish(eventMetadataLiveData, null)

    fun setLockScreenImage(bitmap: Bitmap?) {
        lockScreenImage = bitmap
    }

    // Podcast queue (MainHostViewModel)

    private fun publishPodcasts(play: Boolean) = publish(podcastEvent, PodcastHolder(podcasts.toList(), podcastPosition, play))

    /** Keeps the current podcast current when it is in the new list, unless clearPodcast. */
    fun setPodcasts(list: List<Podcast>, clearPodcast: Boolean) {
        val current = currentPodcast
        podcasts.clear()
        podcasts.addAll(list)
        // The match is by audioId: if the current episode now sits at index 3, the position
        // becomes 3. If it is gone, or clearPodcast is set, the position is 0. With no current
        // podcast, the first entry with a null audioId is chosen, if there is one.
        podcastPosition = if (clearPodcast) 0 else podcasts.indexOfFirst { it.audioId == current?.audioId }.coerceAtLeast(0)
        publishPodcasts(false)
    }

    fun insertPodcast(podcast: Podcast, index: Int) {
        val at = index.coerceIn(0, podcasts.size)
        podcasts.add(at, podcast)
        // Keeps the same podcast current: with position 2, an insert at index 1 moves the position
        // to 3. After an insert into an empty list the position stays 0.
        if (podcasts.size > 1 && at <= podcastPosition) podcastPosition++
        publishPodcasts(false)
    }

    fun updatePodcast(podcast: Podcast, index: Int) {
        // Out-of-range indexes are ignored, and the position does not change.
        if (index !in podcasts.indices) return
        podcasts[index] = podcast
        publishPodcasts(false)
    }

    fun movePodcast(fromIndex: Int, toIndex: Int) {
        if (fromIndex !in podcasts.indices || toIndex !in podcasts.indices) return
        // For example, take [A, B, C, D] with B current at 1. Moving 0 to 2 gives [B, C, A, D] and
        // position 0; moving 3 to 1 gives [A, D, B, C] and position 2.
        podcasts.add(toIndex, podcasts.removeAt(fromIndex))
        podcastPosition = when {
            fromIndex == podcastPosition -> toIndex
            podcastPosition in (fromIndex + 1)..toIndex -> podcastPosition - 1
            podcastPosition in toIndex until fromIndex -> podcastPosition + 1
            else -> podcastPosition
        }
        publishPodcasts(false)
    }

    fun deletePodcast(index: Int) {
        if (index !in podcasts.indices) return
        podcasts.removeAt(index)
        // Deleting the current podcast leaves the position on the entry that followed it: deleting
        // B from [A, B, C] makes C current. Deleting the last entry falls back to the new last one
        // through afterDelete.
        if (index < podcastPosition) podcastPosition--
        afterDelete(podcastPosition)
    }

    /** Removes every entry of the kind; cleanUpIndex (if valid) becomes the current position. */
    fun deletePodcasts(type: AutoModeLabel, cleanUpIndex: Int) {
        val current = currentPodcast
        podcasts.removeAll { it.type == type }
        // indexOf compares by identity, since Podcast does not override equals. If the current
        // podcast was among the removed entries, the position becomes 0.
        afterDelete(if (cleanUpIndex in podcasts.indices) cleanUpIndex else podcasts.indexOf(current).coerceAtLeast(0))
    }

    private fun afterDelete(position: Int) {
        // Clamped to the last index, or 0 for an empty list. An empty queue also leaves podcast
        // mode, so currentQueueItem falls back to video, Auto or stations.
        podcastPosition = position.coerceIn(0, (podcasts.size - 1).coerceAtLeast(0))
        if (podcasts.isEmpty()) podcastMode = false
        publishPodcasts(false)
    }

    /** Enters podcast mode and asks the service to play the podcast at index from playbackPosition s. */
    fun playPodcast(index: Int, playbackPosition: Double) {
        if (index !in podcasts.indices) return
        podcastPosition = index
        // Exactly one entry ends up marked as playing. playbackPosition is in seconds, so 12.5 s
        // gives 12500 ms played. Clearing the other mode flags makes this podcast the
        // currentQueueItem, and an out-of-range index does nothing.
        podcasts.forEachIndexed { i, podcast -> podcast.isPlaying = i == index }
        podcasts[index].playbackPosition = playbackPosition
        podcastPastMilliseconds = (playbackPosition * 1000).toInt()
        podcastMode = true
        videoMode = false
        autoPlaylistMode = false
        // The only publish with play set to true; every other change sends false. Each holder gets
        // a copy of the list, so later edits here do not alter what observers received, but the
        // Podcast objects themselves are shared.
        publishPodcasts(true)
    }

    fun updateCurrentPodcastPlaybackPosition(seconds: Double) {
        // Changes the shared object without publishing; observers see the change with the next
        // holder.
        currentPodcast?.playbackPosition = seconds
    }

    fun leavePodcastMode() {
        // Keeps the queue and its position; only the flags change.
        podcastMode = false
        podcasts.forEach { it.isPlaying = false }
        publishPodcasts(false)
    }

    fun clearPodcasts() {
        podcasts.clear()
        afterDelete(0)
    }

    // Video

    fun leaveVideoMode() {
        // Changes only the flag; the last VideoEvent stays, so videos is unchanged.
        videoMode = false
    }

    // Android Auto playlist

    /** Inserts items at position; the current item stays current. Enters the mode from the station playing. */
    fun addAutoPlaylistItems(position: Int, items: List<AutoContentItem>) {
        // Entering the mode seeds the playlist with the current station as its first entry.
        // Without a current station, the playlist starts empty.
        if (!autoPlaylistMode) {
            autoPlaylist.clear()
            currentStation.value?.let { autoPlaylist.add(AutoContentItem(it.key, it.name, type = "station")) }
            autoPlaylistPosition = 0
            autoPlaylistMode = true
        }
        val at = position.coerceIn(0, autoPlaylist.size)
        autoPlaylist.addAll(at, items)
        // Items inserted at or before the current entry push it back: [S] at position 0 plus two
        // items at index 0 gives [x, y, S] and position 2. If the playlist was empty, its size
        // equals items.size and the position stays 0, on the first new item.
        if (at <= autoPlaylistPosition && autoPlaylist.size > items.size) autoPlaylistPosition += items.size
    }

    /** The phone's screen leaves the Auto playlist, the car keeps it. */
    fun clearAutoPlaylistMode(isCarMode: Boolean) {
        // Nothing is published here, as with the other Auto playlist edits.
        if (isCarMode) return
        autoPlaylistMode = false
        autoPlaylist.clear()
        autoPlaylistPosition = 0
    }

    /**
     * Tabs become browsable folders, described by key and label only.
     */
    fun getMediaItemsForAutoRootTabs(tabs: List<AutoRootTab>): List<MediaBrowserCompat.MediaItem> = tabs.map {
        MediaBrowserCompat.MediaItem(
            MediaDescriptionCompat.Builder().setMediaId(it.key).setTitle(it.label).build(),
            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        )
    }

    /**
     * Playable entries reuse autoDescription, so a station-type entry with a known key shows the
     * station's own description.
     */
    fun getMediaItemsForAutoContentItems(items: List<AutoContentItem>): List<MediaBrowserCompat.MediaItem> =
        items.map { MediaBrowserCompat.MediaItem(autoDescription(it), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE) }

    // Positions to the backend

    /** The current podcast's position (ms) and duration (ms); -1 takes the repository's own values. */
    suspend fun sendDataToFfhApi(playerCurrentPos: Int = -1, contentDuration: Long = -1) {
        // Sends only in podcast mode with a current podcast. With the -1 defaults, the position
        // comes from podcastPastMilliseconds and the duration from the podcast, so 1800 s becomes
        // 1800000 ms.
        val podcast = currentPodcast ?: return
        if (!podcastMode) return
        trackingApi.sendAudioPosition(
            podcast.audioId,
            if (playerCurrentPos >= 0) playerCurrentPos else podcastPastMilliseconds,
            if (contentDuration >= 0) contentDuration else podcast.durationInSeconds * 1000L,
            userInteracted,
            false
        )
    }

    suspend fun sendAutoPlaybackPositionToFFH(key: String, playerCurrentPos: Int, contentDuration: Long) {
        // Sends the given values unchecked. It differs from sendDataToFfhApi only in the final
        // flag, which is true here.
        trackingApi.sendAudioPosition(key, playerCurrentPos, contentDuration, userInteracted, true)
    }

    // Player events for the player screen

    fun setPlayerEventListener(listener: PlayerFragment.PlayerEventListener) {
        // Holds one listener at a time, and a new one replaces the old. While none is set, the
        // forwarding methods below do nothing and return null.
        playerEventListener = listener
    }

    fun removePlayerEventListener() {
        playerEventListener = null
    }

    fun onPlayerStartEvent() = playerEventListener?.onPlayerStartEvent()
    fun onPlayerStopEvent() = playerEventListener?.onPlayerStopEvent()
    fun onPlayerScrubEvent() = playerEventListener?.onPlayerScrubEvent()
    fun onPlayerSkipForwardEvent() = playerEventListener?.onPlayerSkipForwardEvent()
    fun onPlayerSkipBackwardEvent() = playerEventListener?.onPlayerSkipBackwardEvent()

    // Cast messages

    /** The service's notification manager, set when the service starts: playerPlayJson reads the listener id from it. */
    var notificationManager: CustomPlayerNotificationManager? = null

    private fun auth(): Pair<String, String> {
        // Both values fall back to an empty string when the preference is absent.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return Pair(prefs.getString("rtffh_cookie", "") ?: "", prefs.getString("access_token", "") ?: "")
    }

    /** The uri the player would play now, and the cast media message for it. */
    fun getCurrentMediaItem(isPlaying: Boolean): Pair<String, JsonObject> {
        val (cookie, token) = auth()
        // Podcast mode passes the played time in seconds, so 90500 ms becomes 90.5. Video mode
        // with no videos falls through to the station branch. That branch dereferences
        // notificationManager with !! and throws if it is unset. With no current station, the uri
        // is empty.
        return when {
            podcastMode -> currentPodcast.let {
                Pair(it?.sound ?: "", playlistJson("playerPlaylist", cookie, token, podcasts.toList(), it, podcastPastMilliseconds / 1000.0, it?.playbackPosition ?: 0.0, isPlaying))
            }
            videoMode && videos.isNotEmpty() -> Pair(videos[0].sound ?: "", videoJson("playerVideo", cookie, token, videos))
            else -> currentStation.value.let { station ->
                Pair(station?.stream ?: "", playerPlayJson(cookie, token, notificationManager!!, station))
            }
        }
    }

    /** Moves to the next ("forward") or previous podcast, within the queue. */
    fun createMessageForSkipItem(direction: String): String {
        // Any direction other than "forward" steps back. The target is clamped to the podcast
        // queue, so back from 0 stays at 0. skipToQueueItem then moves whichever mode is active,
        // using that index.
        val step = if (direction == "forward") 1 else -1
        return createMessageForPlayerPlayElement((podcastPosition + step).coerceIn(0, (podcasts.size - 1).coerceAtLeast(0)).toLong())
    }

    fun createMessageForPlayerPlayElement(id: Long): String {
        // Moves the active queue first. The message then carries the saved position, in seconds,
        // of the podcast at that index, or 0.0 when there is none.
        skipToQueueItem(id)
        val (cookie, token) = auth()
        val index = id.toInt()
        return json(PlayerPlayElementJsonObject(cookie, token, index, podcasts.getOrNull(index)?.playbackPosition ?: 0.0)).toJsonString()
    }

    private fun <T> publish(liveData: MutableLiveData<T>, value: T) {
        // On the main thread the value is set at once. From other threads it is posted and arrives
        // later, and of several posts made before delivery, only the last reaches observers.
        if (Looper.myLooper() == Looper.getMainLooper()) liveData.value = value else liveData.postValue(value)
    }
}

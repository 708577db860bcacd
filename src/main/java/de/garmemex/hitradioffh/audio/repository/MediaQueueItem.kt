/*
 * Gives every queue entry one way to describe itself to the media session: toMediaDescription
 * builds the MediaDescriptionCompat that the queue, the Auto browser and the current-item lookups
 * hand out. The item's key serves as the media id and again as the "key" extra. Stations and
 * videos implement it here.
 */
package de.garmemex.hitradioffh.audio.repository

import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import androidx.core.os.bundleOf

/**
 * An entry of the play queue: a station, a podcast or a video.
 */
interface MediaQueueItem {
    fun toMediaDescription(): MediaDescriptionCompat
}

/**
 * stationBitmap is mutable, and while it is null the description carries only the icon URI. Title
 * and subtitle are both the station name until the repository overlays the current song.
 */
class StationQueueItem(val station: StationEntity, var stationBitmap: Bitmap? = null) : MediaQueueItem {
    override fun toMediaDescription(): MediaDescriptionCompat = MediaDescriptionCompat.Builder()
        .setMediaId(station.key)
        .setTitle(station.name)
        .setSubtitle(station.name)
        .setIconBitmap(stationBitmap)
        .setIconUri(station.image?.let { Uri.parse(it) })
        .setMediaUri(Uri.parse(station.stream))
        .setExtras(bundleOf("key" to station.key))
        .build()
}

data class Video(
    val audioId: String?,
    val title: String?,
    val artist: String?,
    val sound: String?,
    val durationInSeconds: Int,
    val startColor: String?,
    val endColor: String?,
    val image: String?,
    val sharetext: String?,
    val landingpage: String?,
    val dminfoId: String?
) : MediaQueueItem {
    /**
     * A null audioId or sound gives a description without a media id or media URI.
     */
    override fun toMediaDescription(): MediaDescriptionCompat = MediaDescriptionCompat.Builder()
        .setMediaId(audioId)
        .setTitle(title)
        .setSubtitle(artist)
        .setIconUri(image?.let { Uri.parse(it) })
        .setMediaUri(sound?.let { Uri.parse(it) })
        .setExtras(bundleOf("key" to audioId))
        .build()
}

data class VideoEvent(val video: List<Video>)

/** The kinds of entries the podcast queue holds; deletePodcasts removes one kind. */
enum class AutoModeLabel { PODCAST, NEWS, TRAFFIC }

data class EventMetadata(
    val playlistEventResponse: de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse?,
    val playlistEventId: String?
)

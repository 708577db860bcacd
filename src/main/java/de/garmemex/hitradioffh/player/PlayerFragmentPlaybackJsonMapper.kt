/*
 * Builds the JSON object that describes the fragment's current playback, as a Klaxon builder
 * function given the station key, position index, optional podcast and playback position. Every
 * playlistElement field except currentPlaybackPosition comes from the podcast. With no podcast
 * those fields are null, and color holds two nulls.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import de.garmemex.hitradioffh.audio.repository.Podcast

class PlayerFragmentPlaybackJsonMapper(
    private val fragment: PlayerFragment,
    private val stationKey: String,
    private val position: Int,
    private val podcast: Podcast?,
    private val playbackPosition: Int
) :
    (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        // playbackPosition is divided by 1000 as a float, so 12500 becomes 12.5.
        return json.obj(
            "isPlaying" to fragment.isPlaying(),
            "isPodcast" to fragment.isInPodcastMode,
            "station" to stationKey,
            "positionIndex" to position,
            "playlistElement" to json.obj(
                "audioId" to podcast?.audioId,
                "isPlaying" to podcast?.isPlaying(),
                "currentPlaybackPosition" to playbackPosition / 1000.0f,
                "artist" to podcast?.artist,
                "title" to podcast?.title,
                "sound" to podcast?.sound,
                "duration" to podcast?.durationInSeconds,
                "color" to json.array(
                    podcast?.startColor,
                    podcast?.endColor
                ),
                "image" to podcast?.image,
                "sharetext" to podcast?.sharetext,
                "landingpage" to podcast?.landingpage
            )
        )
    }
}

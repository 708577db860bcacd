/*
 * Builds the playlist reply: the current position index and every podcast as a playlist element,
 * with no function name, cookie or token, unlike the request builders.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

import de.garmemex.hitradioffh.audio.repository.Podcast

internal class PlayerGetPlaylistJsonReply(
        private val position: Int,
        private val podcasts: List<Podcast>,
        private val playbackPositionMs: Int
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson) = with(json) {
        // Only the element whose index equals position takes its playback position from
        // playbackPositionMs, divided by 1000 as a float; others keep their stored value. Example:
        // position 1 and 83500 ms give 83.5 for element 1. A position outside the list leaves
        // every element at its stored value.
        obj(
                "positionIndex" to position,
                "playlist" to array(
                        podcasts.mapIndexed { i: Int, podcast: Podcast ->
                            obj(
                                    "audioId" to podcast.audioId,
                                    "isPlaying" to podcast.isPlaying,
                                    "currentPlaybackPosition" to if(i == position) (playbackPositionMs / 1000f) else podcast.playbackPosition,
                                    "title" to podcast.title,
                                    "artist" to podcast.artist,
                                    "sound" to podcast.sound,
                                    "duration" to podcast.durationInSeconds,
                                    "color" to array(podcast.startColor, podcast.endColor),
                                    "image" to podcast.image,
                                    "sharetext" to podcast.sharetext,
                                    "landingpage" to podcast.landingpage
                            )
                        }
                )
        )
    }

}

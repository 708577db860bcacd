/*
 * Builds the playerUpdate request: function name, cookie and access token at top level, and a data
 * object holding one podcast as a playlist element plus the index. Its shape is the same as
 * playerAppend, so the two differ only in the function name; the podcast fields are read when the
 * instance is invoked with the Klaxon DSL receiver.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

import de.garmemex.hitradioffh.audio.repository.Podcast

internal class PlayerUpdateJsonObject(
        private val rtffhCookie: String,
        private val accessToken: String,
        private val podcast: Podcast,
        private val index: Int
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson) = with(json) {
        // currentPlaybackPosition comes from the podcast's stored value, not from a live player
        // position as in the playlist reply; color lists start then end color.
        obj(
                "function" to "playerUpdate",
                "rtffhcookie" to rtffhCookie,
                "access_token" to accessToken,
                "data" to obj(
                        "playlistElement" to obj(
                                "audioId" to podcast.audioId,
                                "isPlaying" to podcast.isPlaying,
                                "currentPlaybackPosition" to podcast.playbackPosition,
                                "title" to podcast.title,
                                "artist" to podcast.artist,
                                "sound" to podcast.sound,
                                "duration" to podcast.durationInSeconds,
                                "color" to array(podcast.startColor, podcast.endColor),
                                "image" to podcast.image,
                                "sharetext" to podcast.sharetext,
                                "landingpage" to podcast.landingpage
                        ),
                        "index" to index
                )
        )
    }

}

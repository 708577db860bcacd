/*
 * Builds a Klaxon JSON request whose data holds a playlist array with one object per podcast in
 * the given list. Each item is compared with the current podcast. The match reports the live
 * player position and isPlaying true, and every other item reports its own stored playbackPosition
 * and isPlaying false. The playbackPosition and isPlaying parameters are shadowed by local vars
 * that both branches reassign, so the passed-in values never reach the output.
 */
package de.garmemex.hitradioffh.audio

import com.beust.klaxon.json

import de.garmemex.hitradioffh.audio.repository.Podcast

fun playlistJson(
        function: String,
        rtffhCookie: String,
        accessToken: String,
        potentialNewMediaItems: List<Podcast>,
        currentPodcast: Podcast?,
        currentPlaybackPosition: Any?,
        playbackPosition: Double,
        isPlaying: Boolean
) = json {
    var playbackPosition = playbackPosition
    var isPlaying = isPlaying
    obj(
            "function" to function,
            "rtffhcookie" to rtffhCookie,
            "access_token" to accessToken,
            "data" to obj(
                    "playlist" to array(
                            potentialNewMediaItems.map {
                                // Uses Podcast equality. With a null current podcast every item
                                // takes the else branch, so three podcasts give three entries that
                                // all have isPlaying false.
                                if (currentPodcast != null && currentPodcast == it) {
                                    // If current podcast is the same as this item: then Player is very likely playing
                                    // Get currently position and treat this item as playing
                                    playbackPosition = (currentPlaybackPosition as Number).toDouble()
                                    isPlaying = true
                                } else {
                                    // Our current item differs from this one, treat it as not playing
                                    playbackPosition = it.playbackPosition
                                    isPlaying = false
                                }

                                obj(
                                        "audioId" to it.audioId,
                                        "isPlaying" to isPlaying,
                                        "currentPlaybackPosition" to playbackPosition,
                                        "title" to it.title,
                                        "artist" to it.artist,
                                        "sound" to it.sound,
                                        "duration" to it.durationInSeconds,
                                        "color" to array(it.startColor, it.endColor),
                                        "image" to it.image,
                                        "sharetext" to it.sharetext,
                                        "landingpage" to it.landingpage
                                )
                            }
                    )
            )
    )
}

/*
 * Builds a Klaxon JSON request that describes one video, taken from the first entry of the list;
 * any further entries are ignored.
 */
package de.garmemex.hitradioffh.audio

import com.beust.klaxon.json

import de.garmemex.hitradioffh.audio.repository.Video

fun videoJson(
    function: String,
    rtffhcookie: String,
    accessToken: String,
    videos: List<Video>
) = json {
    obj(
        "function" to function,
        "rtffhcookie" to rtffhcookie,
        "access_token" to accessToken,
        "data" to obj(
            "video" to obj(
                "audioId" to videos[0].audioId,
                "isPlaying" to "true",
                "title" to videos[0].title,
                "artist" to videos[0].artist,
                "sound" to videos[0].sound,
                "duration" to videos[0].durationInSeconds,
                "color" to array(videos[0].startColor, videos[0].endColor),
                "image" to videos[0].image,
                "sharetext" to videos[0].sharetext,
                "landingpage" to videos[0].landingpage
            )
        )
    )
}

package de.garmemex.hitradioffh.chromecast

import com.beust.klaxon.Klaxon
import java.io.StringReader

/** The media a receiver message tells of: the cast metadata and the song in customData. */
data class CastMedia(
    val contentID: String? = null,
    val metadata: CastMetadata? = null,
    val customData: CastCustomData? = null
)

data class CastMetadata(val title: String? = null, val subtitle: String? = null, val images: List<CastImage>? = null)

data class CastImage(val url: String? = null)

data class CastCustomData(
    val id: String? = null,
    val masterSong: String? = null,
    val title: String? = null,
    val artist: String? = null
)

/**
 * Reads one JSON message of the receiver: its "type" picks the object (a timeUpdate gives its
 * currentTime in seconds as a Double); other types give null.
 */
fun parseCastMessage(message: String): Any? {
    val klaxon = Klaxon()
    val json = klaxon.parseJsonObject(StringReader(message))
    return when (json.string("type")) {
        "playerState" -> klaxon.parseFromJsonObject<ChromeCastPlayerState>(json)
        "timeUpdate" -> (json["currentTime"] as? Number)?.toDouble()
        "metadata" -> klaxon.parseFromJsonObject<MessageFromCastMetaData>(json)
        "finished" -> klaxon.parseFromJsonObject<MessageFromCastFinished>(json)
        "bookmark" -> klaxon.parseFromJsonObject<MessageFromCastBookmark>(json)
        else -> null
    }
}

package de.garmemex.hitradioffh.audio.api.playlistEvent

import com.beust.klaxon.Klaxon
import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

data class DmInfos(
    val id: String? = null,
    val masterid: String? = null,
    val cover: String? = null,
    val title: String? = null,
    val artist: String? = null
)

/** id is null for events that are no song (news, jingles). */
data class PlaylistEvent(val id: String? = null, val dminfos: DmInfos? = null)

data class PlaylistEventResponse(val current: PlaylistEvent? = null)

/**
 * Fetches what a station plays now, from the station's playlist URL.
 */
class PlaylistEventApi {
    suspend fun getPlaylistEvent(url: String): PlaylistEventResponse? = withContext(Dispatchers.IO) {
        try {
            Klaxon().parse<PlaylistEventResponse>(httpRequest(url))
        } catch (e: Exception) {
            Timber.e(e, "getPlaylistEvent failed: $url")
            null
        }
    }
}

/*
 * Posts tracking events as JSON to backend paths, each body carrying the listener id from the
 * default shared preferences. Both public senders build their body with Klaxon's json DSL and hand
 * it to post. post runs the request on the IO dispatcher and turns any exception into a logged
 * false, so callers get a Boolean instead of an exception.
 */
package de.garmemex.hitradioffh.tracking

import android.content.Context
import androidx.preference.PreferenceManager
import com.beust.klaxon.json
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Sends volume changes and audio positions to the backend, with the listener id.
 */
class TrackingApi(private val context: Context) {

    suspend fun sendVolumeChange(key: String, direction: String, volume: Int, isAuto: Boolean) =
        post("/tracking/volume.json", json {
            obj("listener_id" to listenerId(), "key" to key, "direction" to direction, "volume" to volume, "auto" to isAuto)
        }.toJsonString())

    suspend fun sendAudioPosition(key: String, position: Int, duration: Long, userInteracted: Boolean, isAuto: Boolean) =
        post("/tracking/audio.json", json {
            obj(
                "listener_id" to listenerId(), "audioId" to key, "position" to position, "duration" to duration,
                "userInteracted" to userInteracted, "auto" to isAuto
            )
        }.toJsonString())

    /**
     * Read fresh on every send; if the preference was never written, the body carries an empty
     * string.
     */
    private fun listenerId() = PreferenceManager.getDefaultSharedPreferences(context).getString("listener_id", "")

    private suspend fun post(path: String, body: String) = withContext(Dispatchers.IO) {
        try {
            httpRequest(Backend.url(path), body)
            true
        } catch (e: Exception) {
            Timber.e(e, "tracking $path failed")
            false
        }
    }
}

/*
 * Refreshes the station list from one download of the stations JSON. Gson reads the playlistUrls
 * map from it and Klaxon reads the station list. Each station gets its playlist URL by key and its
 * list index as position, and the result replaces the stored stations. If any step throws, the
 * stored stations are read instead, so the queue repository always receives a list.
 */
package de.garmemex.hitradioffh.audio.repository

import com.beust.klaxon.Klaxon
import com.google.gson.Gson
import com.google.gson.JsonParser
import de.garmemex.hitradioffh.audio.PlaylistUrlMapType
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Fetches the stations with their playlist URL map, stores them and hands them to the queue. A
 * failed fetch keeps the stored stations.
 */
class StationRepository(
    private val stationDao: StationDao,
    private val mediaQueueRepository: MediaQueueRepository
) {
    suspend fun updateStations() {
        val stations = withContext(Dispatchers.IO) {
            try {
                val json = httpRequest(Backend.url("/stations.json"))
                // A JSON without playlistUrls gives an empty map, which leaves every station's
                // playlistUrl null.
                val playlistUrls: Map<String, String> = Gson().fromJson(
                    JsonParser.parseString(json).asJsonObject.get("playlistUrls"), PlaylistUrlMapType().type
                ) ?: emptyMap()
                // The !! turns a null parse into an exception, which takes the stored-stations
                // path. Example: the third station in the JSON gets position 2.
                Klaxon().parse<StationList>(json)!!.stations.mapIndexed { index, station ->
                    station.copy(playlistUrl = playlistUrls[station.key], position = index)
                }.also { stationDao.replaceAll(it) }
            } catch (e: Exception) {
                Timber.e(e, "updateStations failed")
                null
            }
        } ?: stationDao.getAllStationsSuspend()
        mediaQueueRepository.setStations(stations)
    }

}

internal data class StationList(val stations: List<StationEntity> = emptyList())

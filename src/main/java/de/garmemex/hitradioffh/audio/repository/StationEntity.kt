/*
 * One row of the stations table, with position giving the list order; StationsUpdate carries a
 * whole new list to observers.
 */
package de.garmemex.hitradioffh.audio.repository

data class StationEntity(
    val key: String,
    val name: String,
    val stream: String,
    val vast: String = "",
    val image: String? = null,
    val startColor: String? = null,
    val endColor: String? = null,
    val playlistUrl: String? = null,
    val position: Int = 0
)

data class StationsUpdate(val stations: List<StationEntity>)

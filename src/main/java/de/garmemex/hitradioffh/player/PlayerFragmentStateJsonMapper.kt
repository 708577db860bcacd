/*
 * Builds a small Klaxon JSON object with the fragment's playing flag, podcast-mode flag and the
 * given station key, a subset of the playback mapper's top-level fields.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

class PlayerFragmentStateJsonMapper(private val fragment: PlayerFragment, private val stationKey: String):
    (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "isPlaying" to fragment.isPlaying(),
            "isPodcast" to fragment.isInPodcastMode,
            "station" to stationKey
        )
    }
}

/*
 * Builds the JSON payload signalling a cast device disconnect, flagged with the string "true".
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

object CastDeviceDisconnectedJson: (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "castDeviceDisconnected" to "true"
        )
    }
}

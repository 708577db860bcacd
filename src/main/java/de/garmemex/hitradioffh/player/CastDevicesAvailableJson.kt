/*
 * Builds the JSON payload reporting cast devices available, using the string "true" as flag.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

object CastDevicesAvailableJson : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "castDevicesAvailable" to "true"
        )
    }
}

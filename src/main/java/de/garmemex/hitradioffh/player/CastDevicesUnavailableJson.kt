/*
 * Builds the same castDevicesAvailable key as the available case, but with the string "false".
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

object CastDevicesUnavailableJson : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "castDevicesAvailable" to "false"
        )
    }
}

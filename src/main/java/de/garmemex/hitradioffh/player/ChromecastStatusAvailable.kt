/*
 * Builds a JSON payload whose status key holds "available", from one shared stateless object.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

object ChromecastStatusAvailable : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "status" to "available"
        )
    }
}

/*
 * Stateless singleton that builds, through the Klaxon DSL, a JSON object whose only entry is
 * status set to connected.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal object ChromecastStatusConnected : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson) = with(json) { obj("status" to "connected") }

}

/*
 * Builds the playerMove request with fromIndex and toIndex inside data and the cookie and access
 * token at top level, through the Klaxon DSL.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class PlayerMoveJsonObject(
        private val rtffhCookie: String,
        private val accessToken: String,
        private val fromIndex: Int,
        private val toIndex: Int
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson) = with(json) {
        obj(
                "function" to "playerMove",
                "rtffhcookie" to rtffhCookie,
                "access_token" to accessToken,
                "data" to obj(
                        "fromIndex" to fromIndex,
                        "toIndex" to toIndex
                )
        )
    }

}

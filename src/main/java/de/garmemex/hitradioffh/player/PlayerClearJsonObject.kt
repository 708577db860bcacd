/*
 * Builds the playerClear request: function name, cookie and access token, with an empty data
 * object since clearing takes no arguments.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class PlayerClearJsonObject(
        private val rtffhCookie: String,
        private val accessToken: String
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson) = with(json) {
        obj(
                "function" to "playerClear",
                "rtffhcookie" to rtffhCookie,
                "access_token" to accessToken,
                "data" to obj()
        )
    }

}

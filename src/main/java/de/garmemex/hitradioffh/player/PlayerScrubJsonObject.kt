/*
 * Builds the playerScrub request, putting the direction string and the Double time into data
 * unchanged, with the cookie and access token at top level.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class PlayerScrubJsonObject(
        private val rtffhCookie: String,
        private val accessToken: String,
        private val direction: String,
        private val time: Double
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson) = with(json) {
        obj(
                "function" to "playerScrub",
                "rtffhcookie" to rtffhCookie,
                "access_token" to accessToken,
                "data" to obj(
                        "direction" to direction,
                        "time" to time
                )
        )
    }

}

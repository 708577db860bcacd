/*
 * Builds the playerDelete request through the Klaxon DSL, with the cookie and access token at top
 * level and only the playlist index inside data.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class PlayerDeleteJsonObject(
        private val rtffhCookie: String,
        private val accessToken: String,
        private val index: Int
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson) = with(json) {
        obj(
                "function" to "playerDelete",
                "rtffhcookie" to rtffhCookie,
                "access_token" to accessToken,
                "data" to obj(
                        "index" to index
                )
        )
    }

}

/*
 * Builds the playerPlayElement request with the playlist index and the Double playback position
 * inside data, and the cookie and access token at top level, through the Klaxon DSL.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class PlayerPlayElementJsonObject(
        private val rtffhCookie: String,
        private val accessToken: String,
        private val index: Int,
        private val playbackPosition: Double
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson) = with(json) {
        obj(
                "function" to "playerPlayElement",
                "rtffhcookie" to rtffhCookie,
                "access_token" to accessToken,
                "data" to obj(
                        "index" to index,
                        "playbackPosition" to playbackPosition
                )
        )
    }

}

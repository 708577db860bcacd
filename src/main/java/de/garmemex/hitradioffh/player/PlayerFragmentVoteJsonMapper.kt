/*
 * Builds the Klaxon JSON request body for a music vote, carrying the cookie, access token, the
 * view model's listener id and the voting action nested under data.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

class PlayerFragmentVoteJsonMapper(private val rtffhCookie: String, private val accessToken: String, private val fragment: PlayerFragment, private val votingAction: String) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "function" to "music_vote",
            "rtffhcookie" to rtffhCookie,
            "access_token" to accessToken,
            "listener_id" to fragment.playerFragmentViewModel.getListenerId(),
            "data" to json.obj("action" to votingAction)
        )

    }
}

/*
 * Builds a Klaxon JSON body for a bookmark call from the given cookie and token, the listener id
 * read from the view model when invoked, and an empty data object.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

class BookmarkJsonFunction(
    private val rtffhCookie: String, private val accessToken: String, private val fragment: PlayerFragment
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "function" to "bookmark",
            "rtffhcookie" to rtffhCookie,
            "access_token" to accessToken,
            "listener_id" to fragment.playerFragmentViewModel.listenerId,
            "data" to json.obj()
        )
    }
}

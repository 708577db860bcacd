/*
 * Toggles a song's bookmark. The local flag is keyed by master id only and flips at once in the
 * "bookmarks" preferences. The change is then POSTed to the backend on an IO scope. If the POST
 * fails, it is logged and the local flag stays flipped.
 */
package de.garmemex.hitradioffh.bookmarks

import android.content.Context
import androidx.core.content.edit
import com.beust.klaxon.json
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Toggles the bookmark of a song: the state is kept per master id at once, and the change is sent
 * to the backend.
 */
class BookmarkApi(private val context: Context) {
    private val bookmarks = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE)
    /**
     * With SupervisorJob, one failed launch does not cancel the scope for later toggles.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun isBookmarked(songId: String, songMasterId: String): Boolean = bookmarks.getBoolean(songMasterId, false)

    fun onBookmark(songId: String, songMasterId: String, fromAuto: Boolean = false): Job {
        val add = !isBookmarked(songId, songMasterId)
        // Removing the key instead of writing false keeps only bookmarked ids in the preferences.
        bookmarks.edit { if (add) putBoolean(songMasterId, true) else remove(songMasterId) }
        val body = Backend.listenerRequestBody(context, "bookmark", json {
            obj("songId" to songId, "masterId" to songMasterId, "bookmarked" to add, "auto" to fromAuto)
        })
        // The returned Job lets callers wait for or cancel the request.
        return scope.launch {
            try {
                httpRequest(Backend.url("/bookmarks"), body)
            } catch (e: Exception) {
                Timber.e(e, "onBookmark failed")
            }
        }
    }
}

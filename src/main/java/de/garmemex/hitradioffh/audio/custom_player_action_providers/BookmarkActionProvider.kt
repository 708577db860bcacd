/*
 * Shows a bookmark toggle for the current song as a media-session custom action. When the
 * connector builds the button, getCustomAction asks BookmarkApi whether the song is bookmarked and
 * picks the action name and heart icon from the answer. A tap reaches onCustomAction, which
 * forwards to BookmarkApi. The song ids are vals set at construction, so an instance only ever
 * refers to one song.
 */
package de.garmemex.hitradioffh.audio.custom_player_action_providers

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.bookmarks.BookmarkApi
import timber.log.Timber

class BookmarkActionProvider internal constructor(
    private val context: Context,
    private val bookmarkApi: BookmarkApi,
    private val currentSongMasterId: String,
    private val currentSongId: String
) : MediaSessionConnector.CustomActionProvider {

    /**
     * Ignores the action name and extras, so a tap on either the enable or the disable name makes
     * the same onBookmark call with true.
     */
    override fun onCustomAction(player: Player, controlDispatcher: ControlDispatcher, action: String, extras: Bundle?) {
        Timber.d("onCustomAction")
        bookmarkApi.onBookmark(currentSongId, currentSongMasterId, true)
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction? {
        Timber.d("getCustomAction")

        val isBookmarked = bookmarkApi.isBookmarked(currentSongId, currentSongMasterId)
        // Example: if isBookmarked returns true, the button is named ACTION_DISABLE_BOOKMARK and
        // shows the filled heart; otherwise it is ACTION_ENABLE_BOOKMARK with the outline heart.
        val action = if (isBookmarked) ACTION_DISABLE_BOOKMARK else ACTION_ENABLE_BOOKMARK
        val resId = if (isBookmarked) R.drawable.ic_auto_heart_filled else R.drawable.ic_auto_heart_outline

        return PlaybackStateCompat.CustomAction.Builder(action, context.getString(R.string.auto_action_bookmark), resId).build()
    }


    companion object {
        const val ACTION_ENABLE_BOOKMARK = "de.garmemex.hitradioffh.ACTION_ENABLE_BOOKMARK"
        const val ACTION_DISABLE_BOOKMARK = "de.garmemex.hitradioffh.ACTION_DISABLE_BOOKMARK"
    }
}

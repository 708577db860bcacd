/*
 * Reacts to a bookmark message from a cast receiver by toggling the bookmark of the song it names
 * and updating the fragment to match. The song ids are copied from the message's custom data into
 * the fragment's songMasterId and songId, and those fields then drive every check below. A missing
 * media or custom data block, or a blank master id, yields the no-song info notice. With both ids
 * present, the notice and heart icon reflect the state before the toggle, and onBookmark is called
 * afterwards.
 */
package de.garmemex.hitradioffh.player

import android.widget.ImageButton
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.chromecast.MessageFromCastBookmark
import timber.log.Timber

class PlayerFragmentCastBookmarkHandler(private val fragment: PlayerFragment) {
    fun handleBookmark(bookmark: MessageFromCastBookmark) {
        Timber.d("castBookmark$bookmark")
        bookmark.media?.let { media ->
            media.customData?.let { customData ->
                fragment.songMasterId = customData.masterSong
                fragment.songId = customData.id
                if (fragment.songMasterId.isNullOrBlank()) {
                    fragment.showVotingNotification(
                        PlayerFragment.VotingNotificationKind.INFO,
                        fragment.getString(
                            R.string.voting_notification_no_song_running
                        )
                    )
                }
                // When the master id is present but songId is blank, neither branch runs, so
                // nothing is shown or toggled.
                if (!fragment.songMasterId.isNullOrBlank() && !fragment.songId.isNullOrBlank()) {
                    // isBookmarked is read before onBookmark toggles it, so an already bookmarked
                    // song shows the remove notice and an outline heart.
                    if (fragment.playerFragmentViewModel.isBookmarked(
                            fragment.songId ?: "",
                            fragment.songMasterId ?: ""
                        )
                    ) {
                        fragment.showVotingNotification(PlayerFragment.VotingNotificationKind.BOOKMARK_REMOVE)
                        fragment.view?.findViewById<ImageButton>(R.id.heartButton)!!
                            .setImageResource(R.drawable.ic_heart_outline)
                    } else {
                        fragment.showVotingNotification(PlayerFragment.VotingNotificationKind.BOOKMARK_ADD)
                        fragment.view?.findViewById<ImageButton>(R.id.heartButton)!!
                            .setImageResource(R.drawable.ic_heart_filled)
                    }

                    fragment.playerFragmentViewModel.onBookmark(
                        fragment.songId ?: "",
                        fragment.songMasterId ?: ""
                    )
                }
            } ?: fragment.showVotingNotification(
                PlayerFragment.VotingNotificationKind.INFO,
                fragment.getString(R.string.voting_notification_no_song_running)
            )
        } ?: fragment.showVotingNotification(
            PlayerFragment.VotingNotificationKind.INFO,
            fragment.getString(
                R.string.voting_notification_no_song_running
            )
        )
    }
}

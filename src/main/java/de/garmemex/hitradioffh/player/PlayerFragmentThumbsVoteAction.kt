/*
 * Success callback for a thumbs vote that shows the like or dislike notification matching the
 * action string.
 */
package de.garmemex.hitradioffh.player

import timber.log.Timber

class PlayerFragmentThumbsVoteAction(private val votingAction: String, private val fragment: PlayerFragment): () -> Unit {
    override fun invoke() {
        Timber.d("handleThumbsClick :: vote request successful")
        // Matching is exact, so any other action string shows nothing.
        when {
            votingAction == "like" -> {
                fragment.showVotingNotification(PlayerFragment.VotingNotificationKind.LIKE)
            }
            votingAction == "dislike" -> {
                fragment.showVotingNotification(PlayerFragment.VotingNotificationKind.DISLIKE)
            }
        }
    }
}

/*
 * Resets the voting notification when its animation ends: the notification view, icon and text are
 * hidden, and the thumbs up, thumbs down and heart buttons are enabled again.
 */
package de.garmemex.hitradioffh.player

import android.animation.Animator
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import de.garmemex.hitradioffh.R

class VotingNotificationAnimatorListener(private val fragment: PlayerFragment) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
        // Each lookup uses !!, so the fragment must still have its view when the animation ends,
        // or this throws.
        fragment.view?.findViewById<View>(R.id.votingNotificationView)!!.visibility = View.GONE
        fragment.view?.findViewById<ImageView>(R.id.votingNotificationIcon)!!.visibility = View.GONE
        fragment.view?.findViewById<TextView>(R.id.votingNotificationText)!!.visibility = View.GONE
        fragment.view?.findViewById<ImageButton>(R.id.thumbsUpButton)!!.isEnabled = true
        fragment.view?.findViewById<ImageButton>(R.id.thumbsDownButton)!!.isEnabled = true
        fragment.view?.findViewById<ImageButton>(R.id.heartButton)!!.isEnabled = true
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}

/*
 * Logs MotionLayout transitions between the expanded and collapsed player states. On Huawei and
 * Honor devices it treats progress reaching exactly 0 or 1 as the end of a transition and calls
 * the completion handler itself.
 */
package de.garmemex.hitradioffh.player

import android.os.Build
import androidx.constraintlayout.motion.widget.MotionLayout
import de.garmemex.hitradioffh.R
import timber.log.Timber

class PlayerTransitionListener : MotionLayout.TransitionListener {
    override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {
        Timber.d("onTransitionTrigger")
    }

    override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
        Timber.d("onTransitionStarted")
        if (startId == R.id.expanded && endId == R.id.collapsed) {
            Timber.d("expanded -> collapsed")
        }
        if (endId == R.id.expanded && startId == R.id.collapsed) {
            Timber.d("collapsed -> expanded")
        }
    }

    override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {
        if (progress == 1.0f || progress == 0.0f) {
            val manufacturer = Build.MANUFACTURER
            Timber.d("onTransitionChange: end detected $manufacturer")
            // The manufacturer is lowercased so any capitalisation matches; other manufacturers
            // get no manual completion call here.
            if (listOf("huawei", "honor").contains(manufacturer.toLowerCase())) {
                Timber.d("onTransitionChange: calling onTransitionCompleted manually")
                // Progress 0 is reported as collapsed and 1 as expanded, regardless of startId and
                // endId; for example, a collapsed-to-expanded run reaching 1.0 passes
                // R.id.expanded.
                onTransitionCompleted(motionLayout, if (progress == 0.0f) R.id.collapsed else R.id.expanded)
            }
        }
    }

    override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
        when (currentId) {
            R.id.collapsed -> Timber.d("onTransitionCompleted: collapsed")
            R.id.expanded -> Timber.d("onTransitionCompleted: expanded")
        }
    }
}

/*
 * Hides the fragment's progress bar when run, and does nothing if the fragment has no view or no
 * such bar.
 */
package de.garmemex.hitradioffh.player

import android.view.View
import android.widget.ProgressBar

import de.garmemex.hitradioffh.R

class StopProgressIndicatorRunnable(private val fragment: PlayerFragment) : Runnable {
    override fun run() {
        fragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }
}

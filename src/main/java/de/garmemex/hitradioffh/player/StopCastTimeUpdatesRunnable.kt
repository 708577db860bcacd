/*
 * Runnable that switches off cast time updates in the view model.
 */
package de.garmemex.hitradioffh.player

class StopCastTimeUpdatesRunnable(private val fragment: PlayerFragment) : Runnable {
    override fun run() {
        fragment.playerFragmentViewModel.setCastTimeUpdateWanted(false)
    }
}

/*
 * Looks up the fragment's back stack entry for one navigation graph id, freshly on every call.
 */
package de.garmemex.hitradioffh.player

import androidx.fragment.app.Fragment
import androidx.navigation.NavBackStackEntry
import androidx.navigation.fragment.findNavController

class NavGraphEntryProvider(
    private val fragment: Fragment,
    private val navGraphId: Int,
) : () -> NavBackStackEntry {
    override fun invoke(): NavBackStackEntry {
        // Throws when no entry with navGraphId is on the back stack, or when the fragment has no
        // NavController.
        return fragment.findNavController().getBackStackEntry(navGraphId)
    }
}

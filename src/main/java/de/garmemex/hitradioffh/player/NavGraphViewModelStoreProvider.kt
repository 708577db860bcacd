/*
 * Hands out the ViewModelStore of a lazily resolved back stack entry, so ViewModels kept there
 * live as long as that navigation graph entry does.
 */
package de.garmemex.hitradioffh.player

import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavBackStackEntry

import kotlin.Lazy
import kotlin.reflect.KProperty

class NavGraphViewModelStoreProvider(
    private val backStackEntry: Lazy<NavBackStackEntry>,
    private val backStackEntryMetadata: KProperty<*>,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // The first call forces the lazy entry to resolve.
        return backStackEntry.value.viewModelStore
    }
}

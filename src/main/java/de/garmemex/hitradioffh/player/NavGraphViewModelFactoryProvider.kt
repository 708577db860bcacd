package de.garmemex.hitradioffh.player

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry

import kotlin.Lazy
import kotlin.reflect.KProperty

class NavGraphViewModelFactoryProvider(
    private val factoryProducer: (() -> ViewModelProvider.Factory)?,
    private val backStackEntry: Lazy<NavBackStackEntry>,
    private val backStackEntryMetadata: KProperty<*>,
) : () -> ViewModelProvider.Factory {
    /**
     * With a producer given, this call never touches the lazy back stack entry; only a null
     * producer resolves it.
     */
    override fun invoke(): ViewModelProvider.Factory {
        // Falls back to the back stack entry's default factory when no producer yields one
        return factoryProducer?.invoke()
               ?: backStackEntry.value.defaultViewModelProviderFactory
    }
}

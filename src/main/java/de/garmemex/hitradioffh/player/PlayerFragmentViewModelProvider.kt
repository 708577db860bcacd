/*
 * Obtains a PlayerFragmentViewModel through Koin for the given lifecycle owner, returned typed
 * only as ViewModel so callers must cast it, with the qualifier and parameters passed through
 * unchanged.
 */
package de.garmemex.hitradioffh.player

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class PlayerFragmentViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> ViewModel {
    override fun invoke(): ViewModel {
        return owner.getViewModel(PlayerFragmentViewModel::class, qualifier, parameters)
    }
}

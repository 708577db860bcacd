/*
 * Resolves a ChromeCastManager from the Koin root scope each time the function is invoked, rather
 * than when the provider is constructed.
 */
package de.garmemex.hitradioffh.player

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.chromecast.ChromeCastManager

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ChromeCastManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> ChromeCastManager {
    override fun invoke(): ChromeCastManager {
        // The requested type comes from the declared return type, and the qualifier and parameters
        // are passed through as given.
        return callbacks.getKoin().rootScope.get(
            qualifier = this.qualifier,
            parameters = this.parameters
        )
    }
}

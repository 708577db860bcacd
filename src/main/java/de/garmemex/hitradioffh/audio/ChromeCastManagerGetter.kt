/*
 * Wraps a Koin lookup of ChromeCastManager as a Function0, resolved through componentCallbacks
 * with the qualifier and parameters kept from construction.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.chromecast.ChromeCastManager

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ChromeCastManagerGetter(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<ChromeCastManager> {
    /**
     * The lookup runs anew on every invoke.
     */
    override fun invoke(): ChromeCastManager = componentCallbacks.getKoin().get(qualifier, parameters)
}

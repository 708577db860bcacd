/*
 * Acts as a function that returns an AutoRepository, looked up in Koin through componentCallbacks
 * with the qualifier and parameters given at construction.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.auto.AutoRepository

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AutoRepositoryGetter(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<AutoRepository> {
    /**
     * Each call performs a fresh Koin lookup.
     */
    override fun invoke(): AutoRepository = componentCallbacks.getKoin().get(qualifier, parameters)
}

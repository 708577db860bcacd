/*
 * Wraps a Koin lookup of TrackingApi as a Function0, resolved through componentCallbacks using the
 * stored qualifier and parameters.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.tracking.TrackingApi

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class TrackingApiGetter(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<TrackingApi> {
    /**
     * Every invoke asks Koin again.
     */
    override fun invoke(): TrackingApi = componentCallbacks.getKoin().get(qualifier, parameters)
}

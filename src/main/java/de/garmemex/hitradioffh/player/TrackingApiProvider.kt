/*
 * Defers the lookup of TrackingApi in the Koin root scope until the function is called, so a
 * definition missing there fails at that call rather than at construction.
 */
package de.garmemex.hitradioffh.player

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.tracking.TrackingApi

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TrackingApiProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> TrackingApi {
    override fun invoke(): TrackingApi {
        return callbacks.getKoin().rootScope.get(
            qualifier = this.qualifier,
            parameters = this.parameters
        )
    }
}

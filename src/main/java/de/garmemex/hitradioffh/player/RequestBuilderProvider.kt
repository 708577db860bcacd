/*
 * Resolves a Glide RequestBuilder from the Koin root scope on each invocation, using the optional
 * qualifier and parameters given at construction.
 */
package de.garmemex.hitradioffh.player

import android.content.ComponentCallbacks

import com.bumptech.glide.RequestBuilder

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class RequestBuilderProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
): () -> RequestBuilder<*> {
    override fun invoke(): RequestBuilder<*> {
        // Because of the star projection, the load type is not fixed here, and Koin matches the
        // definition by the RequestBuilder class alone.
        return callbacks.getKoin().rootScope.get(
            qualifier = this.qualifier,
            parameters = this.parameters
        )
    }
}

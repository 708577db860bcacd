/*
 * Supplies a VotingApi on demand, resolved from Koin through componentCallbacks with the qualifier
 * and parameters given at construction.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.voting.VotingApi

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class VotingApiGetter(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<VotingApi> {
    /**
     * No instance is cached; each call resolves anew.
     */
    override fun invoke(): VotingApi = componentCallbacks.getKoin().get(qualifier, parameters)
}

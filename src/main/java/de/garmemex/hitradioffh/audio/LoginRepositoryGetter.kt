/*
 * Returns a LoginRepository when invoked, fetched from the Koin container reached via
 * componentCallbacks using the stored qualifier and parameters.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.login.repository.LoginRepository

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class LoginRepositoryGetter(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<LoginRepository> {
    /**
     * No instance is kept here; each call asks Koin.
     */
    override fun invoke(): LoginRepository = componentCallbacks.getKoin().get(qualifier, parameters)
}

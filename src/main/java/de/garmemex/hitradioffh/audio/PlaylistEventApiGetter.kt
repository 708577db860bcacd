/*
 * Turns a Koin lookup of PlaylistEventApi into a Function0, resolved through componentCallbacks
 * with the qualifier and parameters kept at construction.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventApi

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class PlaylistEventApiGetter(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<PlaylistEventApi> {
    /**
     * Each invoke runs the Koin lookup again.
     */
    override fun invoke(): PlaylistEventApi = componentCallbacks.getKoin().get(qualifier, parameters)
}

/*
 * Supplies a MediaQueueRepository on demand: every invoke resolves it from Koin through
 * componentCallbacks, passing the qualifier and parameters it was built with.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class MediaQueueRepositoryGetter(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<MediaQueueRepository> {
    /**
     * Nothing is cached here between calls.
     */
    override fun invoke(): MediaQueueRepository = componentCallbacks.getKoin().get(qualifier, parameters)
}

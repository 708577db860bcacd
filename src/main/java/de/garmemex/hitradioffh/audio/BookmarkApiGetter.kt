/*
 * Provides a BookmarkApi lazily: invoking it resolves the type from the Koin container of
 * componentCallbacks with the stored qualifier and parameters.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.bookmarks.BookmarkApi

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class BookmarkApiGetter(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<BookmarkApi> {
    /**
     * Nothing is held between calls.
     */
    override fun invoke(): BookmarkApi = componentCallbacks.getKoin().get(qualifier, parameters)
}

/*
 * Logs a Glide load failure, with its stack trace, through Timber at error level.
 */
package de.garmemex.hitradioffh.player

import com.bumptech.glide.load.engine.GlideException

import timber.log.Timber

internal object GlideErrorLogger : (GlideException) -> Unit {
    override fun invoke(e: GlideException) {
        Timber.e(e)
    }
}

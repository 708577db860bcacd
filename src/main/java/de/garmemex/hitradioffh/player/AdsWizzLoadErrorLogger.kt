/*
 * Glide load-failure callback that logs the exception, which may be null, as an error.
 */
package de.garmemex.hitradioffh.player

import com.bumptech.glide.load.engine.GlideException
import timber.log.Timber

object AdsWizzLoadErrorLogger : (GlideException?) -> Unit {
    override fun invoke(e: GlideException?) {
        Timber.e(e, "renderAdsWizzAdInMiniPlayer on Error")
    }
}

/*
 * Glide listener that passes each loaded bitmap to the notification manager and then stores it as
 * the cast bitmap, which onBitmap prefers over bitmaps from later callbacks.
 */
package de.garmemex.hitradioffh.audio

import android.graphics.Bitmap

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

open class CastBitmapRequestListener(private val manager: CustomPlayerNotificationManager) : RequestListener<Bitmap> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        // Returning false lets Glide carry on with its normal failure handling.
        return false
    }

    override fun onResourceReady(
        resource: Bitmap?,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        manager.startOrUpdateNotification(resource)
        manager.bitmapFromCast = resource
        return false
    }
}

package de.garmemex.hitradioffh.audio

import com.bumptech.glide.Glide

/**
 * Loads bitmap with Glide.
 * The request listener receives the bitmap and calls startOrUpdateNotification() in the callback.
 */
fun CustomPlayerNotificationManager.loadBitmap(image: String) {
    // submit() loads with no view target, so the bitmap reaches the notification only through the
    // listener.
    Glide.with(context)
        .asBitmap()
        .load(image)
        .listener(
            CastBitmapRequestListener(
                this
            )
        ).submit()
}

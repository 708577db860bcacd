/*
 * Passes a freshly loaded bitmap on to the notification manager, but prefers the manager's stored
 * cast bitmap whenever one is set.
 */
package de.garmemex.hitradioffh.audio

import android.graphics.Bitmap

import timber.log.Timber

fun onBitmap(callback: CustomPlayerNotificationManager.BitmapCallback, manager: CustomPlayerNotificationManager, bitmap: Bitmap) {
    // If the tags differ, the bitmap was requested for a notification other than the current one,
    // so it is dropped instead of being shown.
    if (callback.notificationTag == manager.currentNotificationTag) {
        if (!callback.dontPostNotification) {
            if (manager.shouldUpdateWithBitmap) {
                Timber.d("onBitmap: calling startOrUpdateNotification(bitmap)")
                // A bitmap loaded for the cast session takes precedence over the one from the callback
                if (manager.bitmapFromCast != null) {
                    manager.startOrUpdateNotification(manager.bitmapFromCast)
                } else {
                    manager.startOrUpdateNotification(bitmap)
                }
            }
        }
    }
}

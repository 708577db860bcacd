/*
 * Glide target that passes each loaded bitmap straight to a notification bitmap callback.
 */
package de.garmemex.hitradioffh.audio

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

internal class LargeIconTarget(
  private val callback: CustomPlayerNotificationManager.BitmapCallback
) : CustomTarget<Bitmap>() {
  override fun onResourceReady(
    resource: Bitmap,
    transition: Transition<in Bitmap>?
  ) {
    callback.onBitmap(resource)
  }

  /**
   * The class keeps no reference to the bitmap, so there is nothing to release here.
   */
  override fun onLoadCleared(placeholder: Drawable?) {
    // Do nothing.
  }
}

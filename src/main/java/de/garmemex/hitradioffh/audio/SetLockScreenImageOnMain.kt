/*
 * Stores a loaded cover as the lock-screen image and schedules a single queue publish, replacing
 * any pending one; Android Auto mode waits 1500 ms first.
 */
package de.garmemex.hitradioffh.audio

import android.graphics.Bitmap
import timber.log.Timber

internal suspend fun AudioPlayerService.setLockScreenImageOnMain(bitmap: Bitmap?) {
    if (bitmap == null) return

    mediaQueueRepository.setLockScreenImage(bitmap)
    Timber.d("updateMetadataFromApi: after setLockScreenImage")

    mainHandler?.removeCallbacks(publishQueueRunnable)
    val delayMs = if (mediaQueueRepository.isAutoPlaylistMode) 1500 else 0
    mainHandler?.postDelayed(publishQueueRunnable, delayMs.toLong())
}

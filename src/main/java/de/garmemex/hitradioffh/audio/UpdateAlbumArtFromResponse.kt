/*
 * Loads the current response's cover into a bitmap with Glide, blocking on submit().get(), which
 * is why the caller runs it on the IO dispatcher. A null URL returns early, and a failed load
 * yields null, which setLockScreenImageOnMain ignores on the main thread.
 */
package de.garmemex.hitradioffh.audio

import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun AudioPlayerService.updateAlbumArtFromResponse() {
    val albumArtUrl = playlistEventResponse?.current?.dminfos?.cover
    Timber.d("updateMetadataFromApi: albumArtUrl = $albumArtUrl")
    if (albumArtUrl == null) return

    val bitmap = try {
        Glide.get(applicationContext)
            .requestManagerRetriever
            .get(applicationContext)
            .asBitmap()
            .load(albumArtUrl)
            .submit()
            .get()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    Timber.d("updateMetadataFromApi: after Glide.get()")
    withContext(Dispatchers.Main) {
        setLockScreenImageOnMain(bitmap)
    }
}

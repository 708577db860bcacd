/*
 * Copies the content behind a file descriptor into the fragment's video capture file with a
 * 1024-byte buffer, then reports success to the fragment; any throwable is logged and reported as
 * failure.
 */
package de.garmemex.hitradioffh.player

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import timber.log.Timber

class VideoCaptureCopier(private val inputPFD: ParcelFileDescriptor?, private val fragment: PlayerFragment) {
    suspend fun copy() {
        try {
            inputPFD.use { pfd ->
                FileInputStream(pfd?.fileDescriptor).use { inputStream ->
                    FileOutputStream(fragment.videoCaptureFileName).use { outStream ->
                        inputStream.copyTo(outStream, 1024)
                    }
                    // Runs after the output stream is closed, while the input stream is still
                    // open.
                    fragment.replyToChooseVideoSuccessful();
                }
            }
        } catch (e: Throwable) {
            Timber.e(e);
            fragment.replyToChooseVideoNotSuccessful();
        }
    }
}

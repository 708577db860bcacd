package de.garmemex.hitradioffh.player

import android.os.ParcelFileDescriptor

import java.io.FileInputStream
import java.io.FileOutputStream

import timber.log.Timber

/**
 * Copy the image and scale it down
 *
 * @param inputPFD The user captured image input
 */
fun PlayerFragment.copyCapturedPicture(inputPFD: ParcelFileDescriptor?) {
    // use closes the descriptor and both streams even on failure; resizing starts only after the
    // copy finishes.
    try {
        // copy captured file to fileName
        inputPFD.use { pfd ->
            FileInputStream(pfd?.fileDescriptor).use { iStream ->
                FileOutputStream(imageCaptureFileName).use { oStream ->
                    iStream.copyTo(oStream, 1024)
                }
            }
        }

        // scale down captured picture
        resizeCapturedImage()

    } catch (t: Throwable) {
        // Any failure, including in resizing, is logged and reported as unsuccessful.
        Timber.e(t)
        // reply that an error happened
        replyToChoosePictureNotSuccessful()
    }
}

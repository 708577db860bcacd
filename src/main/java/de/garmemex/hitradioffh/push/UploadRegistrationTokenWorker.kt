/*
 * Reads the token and the token it replaces from the work input and sends both through PushApi. A
 * missing token ends the work as failed with no retry; any exception from the upload is logged and
 * answered with retry, so WorkManager schedules the work again.
 */
package de.garmemex.hitradioffh.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

/**
 * Uploads the FCM token ("token") and the one it replaces ("oldtoken") through the PushApi from Koin.
 */
class UploadRegistrationTokenWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {
    /**
     * Resolved lazily from Koin on first use in doWork.
     */
    private val pushApi: PushApi by inject()

    override suspend fun doWork(): Result {
        val token = inputData.getString("token") ?: return Result.failure()
        return try {
            pushApi.sendRegistration(token, inputData.getString("oldtoken"))
            Result.success()
        } catch (e: Exception) {
            Timber.e(e, "doWork: token upload failed")
            Result.retry()
        }
    }
}

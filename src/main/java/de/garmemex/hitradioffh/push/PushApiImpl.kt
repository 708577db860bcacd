package de.garmemex.hitradioffh.push

import com.beust.klaxon.json
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registers the push token at the backend; a failure is thrown so the worker retries.
 */
class PushApiImpl : PushApi {
    override suspend fun sendRegistration(token: String, oldToken: String?) {
        withContext(Dispatchers.IO) {
            httpRequest(Backend.url("/push/register"), json { obj("token" to token, "oldToken" to oldToken, "platform" to "android") }.toJsonString())
        }
    }
}

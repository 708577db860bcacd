/*
 * Suspending call that registers a push token, optionally with the previous one.
 */
package de.garmemex.hitradioffh.push

import java.io.UnsupportedEncodingException

interface PushApi {
    @Throws(UnsupportedEncodingException::class)
    suspend fun sendRegistration(token: String, oldToken: String? = null)
}

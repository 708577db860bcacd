package de.garmemex.hitradioffh.main

import com.beust.klaxon.Klaxon
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.httpRequest
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class DeeplinkingRewriterResponse(val url: String? = null, val stationKey: String? = null)

/**
 * Asks the backend which page and/or station an app link stands for. Errors are thrown to the
 * caller.
 */
class DeeplinkingRewriterApi {
    suspend fun convertUrl(url: String): DeeplinkingRewriterResponse? = withContext(Dispatchers.IO) {
        val answer = httpRequest(Backend.url("/deeplink?url=" + URLEncoder.encode(url, "UTF-8")))
        Klaxon().parse<DeeplinkingRewriterResponse>(answer)
    }
}

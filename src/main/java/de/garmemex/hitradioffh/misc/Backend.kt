package de.garmemex.hitradioffh.misc

import android.content.Context
import androidx.preference.PreferenceManager
import com.beust.klaxon.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The one backend setting: every API builds its URLs from baseUrl (this machine by default).
 */
object Backend {
    @JvmStatic
    var baseUrl = "http://127.0.0.1:8765"

    fun url(path: String) = baseUrl.trimEnd('/') + path

    /** The body of a listener's request: the function, the listener's login and the request's data. */
    fun listenerRequestBody(context: Context, function: String, data: JsonObject): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return JsonObject(mapOf(
            "function" to function,
            "rtffhcookie" to prefs.getString("rtffh_cookie", ""),
            "access_token" to prefs.getString("access_token", ""),
            "listener_id" to prefs.getString("listener_id", ""),
            "data" to data
        )).toJsonString()
    }
}

/**
 * Blocking request (call it on Dispatchers.IO): GET, or POST when a body is given. Throws on a
 * failed connection or a non-2xx answer.
 */
fun httpRequest(url: String, body: String? = null, headers: Map<String, String> = emptyMap()): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

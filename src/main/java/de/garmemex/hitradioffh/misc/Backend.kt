package de.garmemex.hitradioffh.misc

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

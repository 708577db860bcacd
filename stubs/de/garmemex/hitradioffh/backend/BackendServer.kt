package de.garmemex.hitradioffh.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONObject

/**
 * Stand-in for the radio's backend and ad server, which can't be reached here: a small HTTP server
 * on 127.0.0.1 for tests and the start. It answers from the data files next to this class
 * ("{base}" in them becomes its own URL), keeps votes, bookmarks, positions and push
 * registrations, rewrites app links, serves a VAST ad whose media and tracking URLs point back at
 * it, generates WAV sound and PNG art, and records every call in [calls].
 */
class BackendServer(port: Int = 0) {
    data class Call(val method: String, val path: String, val query: Map<String, String>, val body: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val calls: MutableList<Call> = CopyOnWriteArrayList()
    val votes = ConcurrentHashMap<String, String>()
    val bookmarks: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val positions = ConcurrentHashMap<String, Int>()
    val pushTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BackendServer = apply {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun callsTo(path: String) = calls.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery?.split("&")?.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        } ?: emptyMap()
        val body = exchange.requestBody.readBytes().decodeToString()
        calls.add(Call(exchange.requestMethod, path, query, body))
        val (status, type, bytes) = try {
            answer(path, query, body, exchange.requestHeaders.getFirst("Cookie") ?: "")
        } catch (e: Exception) {
            Triple(400, "text/plain", (e.message ?: "bad request").toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun json(value: Any) = Triple(200, "application/json", value.toString().toByteArray())

    private fun data(name: String) = javaClass.getResourceAsStream(name)!!.readBytes().decodeToString().replace("{base}", baseUrl)

    private fun answer(path: String, query: Map<String, String>, body: String, cookie: String): Triple<Int, String, ByteArray> {
        val segments = path.trim('/').split("/")
        return when {
            path in setOf("/stations.json", "/menu.json") -> json(data(path.drop(1)))
            path == "/login.json" -> {
                val user = JSONObject(data("login.json"))
                if (cookie == "rtffh=" + user.getString("rtffhcookie")) json(user.put("loggedIn", true)) else json(JSONObject().put("loggedIn", false))
            }
            segments[0] == "auto" -> JSONObject(data("auto.json")).optJSONObject(segments[1].removeSuffix(".json"))?.let { json(it) }
                ?: Triple(404, "text/plain", ByteArray(0))
            segments[0] == "playlist" -> json(JSONObject().put("current", JSONObject(data("playlist.json")).opt(segments[1].removeSuffix(".json"))))
            path == "/vast" -> Triple(200, "application/xml", data("vast.xml").toByteArray())
            path.endsWith(".png") -> Triple(200, "image/png", png())
            segments[0] == "media" || segments[0] == "stream" -> Triple(200, "audio/wav", wav(if (segments[0] == "media") 5 else 30))
            segments[0] == "track" -> Triple(204, "text/plain", ByteArray(0))
            path == "/voting" -> JSONObject(body).getJSONObject("data").let {
                votes[it.getString("masterId")] = it.getString("action")
                json(JSONObject().put("success", true))
            }
            path == "/bookmarks" -> JSONObject(body).getJSONObject("data").let {
                if (it.getBoolean("bookmarked")) bookmarks.add(it.getString("masterId")) else bookmarks.remove(it.getString("masterId"))
                json(JSONObject().put("bookmarked", it.getBoolean("bookmarked")))
            }
            path == "/tracking/audio.json" -> JSONObject(body).let {
                positions[it.getString("audioId")] = it.getInt("position")
                json(JSONObject().put("success", true))
            }
            path == "/tracking/volume.json" -> json(JSONObject().put("success", true))
            path == "/push/register" -> JSONObject(body).let {
                pushTokens.remove(it.optString("oldToken"))
                pushTokens.add(it.getString("token"))
                json(JSONObject().put("success", true))
            }
            path == "/deeplink" -> json(rewrite(URI(query.getValue("url"))))
            else -> Triple(200, "text/html", "<html><body><h1>Stand-in page</h1><p>$path</p></body></html>".toByteArray())
        }
    }

    /**
     * /webradio/KEY -> the station; /webradio/KEY/PAGE -> the page and the station; / -> neither;
     * any other path -> the page. A link without host is refused.
     */
    private fun rewrite(link: URI): JSONObject {
        require(link.host != null) { "not an app link: $link" }
        val segments = link.path.orEmpty().trim('/').split("/").filter { it.isNotEmpty() }
        val stations = JSONObject(data("stations.json")).getJSONArray("stations")
        val known = (0 until stations.length()).map { stations.getJSONObject(it).getString("key") }
        val answer = JSONObject()
        if (segments.firstOrNull() == "webradio" && segments.getOrNull(1) in known) {
            answer.put("stationKey", segments[1])
            if (segments.size > 2) answer.put("url", "$baseUrl/page/" + segments.drop(2).joinToString("/"))
        } else if (segments.isNotEmpty()) {
            answer.put("url", "$baseUrl/page/" + segments.joinToString("/"))
        }
        return answer
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x2A5298); fillRect(0, 0, 64, 64) }
        ImageIO.write(image, "png", out)
    }.toByteArray()

    /** A 440 Hz tone: 8 kHz, 16 bit, mono. */
    private fun wav(seconds: Int): ByteArray {
        val samples = 8000 * seconds
        val out = ByteArrayOutputStream()
        fun int(v: Int, bytes: Int) = repeat(bytes) { out.write(v shr (8 * it) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(8000, 4); int(16000, 4); int(2, 2); int(16, 2)
        out.write("data".toByteArray()); int(samples * 2, 4)
        for (i in 0 until samples) int((Math.sin(2 * Math.PI * 440 * i / 8000) * 8000).toInt(), 2)
        return out.toByteArray()
    }
}

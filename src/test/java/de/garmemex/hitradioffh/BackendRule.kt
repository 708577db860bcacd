package de.garmemex.hitradioffh

import de.garmemex.hitradioffh.backend.BackendServer
import de.garmemex.hitradioffh.misc.Backend
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/** Starts the backend stand-in on 127.0.0.1 and points the app's backend setting at it. */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer

    override fun before() {
        server = BackendServer().start()
        Backend.baseUrl = server.baseUrl
    }

    override fun after() = server.stop()
}

/** Runs the main looper until condition holds (background HTTP calls finish meanwhile). */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met in time")
}

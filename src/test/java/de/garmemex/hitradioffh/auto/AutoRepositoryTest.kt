/*
 * Fills AutoRepository's cache from the test backend, then stops the server and builds a second
 * AutoRepository on the same application, which must still answer the podcast subview, news and
 * traffic with what the first one stored.
 */
package de.garmemex.hitradioffh.auto

import de.garmemex.hitradioffh.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoRepositoryTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun subviewsAreServedFromTheCacheWhenTheBackendIsGone() {
        val repository = AutoRepository(RuntimeEnvironment.getApplication())
        runBlocking {
            repository.updateAutoRootContent()
            repository.updateSubviewJsons()
        }

        backend.server.stop()
        // Built after the server stops, so none of its answers can come from a request.
        val cached = AutoRepository(RuntimeEnvironment.getApplication())
        assertEquals(listOf(true, true), cached.getSubviewItems("podcasts").map { it.isPodcastEpisode })
        assertEquals(listOf("news-1"), runBlocking { cached.getNewsItems() }.map { it.key })
        assertEquals(listOf("traffic-1"), runBlocking { cached.getTrafficItems() }.map { it.key })
    }
}

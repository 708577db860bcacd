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
    fun rootAndSubviewsAreFetchedAndServedFromTheCache() {
        val repository = AutoRepository(RuntimeEnvironment.getApplication())
        runBlocking {
            repository.updateAutoRootContent()
            repository.updateSubviewJsons()
        }
        assertEquals(listOf("stations", "podcasts", "news"), repository.getAutoRootTabs().map { it.key })
        assertEquals(listOf("radio", "hits", "lounge"), repository.getAutoRootTabs()[0].stationKeys)
        assertEquals(2, repository.subviewsCachedSize)

        backend.server.stop()
        val cached = AutoRepository(RuntimeEnvironment.getApplication())
        assertEquals(listOf(true, true), cached.getSubviewItems("podcasts").map { it.isPodcastEpisode })
        assertEquals(listOf("news-1"), runBlocking { cached.getNewsItems() }.map { it.key })
        assertEquals(listOf("traffic-1"), runBlocking { cached.getTrafficItems() }.map { it.key })
    }
}

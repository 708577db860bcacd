/*
 * Fetches the stations once from the test backend and snapshots what StationDao stored, then stops
 * the server and fetches again. The failed fetch must leave the stored rows as they were, and
 * MediaQueueRepository must still list the keys radio, hits and lounge in that order.
 */
package de.garmemex.hitradioffh.audio.repository

import de.garmemex.hitradioffh.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationRepositoryTest {
    @get:Rule
    val backend = BackendRule()

    private val koin = GlobalContext.get().koin

    @Test
    fun storedStationsAreKeptWhenAFetchFails() {
        val stationRepository: StationRepository = koin.get()
        val queue: MediaQueueRepository = koin.get()
        runBlocking { stationRepository.updateStations() }

        val stored = runBlocking { koin.get<StationDao>().getAllStationsSuspend() }

        // Stopping the server makes the second fetch fail.
        backend.server.stop()
        runBlocking { stationRepository.updateStations() }
        assertEquals(stored, runBlocking { koin.get<StationDao>().getAllStationsSuspend() })
        assertEquals(listOf("radio", "hits", "lounge"), queue.stationKeys)
    }
}

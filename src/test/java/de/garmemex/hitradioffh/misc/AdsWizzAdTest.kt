/*
 * Checks that parseVast gives null for a VAST document holding no ad, and that fetchAdsWizzAd
 * gives null for an /auto URL of the backend that BackendRule starts for each test.
 */
package de.garmemex.hitradioffh.misc

import de.garmemex.hitradioffh.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsWizzAdTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun noAdOrAFailedFetchGivesNull() {
        assertNull(parseVast("<VAST version=\"4.0\"></VAST>"))
        assertNull(runBlocking { fetchAdsWizzAd(backend.server.baseUrl + "/auto/unknown.json") })
    }
}

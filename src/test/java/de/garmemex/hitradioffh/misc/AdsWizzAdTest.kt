package de.garmemex.hitradioffh.misc

import de.garmemex.hitradioffh.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsWizzAdTest {
    @get:Rule
    val backend = BackendRule()

    private fun fetch(query: String = "") = runBlocking { fetchAdsWizzAd(backend.server.baseUrl + "/vast" + query) }

    @Test
    fun readsEveryPartOfTheVastAd() {
        val ad = fetch()!!
        val base = backend.server.baseUrl
        assertEquals("$base/media/ad.wav", ad.soundUrl)
        assertEquals("Stand-in Preroll", ad.title)
        assertEquals(5, ad.durationInSeconds)
        assertEquals("$base/media/ad.png", ad.imageAdUrl)
        assertEquals("$base/page/advertiser", ad.imageClickUrl)
        assertEquals(listOf("$base/track/error"), ad.errorUrls)
        assertEquals(listOf("$base/track/impression"), ad.impressionUrls)
        assertEquals(listOf("$base/track/start"), ad.trackingStartUrls)
        assertEquals(listOf("$base/track/firstQuartile"), ad.trackingFirstQuartileUrls)
        assertEquals(listOf("$base/track/midpoint"), ad.trackingMidpointUrls)
        assertEquals(listOf("$base/track/thirdQuartile"), ad.trackingThirdQuartile)
        assertEquals(listOf("$base/track/complete"), ad.trackingCompleteUrls)
        assertEquals(listOf("$base/track/companionView"), ad.imageAdTrackingEventUrls)
    }

    @Test
    fun aMissingPartLeavesOnlyItsFieldsEmpty() {
        val audioOnly = fetch("?skip=Companion")!!
        assertNull(audioOnly.imageAdUrl)
        assertNull(audioOnly.imageClickUrl)
        assertTrue(audioOnly.imageAdTrackingEventUrls.isEmpty())
        assertEquals(backend.server.baseUrl + "/media/ad.wav", audioOnly.soundUrl)

        val noSound = fetch("?skip=MediaFiles")!!
        assertNull(noSound.soundUrl)
        assertEquals(1, noSound.impressionUrls.size)
    }

    @Test
    fun noAdOrAFailedFetchGivesNull() {
        assertNull(fetch("?skip=Ad"))
        assertNull(runBlocking { fetchAdsWizzAd(backend.server.baseUrl + "/auto/unknown.json") })
    }
}

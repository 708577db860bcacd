/*
 * Feeds app links to a fresh MainHostViewModel and collects the view effects it emits, comparing a
 * cold start (isFromOnNewIntent false) with a new intent: the home page opens only on a cold
 * start. Effects are recorded with peekContent, which reads each event without consuming it.
 */
package de.garmemex.hitradioffh.main

import de.garmemex.hitradioffh.BackendRule
import de.garmemex.hitradioffh.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The app link outcomes of MainHostViewModel with the backend's rewriter answers. */
@RunWith(RobolectricTestRunner::class)
class DeeplinkTest {
    @get:Rule
    val backend = BackendRule()

    /** Runs the link and gives the effects, once expected of them have come (none: after a pause). */
    private fun effectsOf(link: String, isFromOnNewIntent: Boolean, expected: Int): List<ViewEffect> {
        val koin = GlobalContext.get().koin
        val viewModel = MainHostViewModel(koin.get(), koin.get(), koin.get(), koin.get(), koin.get())
        val effects = mutableListOf<ViewEffect>()
        viewModel.viewEffect.observeForever { effects.add(it.peekContent()) }
        // Counting the /deeplink calls made before this link lets the wait below tell this link's
        // request from those of earlier links in the same test.
        val calls = backend.server.callsTo("/deeplink").size
        viewModel.onAppLinkReceived(link, isFromOnNewIntent)
        waitUntil { backend.server.callsTo("/deeplink").size > calls && effects.size >= expected }
        // The pause lets effects that arrive after the expected count show up, so the assertions
        // also catch extra effects, and an expected count of zero checks that none came.
        Thread.sleep(200)
        waitUntil { true }
        return effects
    }

    @Test
    fun stationOnlyOpensTheHomePageFirstOnAColdStart() {
        assertEquals(
            listOf(ViewEffect.SwitchToAppLaunchUrl, ViewEffect.SwitchToPlayStation("hits", false)),
            effectsOf("https://www.example.de/webradio/hits", false, 2)
        )
        assertEquals(listOf(ViewEffect.SwitchToPlayStation("hits", true)), effectsOf("https://www.example.de/webradio/hits", true, 1))
    }

    @Test
    fun neitherOrAnErrorOpensTheHomePageOnlyOnAColdStart() {
        assertEquals(listOf(ViewEffect.SwitchToAppLaunchUrl), effectsOf("https://www.example.de/", false, 1))
        assertEquals(emptyList<ViewEffect>(), effectsOf("https://www.example.de/", true, 0))
        assertEquals(listOf(ViewEffect.SwitchToAppLaunchUrl), effectsOf("no app link", false, 1))
        assertEquals(emptyList<ViewEffect>(), effectsOf("no app link", true, 0))
    }
}

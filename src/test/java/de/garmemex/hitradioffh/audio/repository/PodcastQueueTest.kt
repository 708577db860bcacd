/*
 * Checks the podcast queue that the web player's calls on MainHostViewModel build in
 * MediaQueueRepository: its order after inserts, moves and deletes, the current podcast, the
 * position in milliseconds, podcast mode, the skip bounds and the position sent to the backend.
 * The view model is handed the very repository the test reads, so each assertion sees the effect
 * of the call before it. Playlist elements are Podcasts whose fields are set by reflection.
 */
package de.garmemex.hitradioffh.audio.repository

import de.garmemex.hitradioffh.BackendRule
import de.garmemex.hitradioffh.main.MainHostViewModel
import de.garmemex.hitradioffh.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** A playlist element as the web player hands it to MainHostViewModel (Podcast has no public setters for it). */
fun podcast(id: String, sound: String, image: String? = null, type: AutoModeLabel = AutoModeLabel.PODCAST) = Podcast().apply {
    // Each key must match a field declared in Podcast, since setField looks the field up by name;
    // every element gets the same artist and a duration of 600 seconds.
    mapOf("audioId" to id, "title" to "Episode $id", "artist" to "Podcaster", "sound" to sound, "durationInSeconds" to 600, "image" to image, "type" to type)
        .forEach { (field, value) -> ReflectionHelpers.setField(this, field, value) }
}

/** MainHostViewModel's podcast calls (from the web player) on the app's MediaQueueRepository. */
@RunWith(RobolectricTestRunner::class)
class PodcastQueueTest {
    @get:Rule
    val backend = BackendRule()

    private val koin = GlobalContext.get().koin
    private val repository: MediaQueueRepository = koin.get()
    private val viewModel = MainHostViewModel(koin.get(), koin.get(), koin.get(), repository, koin.get())

    /**
     * Gives each id its own local .wav URL, so the loaded element can be told apart by its media
     * URI.
     */
    private fun podcast(id: String, type: AutoModeLabel = AutoModeLabel.PODCAST) = podcast(id, "http://127.0.0.1/$id.wav", type = type)

    private fun queue() = repository.podcastEventLiveData.value!!.podcasts.map { it.audioId }
    private fun current() = repository.currentPodcast!!.audioId

    @Test
    fun playingAnElementEntersPodcastModeAndChangesKeepTheCurrentPodcast() {
        viewModel.onPodcastPlaylist(listOf(podcast("a"), podcast("b"), podcast("c")))
        assertFalse(viewModel.getPodcastMode())

        // Index 1 of a-b-c is b, and 12.5 seconds becomes 12500 past milliseconds.
        viewModel.onPlayerPlayElement(1, 12.5)
        assertTrue(viewModel.getPodcastMode())
        assertTrue(repository.podcastEventLiveData.value!!.play)
        assertEquals(12500, repository.podcastPastMilliseconds)
        assertEquals("http://127.0.0.1/b.wav", repository.currentMediaDescription.mediaUri.toString())

        // Inserting n at index 0 shifts b to index 2, but b stays the current podcast.
        viewModel.onPodcastAppend(podcast("n", AutoModeLabel.NEWS), 0)
        assertEquals(listOf("n", "a", "b", "c"), queue())
        assertEquals("b", current())
        // Moving index 2 (b) of n-a-b-c to index 0 gives b-n-a-c, and the position follows b to 0.
        viewModel.onPlayerMove(2, 0)
        assertEquals(listOf("b", "n", "a", "c"), queue())
        assertEquals(0, repository.podcastPosition)
        viewModel.onPlayerMove(3, 0)
        assertEquals("b", current())
        // The move above gave c-b-n-a; dropping the NEWS element n leaves c-b-a.
        viewModel.onPlayerDeleteWithType(AutoModeLabel.NEWS)
        assertEquals(listOf("c", "b", "a"), queue())
        assertEquals("b", current())

        viewModel.onPlayerDelete(1)
        assertEquals("a", current())
        // With clearPodcast false, the current a survives a new playlist that contains it; with
        // the default, the first element y becomes current.
        viewModel.onPodcastPlaylist(listOf(podcast("x"), podcast("a")), clearPodcast = false)
        assertEquals("a", current())
        viewModel.onPodcastPlaylist(listOf(podcast("y"), podcast("a")))
        assertEquals("y", current())
    }

    @Test
    fun skipsStopAtTheEndsAndLeavingOrClearingEndsTheMode() {
        viewModel.onPodcastPlaylist(listOf(podcast("a"), podcast("b")))
        viewModel.onPlayerPlayElement(1, 0.0)
        // At the last of two elements a forward skip still names index 1, and skipping back twice
        // stops at a: neither end wraps.
        assertTrue(repository.createMessageForSkipItem("forward").contains("\"index\":1"))
        repository.skipToPrevious()
        assertEquals("a", current())
        repository.skipToPrevious()
        assertEquals("a", current())

        viewModel.onLeavePodcastMode()
        assertFalse(repository.isPodcastMode)
        viewModel.onPlayerPlayElement(0, 0.0)
        viewModel.onClearPodcastMode()
        assertFalse(repository.isPodcastMode())
        assertEquals(emptyList<String>(), queue())
    }

    @Test
    fun positionsOfTheCurrentPodcastGoToTheBackend() {
        viewModel.onPodcastPlaylist(listOf(podcast("a")))
        // Sent before any element plays, 3000 must not be tracked: the wait needs 4000 for a, and
        // only one tracking call may be made.
        viewModel.onSendDataToFfhApi(3000)
        viewModel.onPlayerPlayElement(0, 0.0)
        viewModel.onSendDataToFfhApi(4000)
        waitUntil { backend.server.positions["a"] == 4000 }
        assertEquals(1, backend.server.callsTo("/tracking/audio.json").size)
    }
}

/*
 * Maps podcast, webradio and preroll events onto Tracker.trackEvent with a fixed category and a
 * built label, plus one helper that calls a tracking URL and ignores the answer. The source
 * argument defaults to an empty string.
 */
package de.garmemex.hitradioffh.tracking

import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

fun trackPodcast(tracker: Tracker, action: String, artist: String, title: String, source: String = "") =
    tracker.trackEvent("podcast", action, "$artist - $title", source)

/**
 * The JvmName is needed because this extension compiles to the same static signature as the
 * top-level trackPodcast above.
 */
@JvmName("trackPodcastOn")
fun Tracker.trackPodcast(action: String, artist: String, title: String, source: String = "") =
    trackPodcast(this, action, artist, title, source)

fun trackWebradioEvent(tracker: Tracker, action: String, stationName: String, source: String = "") =
    tracker.trackEvent("webradio", action, stationName, source)

/**
 * Example: station "A" and ad "B" with isAuto give the label "A - B" and the source "car"; without
 * isAuto the source is empty.
 */
fun trackPreroll(tracker: Tracker, type: String, station: String, adTitle: String, isAuto: Boolean) =
    tracker.trackEvent("preroll", type, "$station - $adTitle", if (isAuto) "car" else "")

/**
 * Calls an ad tracking URL (impression, quartiles, ...); the answer is ignored and a failure only
 * logged.
 */
suspend fun trackGenericUrl(url: String) = withContext(Dispatchers.IO) {
    // Runs on Dispatchers.IO, so callers may use it from the main thread.
    try {
        httpRequest(url)
    } catch (e: Exception) {
        Timber.e(e, "trackGenericUrl failed: $url")
    }
    // Returned so the result type is Unit whichever branch ran.
    Unit
}

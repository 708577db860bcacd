/*
 * Fetches a VAST document and reads its first Ad element into AdsWizzAd. From that Ad's first
 * Linear it takes the audio file, duration and tracking URLs grouped by event name. From its first
 * Companion it takes the image, click URL and all tracking URLs flattened. Error and impression
 * URLs are gathered from anywhere inside the Ad. Missing parts become null, zero or empty lists
 * rather than failing.
 */
package de.garmemex.hitradioffh.misc

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import timber.log.Timber

/**
 * A preroll ad read from a VAST 4 answer: the linear audio creative and an optional image
 * companion with their tracking URLs.
 */
data class AdsWizzAd(
    val soundUrl: String?,
    val title: String?,
    val durationInSeconds: Int,
    val imageAdUrl: String?,
    val imageClickUrl: String?,
    val errorUrls: List<String>,
    val impressionUrls: List<String>,
    val trackingStartUrls: List<String>,
    val trackingFirstQuartileUrls: List<String>,
    val trackingMidpointUrls: List<String>,
    val trackingThirdQuartileUrls: List<String>,
    val trackingCompleteUrls: List<String>,
    val imageAdTrackingEventUrls: List<String>
)

/**
 * Fetches and reads the VAST answer; a failed fetch, unreadable XML or an answer without an ad
 * gives null.
 */
suspend fun fetchAdsWizzAd(vastUrl: String): AdsWizzAd? = withContext(Dispatchers.IO) {
    try {
        // XML parse errors throw inside parseVast and reach the same catch as fetch errors.
        parseVast(httpRequest(vastUrl))
    } catch (e: Exception) {
        Timber.e(e, "fetchAdsWizzAd failed")
        null
    }
}

internal fun parseVast(xml: String): AdsWizzAd? {
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray()))
    // Only the first Ad counts; a document without one gives null.
    val ad = document.getElementsByTagName("Ad").item(0) as? Element ?: return null
    val linear = ad.getElementsByTagName("Linear").item(0) as? Element
    val companion = ad.getElementsByTagName("Companion").item(0) as? Element
    // getElementsByTagName searches all descendants, so Tracking elements nested anywhere below
    // Linear are collected.
    val linearTracking = linear?.let { trackingUrls(it) } ?: emptyMap()
    // Example: a Duration of "00:00:30.600" folds to 30.6 seconds and rounds to 31. No Linear or
    // no Duration gives 0.
    return AdsWizzAd(
        soundUrl = linear?.let { texts(it, "MediaFile").firstOrNull() },
        title = texts(ad, "AdTitle").firstOrNull(),
        durationInSeconds = linear?.let { texts(it, "Duration").firstOrNull() }?.let { parseDuration(it) } ?: 0,
        imageAdUrl = companion?.let { texts(it, "StaticResource").firstOrNull() },
        imageClickUrl = companion?.let { texts(it, "CompanionClickThrough").firstOrNull() },
        errorUrls = texts(ad, "Error"),
        impressionUrls = texts(ad, "Impression"),
        trackingStartUrls = linearTracking["start"] ?: emptyList(),
        trackingFirstQuartileUrls = linearTracking["firstQuartile"] ?: emptyList(),
        trackingMidpointUrls = linearTracking["midpoint"] ?: emptyList(),
        trackingThirdQuartileUrls = linearTracking["thirdQuartile"] ?: emptyList(),
        trackingCompleteUrls = linearTracking["complete"] ?: emptyList(),
        imageAdTrackingEventUrls = companion?.let { trackingUrls(it).values.flatten() } ?: emptyList()
    )
}

private fun texts(parent: Element, tag: String): List<String> {
    val nodes = parent.getElementsByTagName(tag)
    // Whitespace-only elements are dropped, so an empty first MediaFile falls through to the next
    // one.
    return (0 until nodes.length).map { nodes.item(it).textContent.trim() }.filter { it.isNotEmpty() }
}

private fun trackingUrls(parent: Element): Map<String, List<String>> {
    val nodes = parent.getElementsByTagName("Tracking")
    // Example: two start and one complete Tracking elements give {start=[a, b], complete=[c]},
    // each list in document order.
    return (0 until nodes.length).map { nodes.item(it) as Element }
        .groupBy({ it.getAttribute("event") }, { it.textContent.trim() })
}

/** "HH:MM:SS" or "HH:MM:SS.mmm", rounded to whole seconds. */
private fun parseDuration(value: String): Int =
    value.split(":").fold(0.0) { total, part -> total * 60 + part.toDouble() }.let { Math.round(it).toInt() }

/*
 * Logs each impression, tracking-start and image-ad event URL of an ad and passes it to
 * trackGenericUrl, one group after another, awaiting every call in turn.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.tracking.trackGenericUrl
import timber.log.Timber

suspend fun AudioPlayerService.trackAdswizzAd(adsWizzAd: AdsWizzAd) {
    for (it in adsWizzAd.impressionUrls) {
        Timber.d("AdswizzAd :: impressionUrl $it")
        trackGenericUrl(it)
    }

    for (it in adsWizzAd.trackingStartUrls) {
        Timber.d("AdswizzAd :: trackingStartUrl: $it")
        trackGenericUrl(it)
    }

    for (it in adsWizzAd.imageAdTrackingEventUrls) {
        Timber.d("AdswizzAd :: imageAdTrackingEventUrls $it")
        trackGenericUrl(it)
    }
}

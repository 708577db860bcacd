/*
 * Sends each midpoint tracking URL of the current AdsWizz ad one after another, in list order, and
 * sends nothing when the ad or its list is null.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.tracking.trackGenericUrl

import timber.log.Timber

internal suspend fun AudioPlayerService.trackMidpointUrls() {

  val adsWizzAd = mediaQueueRepository.adsWizzAd

  adsWizzAd?.trackingMidpointUrls?.forEach { url ->
    Timber.d("trackingMidpointUrls: " + url)
    trackGenericUrl(url)
  }
}

internal suspend fun trackMidpoint(service: AudioPlayerService) = service.trackMidpointUrls()

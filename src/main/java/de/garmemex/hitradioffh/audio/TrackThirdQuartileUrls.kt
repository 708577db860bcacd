/*
 * Sends each third-quartile tracking URL of the current AdsWizz ad one after another, in list
 * order, and sends nothing when the ad or its list is null.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.tracking.trackGenericUrl

import timber.log.Timber

internal suspend fun AudioPlayerService.trackThirdQuartileUrls() {
  val adsWizzAd = mediaQueueRepository.adsWizzAd

  adsWizzAd?.trackingThirdQuartileUrls?.forEach { url ->
    Timber.d("trackingThirdQuartile: " + url)
    trackGenericUrl(url)
  }
}

internal suspend fun trackThirdQuartile(service: AudioPlayerService) = service.trackThirdQuartileUrls()

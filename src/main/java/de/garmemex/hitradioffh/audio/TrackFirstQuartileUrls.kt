/*
 * Sends each first-quartile tracking URL of the current AdsWizz ad one after another, in list
 * order, and sends nothing when the ad or its list is null.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.tracking.trackGenericUrl

import timber.log.Timber

internal suspend fun AudioPlayerService.trackFirstQuartileUrls() {
  val adsWizzAd = mediaQueueRepository.adsWizzAd

  adsWizzAd?.trackingFirstQuartileUrls?.forEach { url ->
    Timber.d("trackingFirstQuartileUrls: " + url)
    trackGenericUrl(url)
  }
}

/**
 * Same call for callers that hold the service only as an argument.
 */
internal suspend fun trackFirstQuartile(service: AudioPlayerService) = service.trackFirstQuartileUrls()

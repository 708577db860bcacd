/*
 * Starts playback for a station, with a preroll ad first when one is available. The station's VAST
 * url is filled in and fetched. An ad with a usable sound url is stored in mediaQueueRepository,
 * timestamped in preferences, tracked and played, while the station uri waits in
 * uriToStreamAfterPreroll. Otherwise the given mediaSource plays directly.
 */
package de.garmemex.hitradioffh.audio

import android.content.SharedPreferences
import android.net.Uri

import androidx.core.content.edit

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.misc.fetchAdsWizzAd
import de.garmemex.hitradioffh.tracking.trackGenericUrl
import de.garmemex.hitradioffh.tracking.trackPreroll

import timber.log.Timber

suspend fun AudioPlayerService.startPlayerFromUri(
    sharedPref: SharedPreferences,
    mediaQueueItem: StationQueueItem,
    uri: Uri,
    dataSourceFactory: DefaultDataSourceFactory,
    mediaSource: ProgressiveMediaSource,
    curTimeInMs: Long,
) {
    // When no value is saved under the key, the empty default is used.
    val gdpr = sharedPref.getString("IABTCF_TCString", "") as String
    // Seconds since epoch: 12_345_678 ms becomes 12345.
    val timeStamp = System.currentTimeMillis() / 1000
    // Fill the placeholders of the station's VAST url
    val vastUrl = mediaQueueItem.station.vast
        .replace("[consentstring]", gdpr)
        .replace("[listenerid]", listenerId)
        .replace("[timestamp]", timeStamp.toString())
    val adsWizzAd = fetchAdsWizzAd(vastUrl)
    Timber.d("AdswizzAd fetched :: $adsWizzAd")
    // A null ad, or one whose soundUrl is null, empty or blank, falls through to the station
    // stream.
    if (adsWizzAd != null && !adsWizzAd.soundUrl.isNullOrBlank()) {
        mediaQueueRepository.adsWizzAd = adsWizzAd

        // commit = true writes synchronously; the saved time is the caller's curTimeInMs, not the
        // current clock.
        sharedPref.edit(commit = true) {
            putLong("preroll_ms_since_epoch", curTimeInMs)
        }

        Timber.d("AdswizzAd Playing URL :: ${adsWizzAd.soundUrl}")
        Timber.d("AdswizzAd Ad Title :: ${adsWizzAd.title}")
        trackPreroll(
            tracker = (application as App).tracker,
            type = if (adsWizzAd.imageAdUrl.isNullOrBlank()) "audio" else "display",
            station = mediaQueueItem.station.name,
            adTitle = adsWizzAd.title ?: "",
            isAuto = mediaQueueRepository.isAutoPlaylistMode
        )
        mediaQueueRepository.prerollCountDownSeconds = adsWizzAd.durationInSeconds
        // The station uri is not played here; it is only kept for after the ad.
        uriToStreamAfterPreroll = uri
        val sourceFactory: ProgressiveMediaSource.Factory = ProgressiveMediaSource.Factory(dataSourceFactory)
        // The ad source is built from its soundUrl; the passed mediaSource is unused on this
        // branch.
        val audioSource = sourceFactory.createMediaSource(MediaItem.fromUri(adsWizzAd.soundUrl))
        player?.setMediaSource(audioSource)
        player?.prepare()
    } else {
        // Error urls are pinged only for a fetched ad without a sound url.
        adsWizzAd?.errorUrls?.forEach { url ->
            Timber.d("AdswizzAd :: errorUrl $url")
            trackGenericUrl(url)
        }
        player?.setMediaSource(mediaSource)
        player?.prepare()
    }

    // A null player makes every player call do nothing; play is skipped when playWhenReady is
    // already true.
    if (player?.playWhenReady != true) player?.play()
}

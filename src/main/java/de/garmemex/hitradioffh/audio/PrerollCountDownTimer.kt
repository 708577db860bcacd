/*
 * Counts down a preroll ad one second at a time and fires ad tracking calls when playback passes
 * the 25%, 50% and 75% marks and the end. Each tick decrements the countdown stored in the
 * service's media queue repository and derives the seconds played from the ad's total duration.
 * For each mark it reaches, it launches an IO coroutine on the service scope.
 */
package de.garmemex.hitradioffh.audio

import android.os.CountDownTimer
import de.garmemex.hitradioffh.tracking.trackGenericUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class PrerollCountDownTimer(
    private val service: AudioPlayerService,
    millis: Long,
) : CountDownTimer(millis, 1000) {

    /**
     * Each flag is set when its mark fires, so later ticks skip that mark.
     */
    var wasFirstQuartileTracked = false
    var wasMidpointTracked = false
    var wasThirdQuartileTracked = false
    var wasCompleteTracked = false

    override fun onTick(millisUntilFinished: Long) {

        // The decrement must come before the played-time math. For example, with a total of 30 and
        // a countdown now at 22, played is 8; that passes the first-quartile point of 7
        // (30*25/100, integer division).
        service.mediaQueueRepository.prerollCountDownSeconds--

        val adswizzAd = service.mediaQueueRepository.adsWizzAd
        // With no ad the total is 0, so every mark point is 0.
        val totalDuration = adswizzAd?.durationInSeconds ?: 0

        val playedDuration = totalDuration - service.mediaQueueRepository.prerollCountDownSeconds

        // --- Ad Tracking Logic ---

        // CHECK 25% MARK (First Quartile)
        val firstQuartilePoint = (totalDuration * 25) / 100

        if (!wasFirstQuartileTracked && playedDuration >= firstQuartilePoint) {
            Timber.i("onPlayerStateChanged :: AdswizzAd - firstQuartile at $playedDuration")
            wasFirstQuartileTracked = true
            service.serviceScope.launch(Dispatchers.IO) { trackFirstQuartile(service) }
        }

        // CHECK 50% MARK (Midway)
        val midwayPoint = (totalDuration * 50) / 100

        if (!wasMidpointTracked && playedDuration >= midwayPoint) {
            Timber.i("onPlayerStateChanged :: AdswizzAd - midpoint at $playedDuration")
            wasMidpointTracked = true
            service.serviceScope.launch(Dispatchers.IO) { trackMidpoint(service) }
        }

        // CHECK 75% MARK (Third Quartile)
        val thirdQuartilePoint = (totalDuration * 75) / 100

        if (!wasThirdQuartileTracked && playedDuration >= thirdQuartilePoint) {
            Timber.i("onPlayerStateChanged :: AdswizzAd -  thirdQuartile at $playedDuration")
            wasThirdQuartileTracked = true
            service.serviceScope.launch(Dispatchers.IO) { trackThirdQuartile(service) }
        }

        // CHECK END with a delta of 100ms
        if (!wasCompleteTracked && playedDuration >= totalDuration - 0.1) {
            Timber.i("onPlayerStateChanged :: AdswizzAd -  complete at $playedDuration")
            wasCompleteTracked = true
            service.serviceScope.launch(Dispatchers.IO) {
                // Re-reads the ad inside the coroutine and skips tracking if it has been cleared
                // by then.
                val adswizzAd = service.mediaQueueRepository.adsWizzAd ?: return@launch

                adswizzAd.trackingCompleteUrls?.forEach { completeUrl ->
                    Timber.d("trackingComplete: $completeUrl")
                    trackGenericUrl(completeUrl)
                }
            }
        }
    }

    /**
     * Completion is tracked only from onTick, not here.
     */
    override fun onFinish() {
    }
}

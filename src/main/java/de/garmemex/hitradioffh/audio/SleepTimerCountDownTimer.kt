/*
 * Runs a sleep timer that publishes the remaining whole seconds, then pauses and stops playback,
 * resets the timer value and updates the queue and notification.
 */
package de.garmemex.hitradioffh.audio

import android.os.CountDownTimer

internal class SleepTimerCountDownTimer(
    millisInFuture: Long,
    private val service: AudioPlayerService,
) : CountDownTimer(millisInFuture, 999) {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division floors the value, so 2500 ms remaining shows as 2 seconds.
        service.mediaQueueRepository.setSleepTimerSeconds((millisUntilFinished / 1000).toInt())
    }

    override fun onFinish() {
        service.player?.playWhenReady = false
        service.mediaSession
            ?.controller
            ?.transportControls
            ?.stop()
        // Resets the timer value to -1 before the queue is republished.
        service.mediaQueueRepository.setSleepTimerSeconds(-1)
        service.publishQueue()
        service.playerNotificationManager?.invalidate()
        service.playerNotificationManager?.stopNotification(false)
    }
}

/*
 * Runnable that leaves podcast and video modes, clears the last podcast uri, republishes the queue
 * and refreshes the notification.
 */
package de.garmemex.hitradioffh.audio

internal class LeaveModesRunnable(
  private val service: AudioPlayerService
) : Runnable {
  override fun run() {
    service.mediaQueueRepository.leavePodcastMode()
    service.mediaQueueRepository.leaveVideoMode()
    service.lastPodcastUri = ""
    service.publishQueue()
    service.playerNotificationManager?.invalidate()
  }
}

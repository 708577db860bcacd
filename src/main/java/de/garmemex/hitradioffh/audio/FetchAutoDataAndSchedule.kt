/*
 * Refreshes the Auto root content and reloads stations when the stations-cache comparison returns
 * false. It then reschedules handler messages 2 and 3, the first after a random interval and the
 * second after 600000 ms.
 */
package de.garmemex.hitradioffh.audio

import timber.log.Timber

internal suspend fun AudioPlayerService.fetchAutoDataAndSchedule() {
  autoRepository.updateAutoRootContent()
  val autoRootTabs =
    autoRepository.getAutoRootTabs()

  if (!compareAutoAndStationsCache(autoRootTabs)) {
    Timber.d("AndroidAuto :: Stations Cache Mismatch, loading stations now...")
    stationRepo.updateStations()
  }

  Timber.d("Android Auto :: Fetching Subviews with randomDelay")
  // Removing before sending keeps at most one pending message of each kind, and a null handler
  // schedules nothing.
  mainHandler?.removeMessages(2)
  mainHandler?.sendEmptyMessageDelayed(
    2,
    randomFetchInterval()
  )
  mainHandler?.removeMessages(3)
  mainHandler?.sendEmptyMessageDelayed(
    3,
    600000L
  )
}

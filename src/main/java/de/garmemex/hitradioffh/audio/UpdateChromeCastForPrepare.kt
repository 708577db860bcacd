package de.garmemex.hitradioffh.audio

internal suspend fun AudioPlayerService.updateChromeCastForPrepare() {
  val chId = mediaQueueRepository.getCurrentMediaItem(true)
  // A blank id keeps the previous lastPodcastUri.
  if (chId.first.isNotBlank()) { // update LastPodcastUri
    lastPodcastUri = chId.first
  }
  chromeCastManager.updateChromeCastMedia(chId.second)
}

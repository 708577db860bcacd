package de.garmemex.hitradioffh.audio

internal suspend fun AudioPlayerService.updateChromeCastForPrepare() {
  val mediaItem = mediaQueueRepository.getCurrentMediaItem(true)
  // A blank uri keeps the previous lastPodcastUri.
  if (mediaItem.first.isNotBlank()) { // update LastPodcastUri
    lastPodcastUri = mediaItem.first
  }
  chromeCastManager.updateChromeCastMedia(mediaItem.second)
}

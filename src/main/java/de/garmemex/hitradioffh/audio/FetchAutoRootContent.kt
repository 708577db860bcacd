/*
 * Logs, then asks the Auto repository to refresh its root content.
 */
package de.garmemex.hitradioffh.audio

import timber.log.Timber

internal suspend fun AudioPlayerService.fetchAutoRootContent() {
  Timber.d("AndroidAuto :: Fetching Root Menu now...")
  autoRepository.updateAutoRootContent()
}

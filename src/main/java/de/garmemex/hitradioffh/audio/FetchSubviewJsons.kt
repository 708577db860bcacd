/*
 * Hands the subview JSON refresh to the Auto repository and does nothing else.
 */
package de.garmemex.hitradioffh.audio

internal suspend fun AudioPlayerService.fetchSubviewJsons() {
  autoRepository.updateSubviewJsons()
}

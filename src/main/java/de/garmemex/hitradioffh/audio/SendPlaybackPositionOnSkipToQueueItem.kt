/*
 * Sends the auto item's key, the old playback position and player.duration to the repository,
 * exactly like the skip-to-next and skip-to-previous variants.
 */
package de.garmemex.hitradioffh.audio

import com.google.android.exoplayer2.Player

import de.garmemex.hitradioffh.auto.AutoContentItem

suspend fun AudioPlayerService.sendPlaybackPositionOnSkipToQueueItem(currentAutoItem: AutoContentItem, oldPlaybackPos: Int, player: Player) {
    mediaQueueRepository.sendAutoPlaybackPositionToFFH(currentAutoItem.key, oldPlaybackPos, player.duration)
}

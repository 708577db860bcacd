/*
 * Hands the auto item's key, the old playback position and the player's current duration to
 * sendAutoPlaybackPositionToFFH, with the same body as the skip-to-next variant.
 */
package de.garmemex.hitradioffh.audio

import com.google.android.exoplayer2.Player

import de.garmemex.hitradioffh.auto.AutoContentItem

suspend fun AudioPlayerService.sendPlaybackPositionOnSkipToPrevious(currentAutoItem: AutoContentItem, oldPlaybackPos: Int, player: Player) {
    mediaQueueRepository.sendAutoPlaybackPositionToFFH(currentAutoItem.key, oldPlaybackPos, player.duration)
}

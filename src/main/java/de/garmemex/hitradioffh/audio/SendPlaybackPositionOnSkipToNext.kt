/*
 * Passes the auto item's key, the old playback position and the player's duration at call time to
 * mediaQueueRepository.sendAutoPlaybackPositionToFFH.
 */
package de.garmemex.hitradioffh.audio

import com.google.android.exoplayer2.Player

import de.garmemex.hitradioffh.auto.AutoContentItem

suspend fun AudioPlayerService.sendPlaybackPositionOnSkipToNext(currentAutoItem: AutoContentItem, oldPlaybackPos: Int, player: Player) {
    mediaQueueRepository.sendAutoPlaybackPositionToFFH(currentAutoItem.key, oldPlaybackPos, player.duration)
}

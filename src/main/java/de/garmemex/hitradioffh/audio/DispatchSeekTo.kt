/*
 * Wraps a cast seek in a single-use object that seekChromeCast builds to forward the position in
 * milliseconds.
 */
package de.garmemex.hitradioffh.audio

private class DispatchSeekTo(
    private val service: AudioPlayerService,
    private val positionMs: Long
) {
    suspend fun run() {
        service.chromeCastManager.seekToCast(positionMs)
    }
}

internal suspend fun seekChromeCast(service: AudioPlayerService, positionMs: Long) = DispatchSeekTo(service, positionMs).run()

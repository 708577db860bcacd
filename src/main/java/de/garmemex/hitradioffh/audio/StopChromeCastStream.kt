/*
 * Stops the cast stream by forwarding to the service's cast manager through a single-use wrapper.
 */
package de.garmemex.hitradioffh.audio

private class StopChromeCastStream(
    private val service: AudioPlayerService
) {
    suspend fun run() {
        service.chromeCastManager.stopChromeCastStream()
    }
}

internal suspend fun stopChromeCast(service: AudioPlayerService) = StopChromeCastStream(service).run()

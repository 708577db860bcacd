/*
 * Resumes the cast stream by delegating to the service's cast manager through a throwaway wrapper
 * object.
 */
package de.garmemex.hitradioffh.audio

private class ResumeChromeCastStream(
    private val service: AudioPlayerService
) {
    suspend fun run() {
        service.chromeCastManager.resumeChromeCastStream()
    }
}

internal suspend fun resumeChromeCast(service: AudioPlayerService) = ResumeChromeCastStream(service).run()

package de.garmemex.hitradioffh.audio

import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import de.garmemex.hitradioffh.backend.BackendServer
import de.garmemex.hitradioffh.misc.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExperimentTest {
    @Test
    fun play() {
        val server = BackendServer().start()
        Backend.baseUrl = server.baseUrl
        val controller = Robolectric.buildService(AudioPlayerService::class.java).create()
        val service = controller.get()
        val media = MediaControllerCompat(service, service.sessionToken!!)
        media.transportControls.playFromMediaId("radio", null)
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
            val p = service.player!!
            println("t=$i state=${p.playbackState} pwr=${p.playWhenReady} playing=${p.isPlaying} pos=${p.currentPosition} item=${p.currentMediaItem?.playbackProperties?.uri} err=${p.playerError?.message} ps=${media.playbackState?.state} meta=${media.metadata?.description?.title}/${media.metadata?.description?.subtitle}")
        }
        println(server.calls.map { it.path })
        controller.destroy()
        server.stop()
    }
}

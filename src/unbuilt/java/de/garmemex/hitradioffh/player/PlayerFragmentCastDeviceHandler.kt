/*
 * Sends the fragment's prepared video to the connected cast device, or refuses an audio-only one.
 * A device with video output first stops local playback, if any, through the activity's media
 * controller and then receives videoCastJson; without that JSON nothing happens. A device lacking
 * video output gets an error dialog and its session ended, but only while the cast state is
 * connected.
 */
package de.garmemex.hitradioffh.player

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.gms.cast.CastDevice
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.chromecast.isConnected

class PlayerFragmentCastDeviceHandler(private val fragment: PlayerFragment) {
    suspend fun handleCastDevice() {
        (fragment.playerFragmentViewModel.getCastDevice())?.let { castDevice ->
            if (castDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)) {
                fragment.videoCastJson?.let { videoJson ->
                    if(fragment.isPlaying()) fragment.lifecycleActivity?.mediaController?.transportControls?.stop()
                    fragment.playerFragmentViewModel.playChromeCastVideo(videoJson)
                }
            } else if (isConnected(fragment.playerFragmentViewModel.chromeCastState.value)) { //audio only device
                AlertDialog.Builder(
                    ContextThemeWrapper(
                        fragment.requireContext(),
                        R.style.DialogTheme
                    )
                )
                    .setTitle(fragment.getString(R.string.video_play_error_title))
                    .setMessage(fragment.getString(R.string.video_play_error_message))
                    .setPositiveButton(fragment.getString(R.string.button_okay)) { dialog, _ ->
                        dialog.dismiss()

                    }.show()

                // The dialog does not block, so the session ends right after it appears, not when
                // the user dismisses it.
                fragment.playerFragmentViewModel.endCastSession()
            }
        }
    }
}

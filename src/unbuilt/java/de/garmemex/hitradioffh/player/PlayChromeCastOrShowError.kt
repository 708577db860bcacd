/*
 * Starts cast video playback when the current cast device can output video; otherwise, if the cast
 * state counts as connected, shows an error dialog with a button that only dismisses it.
 */
package de.garmemex.hitradioffh.player

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper

import com.google.android.gms.cast.CastDevice

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.chromecast.isConnected

import org.json.JSONObject

suspend fun PlayerFragment.playChromeCastOrShowError(data: JSONObject) {
    val castDevice = playerFragmentViewModel.getCastDevice()
    if (castDevice != null) {
        if (castDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)) {
            playerFragmentViewModel.playChromeCastVideo(data)
        } else {
            // A device without video output whose state is not connected gets no dialog; with no
            // device nothing happens.
            if (isConnected(playerFragmentViewModel.chromeCastState.value)) {
                // The dialog is themed by wrapping the context with DialogTheme.
                val dialogTheme = ContextThemeWrapper(requireContext(), R.style.DialogTheme)
                val builder: AlertDialog.Builder = AlertDialog.Builder(dialogTheme)
                    .setTitle(getString(R.string.video_play_error_title))
                    .setMessage(getString(R.string.video_play_error_message))
                    .setPositiveButton(getString(R.string.button_okay)) { dialog, _ ->
                        dialog.dismiss()
                    }

                val dialog: AlertDialog = builder.create()
                dialog.show()
            }
        }
    }
}

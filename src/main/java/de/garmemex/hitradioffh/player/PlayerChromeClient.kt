/*
 * Chrome client for the player's WebView that handles fullscreen video and geolocation prompts for
 * PlayerFragment. onShowCustomView wraps the page's view in a black, touch-swallowing holder on
 * the window's decor view and sets the fullscreen flag; onHideCustomView reverses both and
 * notifies the WebView through the stored callback. customView, fullscreenContainer and
 * customViewCallback are set and cleared together. Geolocation is allowed at once when fine
 * location is granted, otherwise the answer waits on a runtime request with code 205.
 */
package de.garmemex.hitradioffh.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

class PlayerChromeClient(private val fragment: PlayerFragment) : WebChromeClient() {

    private var customView: View? = null
    private var fullscreenContainer: FrameLayout? = null
    /**
     * Shared match-parent params so the video fills the holder and the holder fills the decor
     * view.
     */
    private val COVER_SCREEN_PARAMS = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Sets or clears FLAG_FULLSCREEN and assigns the attributes back so the window applies the
     * change; clearing also resets the custom view's system UI flags, so it has to run while
     * customView is still set.
     */
    private fun setFullscreen(enabled: Boolean) {
        val window = fragment.requireActivity().window
        val winParams: WindowManager.LayoutParams = window.attributes
        val bits = WindowManager.LayoutParams.FLAG_FULLSCREEN
        if (enabled) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
            customView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        window.attributes = winParams
    }

    /**
     * Without fine location permission the fragment keeps a GeolocationPermissionPrompt and
     * requests the permission; the page gets no answer until the fragment invokes that prompt.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        if(ContextCompat.checkSelfPermission(fragment.requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            fragment.geolocationPermissionCallback = GeolocationPermissionPrompt(callback, origin)
            fragment.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 205)
        } else {
            callback?.invoke(origin, true, false)
        }
    }

    /**
     * A new ARGB_8888 bitmap starts fully transparent, so the poster shown before playback is a
     * blank 10x10 image.
     */
    override fun getDefaultVideoPoster(): Bitmap {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        val decor = fragment.requireActivity().window.decorView as ViewGroup
        // A second show request first detaches the previous holder and tells its callback the view
        // is hidden, so only one holder is attached at a time.
        if (fullscreenContainer != null) {
            decor.removeView(fullscreenContainer)
            fullscreenContainer = null
            customView = null
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }

        fullscreenContainer = FullscreenHolder(fragment.requireActivity())
        fullscreenContainer!!.setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), android.R.color.black))
        fullscreenContainer!!.addView(view, COVER_SCREEN_PARAMS)
        decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS)
        customView = view

        setFullscreen(true)
        customViewCallback = callback
    }

    /**
     * The requested orientation is ignored.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        // When no custom view is shown, this returns early, so a repeated hide does nothing.
        if (customView == null) {
            return
        }

        setFullscreen(false)
        val decor = fragment.requireActivity().window.decorView as ViewGroup
        decor.removeView(fullscreenContainer)
        fullscreenContainer = null
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
    }

    /**
     * Returns true for every touch, so events never reach the views underneath while fullscreen.
     */
    inner class FullscreenHolder : FrameLayout {
        constructor(ctx: Context) : super(ctx)

        constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs)

        constructor(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr)

        override fun onTouchEvent(evt: MotionEvent?): Boolean {
            return true
        }
    }
}

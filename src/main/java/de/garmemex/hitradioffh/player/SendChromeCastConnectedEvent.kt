/*
 * Sends the connected cast device's JSON, escaped, to the page's JavaScript event receiver as a
 * chromeCastStatus event via a javascript: URL; nothing happens without a device.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.json

import de.infonline.lib.IOLWebView

import de.garmemex.hitradioffh.R

import timber.log.Timber

suspend fun PlayerFragment.sendChromeCastConnectedEvent() {
    val castDevice = playerFragmentViewModel.getCastDevice()
    if(castDevice != null) {
        // Backslashes are doubled before quotes get escaped, so the added escapes stay single.
        val jsEventHandlerCallback = "javascript:webapps.android.eventReceiver('chromeCastStatus', '" +
                escapeForJsString(json(CastDeviceConnectedJson(castDevice)).toJsonString()) + "')"
        Timber.d("onChromeCastConnectedEvent :: jsEventHandlerCallback -> $jsEventHandlerCallback")
        val iolWebView = view?.findViewById<IOLWebView>(R.id.webView)
        // The posted runnable re-finds the web view, skipping the load if it is gone.
        iolWebView?.post {
            view?.findViewById<IOLWebView>(R.id.webView)?.loadUrl(jsEventHandlerCallback)
        }
    }
}

// escape the JSON so it stays intact inside the single-quoted JavaScript string
fun escapeForJsString(json: String) = json
    .replace("\\", "\\\\")
    .replace("'", "\\'")

/*
 * Holds a WebView geolocation callback and its origin until the permission result is known, then
 * passes the yes or no answer on with retain set to false.
 */
package de.garmemex.hitradioffh.player

import android.webkit.GeolocationPermissions

internal class GeolocationPermissionPrompt(private val callback: GeolocationPermissions.Callback?,
                                           private val origin: String?): Function1<Boolean, Unit> {
    override fun invoke(allow: Boolean) {
        callback?.invoke(origin, allow, false)
    }
}

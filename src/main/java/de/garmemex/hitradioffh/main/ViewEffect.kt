/*
 * Defines the closed set of navigation effects a view can receive, each carrying its own data, so
 * a when over ViewEffect can cover every case without an else branch.
 */
package de.garmemex.hitradioffh.main

sealed class ViewEffect {
    object Init : ViewEffect()
    data class SwitchToAlarms(val menuItemForTracking: String) : ViewEffect()
    object SwitchToAppLaunchUrl : ViewEffect()
    data class SwitchToPlayStation(
        val stationKey: String,
        val isFromOnNewIntent: Boolean
    ) : ViewEffect()

    data class SwitchToPreferencesNotifications(
        val url: String,
        val shouldCollapseFullPlayer: Boolean = false
    ) : ViewEffect()

    data class SwitchToPreferencesPrivacy(val menuItemForTracking: String) : ViewEffect()
    /**
     * Unlike the other variants, this one allows a null tracking label.
     */
    data class SwitchToWebView(
        val url: String,
        val menuItemForTracking: String?,
        val shouldCollapseFullPlayer: Boolean = false
    ) : ViewEffect()

    /**
     * Because shouldCollapseFullPlayer has a default but sits before required parameters, callers
     * who skip it must pass stationKey and isFromOnNewIntent as named arguments.
     */
    data class SwitchToWebViewAndPlayStation(
        val url: String,
        val shouldCollapseFullPlayer: Boolean = false,
        val stationKey: String,
        val isFromOnNewIntent: Boolean
    ) : ViewEffect()
}

package de.garmemex.hitradioffh.auto.custom.actions

/**
 * Declares two no-argument callbacks, one for news and one for traffic playback.
 */
interface CustomActionsListener {
    fun onPlayAutoNewsItem()

    fun onPlayAutoTrafficItem()
}

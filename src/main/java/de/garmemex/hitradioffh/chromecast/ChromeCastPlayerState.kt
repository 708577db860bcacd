package de.garmemex.hitradioffh.chromecast

/** The receiver's "playerState" message. */
data class ChromeCastPlayerState(val state: PlayerState? = null)

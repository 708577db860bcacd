package de.garmemex.hitradioffh.chromecast

/** The receiver's "finished" message; a null reason means no stream has ended. */
data class MessageFromCastFinished(val endedReason: String? = null)

package de.garmemex.hitradioffh.chromecast

/** The receiver's "metadata" message: what it plays now. */
data class MessageFromCastMetaData(val media: CastMedia? = null)

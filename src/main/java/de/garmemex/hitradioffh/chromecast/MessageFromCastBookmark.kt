package de.garmemex.hitradioffh.chromecast

/** The receiver's "bookmark" message: the song to bookmark was asked for on the receiver. */
data class MessageFromCastBookmark(val media: CastMedia? = null)

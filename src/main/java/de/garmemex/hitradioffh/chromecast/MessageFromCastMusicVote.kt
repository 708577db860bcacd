package de.garmemex.hitradioffh.chromecast

/** The receiver's "musicVote" message: a vote for the song in media. */
data class MessageFromCastMusicVote(val media: CastMedia? = null, val vote: String? = null)

package de.garmemex.hitradioffh.chromecast

/** The receiver's "musicVote" message, the type of the notification manager's musicCastObserver. */
class MessageFromCastMusicVote

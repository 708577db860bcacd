package de.garmemex.hitradioffh.chromecast

/** The cast receiver's player states, named as its "playerState" messages name them. */
enum class PlayerState { IDLE, BUFFERING, PLAYING, PAUSED, STOPPED, FINISHED }

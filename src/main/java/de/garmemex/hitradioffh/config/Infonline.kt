/*
 * Holds twelve non-null strings, one per app screen or action, as a single immutable value.
 */
package de.garmemex.hitradioffh.config

/**
 * Being a data class, equality and copy() work on all twelve strings by value.
 */
data class Infonline(
    val onboarding: String,
    val showMenu: String,
    val openPlayer: String,
    val startStream: String,
    val voteSong: String,
    val bookmarkSong: String,
    val startAudio: String,
    val showWebradioSettings: String,
    val showAlert: String,
    val showAlertSettings: String,
    val showPush: String,
    val showPrivacy: String
)

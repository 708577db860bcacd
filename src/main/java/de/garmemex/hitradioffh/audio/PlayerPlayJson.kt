/*
 * Builds the Klaxon JSON request for the playerPlay function, with the cookie, access token, the
 * manager's listener id and the current station key, which is null when there is no station.
 */
package de.garmemex.hitradioffh.audio

import com.beust.klaxon.json

import de.garmemex.hitradioffh.audio.repository.StationEntity

fun playerPlayJson(
    rtffhCookie: String,
    accessToken: String,
    manager: CustomPlayerNotificationManager,
    currentStation: StationEntity?
) = json {
    obj(
        "function" to "playerPlay",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "listener_id" to manager.getListenerId(),
        // The key of the current webradio (station)
        "data" to obj(
            "webradio" to currentStation?.key
        )
    )
}

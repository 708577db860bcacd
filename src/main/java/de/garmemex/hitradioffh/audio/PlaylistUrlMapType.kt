package de.garmemex.hitradioffh.audio

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for the playlist URL map parsed when updating the station entities.
 */
class PlaylistUrlMapType : TypeToken<Map<String, String>>()

/*
 * Captures Map<String, String> at runtime so Gson can use the generic type.
 */
package de.garmemex.hitradioffh.audio

import com.google.gson.reflect.TypeToken

class CacheMapTypeToken : TypeToken<Map<String, String>>()

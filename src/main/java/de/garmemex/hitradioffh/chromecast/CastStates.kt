@file:JvmName("CastStates")

package de.garmemex.hitradioffh.chromecast

// A cast state (CastLink's values) is connected only when CONNECTED; null is not connected.
// The three forms the callers use each get their own JVM name.

@JvmName("isConnectedState")
fun Int?.isConnected(): Boolean = this == CastLink.CONNECTED

val Int?.isConnected: Boolean
    @JvmName("isConnectedValue") get() = this == CastLink.CONNECTED

fun isConnected(castState: Int?): Boolean = castState == CastLink.CONNECTED

fun Int?.isNotConnected(): Boolean = this != CastLink.CONNECTED

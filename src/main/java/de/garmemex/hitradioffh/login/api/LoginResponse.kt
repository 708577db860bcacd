/*
 * Parsed login state; a missing loggedIn field reads as logged out.
 */
package de.garmemex.hitradioffh.login.api

data class LoginResponse(
    val loggedIn: Boolean = false,
    val name: String? = null,
    val rtffhcookie: String? = null,
    val accessToken: String? = null
)

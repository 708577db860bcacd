/*
 * Main screen state: menu items and login state, either possibly null.
 */
package de.garmemex.hitradioffh.main

import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.menu.api.MenuItem

data class ViewState(
    val menuItems: List<MenuItem>?,
    val loginResponse: LoginResponse?
)

/*
 * Loads the menu JSON once and keeps it in memory. The item LiveData and the key lookups share
 * that cached response.
 */
package de.garmemex.hitradioffh.menu.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.beust.klaxon.Klaxon
import de.garmemex.hitradioffh.menu.api.MenuItem
import de.garmemex.hitradioffh.menu.api.MenuResponse
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The menu from the backend: its shown items, and the URLs of the menu keys (login, signup, ...).
 */
class MenuRepository {
    private var menu: MenuResponse? = null

    /**
     * A failed fetch stores null, so the next call tries again; once one succeeds, later calls
     * never hit the network.
     */
    private suspend fun fetch(): MenuResponse? = menu ?: withContext(Dispatchers.IO) {
        try {
            Klaxon().parse<MenuResponse>(httpRequest(Backend.url("/menu.json")))
        } catch (e: Exception) {
            Timber.e(e, "menu fetch failed")
            null
        }
    }.also { menu = it }

    /**
     * Emits nothing when the fetch fails.
     */
    fun get(): LiveData<List<MenuItem>> = liveData {
        fetch()?.let { emit(it.items) }
    }

    suspend fun getUrlForMenuKey(key: String): String? = fetch()?.links?.firstOrNull { it.key == key }?.url
}

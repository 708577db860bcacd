/*
 * Keeps Android Auto content as raw JSON strings in a map keyed by "root" and by tab key. The map
 * is mirrored as one Gson-serialized object in the "auto_cache" preferences, so it survives
 * restarts. A fetch overwrites an entry only when it succeeds, so a failed fetch keeps the old
 * JSON. Readers parse the cached JSON on every call. The root must be cached before subviews,
 * because updateSubviewJsons walks the tabs of the cached root.
 */
package de.garmemex.hitradioffh.auto

import android.content.Context
import androidx.core.content.edit
import com.beust.klaxon.Klaxon
import com.google.gson.Gson
import de.garmemex.hitradioffh.audio.CacheMapTypeToken
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Android Auto content: the root tabs and each subview, fetched from the backend and cached as
 * JSON (key "root" and the tab keys) in the preferences.
 */
class AutoRepository(context: Context) {
    private val prefs = context.getSharedPreferences("auto_cache", Context.MODE_PRIVATE)
    private val cache: MutableMap<String, String> =
        Gson().fromJson<Map<String, String>>(prefs.getString("cache", null), CacheMapTypeToken().type)?.toMutableMap()
            ?: mutableMapOf()

    /**
     * Leaves the root entry out of the count. Example: a cache holding the root and two tabs gives
     * 2.
     */
    val subviewsCachedSize get() = cache.size - (if (cache.containsKey(ROOT)) 1 else 0)

    suspend fun updateAutoRootContent() {
        fetch(ROOT, Backend.url("/auto/root.json"))
    }

    fun getAutoRootTabs(): List<AutoRootTab> =
        cache[ROOT]?.let { Klaxon().parse<AutoRoot>(it)?.tabs } ?: emptyList()

    suspend fun updateSubviewJsons() {
        getAutoRootTabs().forEach { tab -> tab.url?.let { fetch(tab.key, it) } }
    }

    fun getSubviewItems(tabKey: String): List<AutoContentItem> =
        cache[tabKey]?.let { Klaxon().parse<AutoSubview>(it)?.items } ?: emptyList()

    suspend fun getNewsItems() = itemsOfType("news")

    suspend fun getTrafficItems() = itemsOfType("traffic")

    private suspend fun itemsOfType(type: String): List<AutoContentItem> {
        // Fetches only when no subview is cached at all; with one or more cached, items come from
        // the cache even if stale.
        if (subviewsCachedSize == 0) {
            if (getAutoRootTabs().isEmpty()) updateAutoRootContent()
            updateSubviewJsons()
        }
        // Items follow root tab order; a tab without a cached subview adds nothing.
        return getAutoRootTabs().flatMap { getSubviewItems(it.key) }.filter { it.type == type }
    }

    private suspend fun fetch(key: String, url: String) {
        val json = withContext(Dispatchers.IO) {
            try {
                httpRequest(url)
            } catch (e: Exception) {
                Timber.e(e, "AndroidAuto :: fetch failed: $url")
                null
            }
        } ?: return
        cache[key] = json
        // The whole map is written back on each fetch, so the preferences always hold every entry
        // as one JSON object.
        prefs.edit { putString("cache", Gson().toJson(cache)) }
    }

    private companion object {
        const val ROOT = "root"
    }
}

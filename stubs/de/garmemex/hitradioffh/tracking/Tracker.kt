package de.garmemex.hitradioffh.tracking

import timber.log.Timber

/**
 * Stand-in for the analytics SDK's tracker behind App.tracker (the SDK can't be had here): it only
 * records each event in memory, so a test or the start can read them.
 */
class Tracker {
    val events: MutableList<List<String>> = java.util.concurrent.CopyOnWriteArrayList()

    fun trackEvent(category: String, action: String, name: String, source: String = "") {
        Timber.d("Tracker :: $category / $action / $name / $source")
        events.add(listOf(category, action, name, source))
    }
}

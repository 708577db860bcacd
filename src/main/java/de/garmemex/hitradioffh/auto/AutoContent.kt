package de.garmemex.hitradioffh.auto

/**
 * A tab of the Android Auto root: "stations" (stationKeys) or "subview" (items fetched from url).
 */
data class AutoRootTab(
    val key: String,
    val label: String,
    val type: String = "subview",
    val url: String? = null,
    val stationKeys: List<String> = emptyList()
)

/**
 * A playable Android Auto entry; type is "station" (key = station key), "podcast", "news" or
 * "traffic".
 */
data class AutoContentItem(
    val key: String,
    val label: String,
    val sublabel: String = "",
    val image: String? = null,
    val sound: String? = null,
    val type: String = "podcast"
) {
    val isPodcastEpisode get() = type == "podcast"
    val isNewsOrTrafficItem get() = type == "news" || type == "traffic"
}

data class AutoRoot(val tabs: List<AutoRootTab> = emptyList())

data class AutoSubview(val items: List<AutoContentItem> = emptyList())

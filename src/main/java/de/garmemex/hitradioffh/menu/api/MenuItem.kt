/*
 * Menu JSON shapes: shown items, key-to-URL links, and the response holding both lists.
 */
package de.garmemex.hitradioffh.menu.api

data class MenuItem(
    val label: String,
    val url: String? = null,
    val screen: String? = null
)

data class MenuLink(val key: String, val url: String)

data class MenuResponse(val items: List<MenuItem> = emptyList(), val links: List<MenuLink> = emptyList())

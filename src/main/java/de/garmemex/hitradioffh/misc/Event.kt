package de.garmemex.hitradioffh.misc

/**
 * LiveData value that is handled once: getContentIfNotHandled answers it the first time only.
 */
open class Event<out T>(private val content: T) {
    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else {
        hasBeenHandled = true
        content
    }

    fun peekContent(): T = content
}

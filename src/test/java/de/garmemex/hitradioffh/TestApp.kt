package de.garmemex.hitradioffh

import org.koin.core.context.stopKoin
import timber.log.Timber

/** The app as Robolectric runs it: one process for all tests, so the App of the test before goes first. */
class TestApp : App() {
    override fun onCreate() {
        stopKoin()
        Timber.uprootAll()
        super.onCreate()
    }
}

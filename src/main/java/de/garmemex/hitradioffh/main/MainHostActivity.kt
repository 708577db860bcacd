/*
 * Hosts the player fragment and the side menu, connects to AudioPlayerService through a
 * MediaBrowser, and routes launch intents (app links, push taps) to the view model. The view model
 * answers in two ways: viewState redraws the menu and login text, and view effects load URLs into
 * the player fragment or start stations. A station requested before the media controller exists is
 * held in pendingStationKey and played once the browser connects.
 */
package de.garmemex.hitradioffh.main

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.AudioPlayerService
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.player.PlayerFragment
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class MainHostActivity : AppCompatActivity() {

    val mainHostViewModel: MainHostViewModel by viewModel()
    private lateinit var mediaBrowser: MediaBrowserCompat
    /**
     * Only the last request is kept: two requests before connecting play just the second.
     */
    private var pendingStationKey: String? = null
    /**
     * Set by render, so profile and score taps see the login state of the latest render.
     */
    private var isLoggedIn = false

    /**
     * Looked up on each access rather than stored, so it follows whatever fragment the container
     * holds now; null if that is not a PlayerFragment.
     */
    private val playerFragment get() = supportFragmentManager.findFragmentById(R.id.playerContainer) as? PlayerFragment

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The session token exists only after connecting, so the controller is built here.
            val controller = MediaControllerCompat(this@MainHostActivity, mediaBrowser.sessionToken)
            MediaControllerCompat.setMediaController(this@MainHostActivity, controller)
            playerFragment?.onMediaControllerConnected(controller)
            // A waiting station plays now and is then cleared, so it plays once.
            pendingStationKey?.let { playStation(it) }
            pendingStationKey = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_host)
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment. commitNow makes the fragment findable before handleIntent runs below.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.playerContainer, PlayerFragment()).commitNow()
        }
        mediaBrowser = MediaBrowserCompat(this, ComponentName(this, AudioPlayerService::class.java), connectionCallback, null)
        mediaBrowser.connect()

        mainHostViewModel.viewState().observe(this) { render(it) }
        mainHostViewModel.viewEffect.observe(this) { event -> event.getContentIfNotHandled()?.let { handleViewEffect(it) } }
        findViewById<TextView>(R.id.loginButton).setOnClickListener { mainHostViewModel.onLoginTapped() }
        findViewById<TextView>(R.id.registerButton).setOnClickListener { mainHostViewModel.onRegisterTapped() }
        findViewById<TextView>(R.id.profileButton).setOnClickListener { mainHostViewModel.onProfileTapped(isLoggedIn) }
        findViewById<TextView>(R.id.scoreButton).setOnClickListener { mainHostViewModel.onScoreTapped(isLoggedIn) }
        findViewById<TextView>(R.id.loginSettingsButton).setOnClickListener { mainHostViewModel.onLoginSettingsTapped() }
        findViewById<TextView>(R.id.pushSettingsButton).setOnClickListener { mainHostViewModel.onWebPushSettings() }
        // false marks a first launch, which may fall back to the launch URL.
        handleIntent(intent, false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent.
        setIntent(intent)
        handleIntent(intent, true)
    }

    override fun onDestroy() {
        // Clears the controller set in onConnected before disconnecting the browser.
        MediaControllerCompat.getMediaController(this)?.let { MediaControllerCompat.setMediaController(this, null) }
        mediaBrowser.disconnect()
        super.onDestroy()
    }

    /** App links go through the rewriter; a push tap opens its smartlink, plays its station or opens push settings. */
    private fun handleIntent(intent: Intent, isFromOnNewIntent: Boolean) {
        val data = intent.data
        val pushUrl = intent.getStringExtra(EXTRA_URL)
        val pushStationKey = intent.getStringExtra(EXTRA_STATION_KEY)
        Timber.d("handleIntent: data $data push url $pushUrl station $pushStationKey channel ${intent.getStringExtra(EXTRA_CHANNEL)} title ${intent.getStringExtra(EXTRA_TITLE)}")
        // Branch order sets priority: a VIEW intent with data wins over any push extras, and the
        // push-settings extra wins over a push URL or station key.
        when {
            intent.action == Intent.ACTION_VIEW && data != null -> mainHostViewModel.onAppLinkReceived(data.toString(), isFromOnNewIntent)
            intent.getStringExtra(EXTRA_OPEN_NOTIFICATION_WEB_URL) == "open_pref_url" -> mainHostViewModel.onWebPushSettings()
            pushUrl != null || pushStationKey != null -> {
                // A push with a blank URL loads the launch URL only on first launch. The station
                // key is passed on either way; when only a URL came, that key is null.
                if (!pushUrl.isNullOrBlank()) mainHostViewModel.onAppLinkReceived(pushUrl, isFromOnNewIntent)
                else if (!isFromOnNewIntent) handleViewEffect(ViewEffect.SwitchToAppLaunchUrl)
                mainHostViewModel.onPlayStationFromNotification(pushStationKey)
            }
            // A plain first launch loads the launch URL; a new intent that matches nothing leaves
            // the current page.
            !isFromOnNewIntent -> handleViewEffect(ViewEffect.SwitchToAppLaunchUrl)
        }
    }

    private fun render(viewState: ViewState) {
        // Before the menu arrives, an empty list is shown.
        val menuItems = viewState.menuItems ?: emptyList()
        findViewById<ListView>(R.id.menuList).apply {
            adapter = ArrayAdapter(this@MainHostActivity, android.R.layout.simple_list_item_1, menuItems.map { it.label })
            // The listener captures this render's list, so positions match the adapter built from
            // it.
            setOnItemClickListener { _, _, position, _ -> mainHostViewModel.onMenuItemTapped(menuItems[position]) }
        }
        val loginResponse = viewState.loginResponse
        // A null response counts as logged out.
        isLoggedIn = loginResponse?.loggedIn == true
        findViewById<TextView>(R.id.loginStateText).text =
            if (isLoggedIn) getString(R.string.login_state_logged_in, loginResponse?.name) else getString(R.string.login_state_logged_out)
    }

    private fun handleViewEffect(viewEffect: ViewEffect) {
        Timber.d("handleViewEffect: $viewEffect")
        val tracker = (application as App).tracker
        when (viewEffect) {
            is ViewEffect.Init -> Unit
            is ViewEffect.SwitchToAlarms -> tracker.trackEvent("screen", "show", viewEffect.menuItemForTracking)
            is ViewEffect.SwitchToPreferencesPrivacy -> tracker.trackEvent("screen", "show", viewEffect.menuItemForTracking)
            is ViewEffect.SwitchToAppLaunchUrl -> playerFragment?.loadUrl(Backend.url("/"), false)
            is ViewEffect.SwitchToPlayStation -> playStation(viewEffect.stationKey)
            is ViewEffect.SwitchToPreferencesNotifications ->
                if (viewEffect.url.isNotEmpty()) playerFragment?.loadUrl(viewEffect.url, viewEffect.shouldCollapseFullPlayer)
            is ViewEffect.SwitchToWebView -> {
                // Tracked only when the effect names a menu item.
                viewEffect.menuItemForTracking?.let { tracker.trackEvent("screen", "show", it) }
                playerFragment?.loadUrl(viewEffect.url, viewEffect.shouldCollapseFullPlayer)
            }
            is ViewEffect.SwitchToWebViewAndPlayStation -> {
                // The URL loads first; if the controller is not connected yet, the station waits
                // for it.
                playerFragment?.loadUrl(viewEffect.url, viewEffect.shouldCollapseFullPlayer)
                playStation(viewEffect.stationKey)
            }
        }
    }

    /** Plays the station through the audio service, once the media browser is connected. */
    fun playStation(stationKey: String) {
        // Null until onConnected sets it, and again after onDestroy clears it.
        val controller = MediaControllerCompat.getMediaController(this)
        if (controller == null) pendingStationKey = stationKey
        else controller.transportControls.playFromMediaId(stationKey, null)
    }

    companion object {
        /**
         * Intent extra keys read by handleIntent; senders must use the same strings.
         */
        const val EXTRA_URL = "de.boostix.app.android.radio.planetradio.url"
        const val EXTRA_STATION_KEY = "de.boostix.app.android.radio.planetradio.stationKey_payload"
        const val EXTRA_CHANNEL = "de.boostix.app.android.radio.planetradio.channel_payload"
        const val EXTRA_TITLE = "de.boostix.app.android.radio.planetradio.title_payload"
        const val EXTRA_OPEN_NOTIFICATION_WEB_URL = "de.boostix.app.android.radio.planetradio.open_notification_web_url"
    }
}

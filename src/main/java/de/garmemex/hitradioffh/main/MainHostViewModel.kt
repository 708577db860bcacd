/*
 * Turns taps on the menu, app links, notifications and player events into one-shot navigation
 * requests on viewEffect, and exposes a view state built from menu items and the login response.
 * Handlers for menu keys look up a URL through the menu repository in a viewModelScope coroutine,
 * then post a WebView effect. App links are first resolved through deeplinkingRewriterApi into a
 * web URL, a station key, both or neither. Queue and playback calls go straight to
 * mediaQueueRepository, and cast calls go to chromeCastManager only after checking its current
 * state. All effects pass through the single _viewEffect field, and viewModelScope runs on the
 * main thread, so the plain value setter can be used from its coroutines.
 */
package de.garmemex.hitradioffh.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.garmemex.hitradioffh.audio.repository.AutoModeLabel
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.audio.repository.StationsUpdate
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.api.MenuItem
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.misc.Event
import de.garmemex.hitradioffh.player.PlayerFragment

import kotlinx.coroutines.launch

import timber.log.Timber

class MainHostViewModel(
    private val menuRepository: MenuRepository,
    private val loginRepository: LoginRepository,
    private val deeplinkingRewriterApi: DeeplinkingRewriterApi,
    private val mediaQueueRepository: MediaQueueRepository,
    private val chromeCastManager: ChromeCastManager
) : ViewModel() {

    /**
     * Each request is wrapped in a new Event. setValue delivers to active observers at once, and
     * an inactive observer later sees only the latest value.
     */
    private val _viewEffect = MutableLiveData<Event<ViewEffect>>()
    val viewEffect: LiveData<Event<ViewEffect>> = _viewEffect

    /**
     * These getters ask the repository again on every read rather than storing the result in this
     * view model.
     */
    val podcastPastMilliseconds: LiveData<Int>
        get() = mediaQueueRepository.getPodcastPastMillisecondsAsLiveData()
    val videoPastMilliseconds: LiveData<Int>
        get() = mediaQueueRepository.getVideoPastMillisecondsAsLiveData()
    val sleepTimerSeconds: LiveData<Int>
        get() = mediaQueueRepository.getSleepTimerSecondsAsLiveData()
    val stationsUpdate: LiveData<StationsUpdate>
        get() = mediaQueueRepository.getStationsUpdate()


    /**
     * Each call builds a new MediatorLiveData and posts ViewEffect.Init as a side effect, so call
     * it once for each observer setup. The launched coroutine only logs the result of the
     * suspending login lookup.
     */
    fun viewState(): LiveData<ViewState> {
        viewModelScope.launch {
            Timber.d("viewState/LoginResponse: ${loginRepository.get()}")
        }

        val menuItemsLiveData = menuRepository.get()
        val loginResponseLiveData = loginRepository.getLiveData()

        // Both sources rebuild the whole state from the current values of both LiveData objects,
        // so the lambda arguments go unused. If menu items emit before any login response exists,
        // the result is ViewState(menuItems, null).
        return MediatorLiveData<ViewState>().apply {
            addSource(menuItemsLiveData) { menuItems ->
                value = combineLatestData(menuItemsLiveData, loginResponseLiveData)
            }
            addSource(loginResponseLiveData) { loginResponse ->
                value = combineLatestData(menuItemsLiveData, loginResponseLiveData)
            }
            // Init is posted while the mediator is built, before either source has emitted.
            _viewEffect.value = Event(ViewEffect.Init)
        }
    }

    /**
     * Reads .value at call time, which is null for a source that has never emitted.
     */
    private fun combineLatestData(
        menuItemsLiveData: LiveData<List<MenuItem>>,
        loginResponseLiveData: LiveData<LoginResponse>
    ) = ViewState(
        menuItemsLiveData.value,
        loginResponseLiveData.value
    )

    fun onMenuItemTapped(menuItem: MenuItem) {
        Timber.d("onMenuItemTapped: menuItem url ${menuItem.url} label ${menuItem.label} screen ${menuItem.screen}")

        when {
            // This branch is tested first, so an item with an http or https URL opens the WebView
            // even if its screen is "alert". Items whose url doesn't start with "http" fall
            // through to the screen checks.
            menuItem.url != null && menuItem.url.startsWith("http") -> {
                _viewEffect.value = Event(
                    ViewEffect.SwitchToWebView(
                        menuItem.url,
                        menuItem.label,
                        true
                    )
                )
            }
            menuItem.screen == "alert" -> {
                _viewEffect.value = Event(ViewEffect.SwitchToAlarms(menuItem.label))
            }
            menuItem.screen == "settingsprivacy" -> {
                _viewEffect.value = Event(ViewEffect.SwitchToPreferencesPrivacy(menuItem.label))
            }
            else -> {
                // other screens trigger no view effect
            }
        }
    }

    /**
     * The URL is looked up by the key "login" in a coroutine. If no URL exists, the tap is only
     * logged and no effect is posted.
     */
    fun onLoginTapped() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("login")
            if (url != null) {
                _viewEffect.value = Event(ViewEffect.SwitchToWebView(url, "Login", true))
            } else {
                Timber.d("onLoginTapped: missing url for login")
            }
        }
    }

    fun onRegisterTapped() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("signup")
            if (url != null) {
                _viewEffect.value = Event(ViewEffect.SwitchToWebView(url, "Registrieren", true))
            } else {
                Timber.d("onLoginTapped: missing url for signup")
            }
        }
    }

    fun onProfileTapped(isLoggedIn: Boolean) {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("profile")
            if (url != null) {
                // The label depends on isLoggedIn, for example false gives "Avatar-loggedout" and
                // true gives "Avatar".
                val loggedLabel = if (!isLoggedIn) "Avatar-loggedout" else "Avatar"
                _viewEffect.value = Event(ViewEffect.SwitchToWebView(url, loggedLabel, true))
            } else {
                Timber.d("onLoginTapped: missing url for profile")
            }
        }
    }

    fun setWebRadioWasPlaying(wasPlaying: Boolean) {
        mediaQueueRepository.setWebRadioWasPlaying(wasPlaying)
    }

    /**
     * Unlike the other handlers, this one posts even when no URL is found, passing an empty string
     * instead of null.
     */
    fun onWebPushSettings() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("pushsettings")
            _viewEffect.value =
                Event(ViewEffect.SwitchToPreferencesNotifications(url ?: "", true))
        }
    }

    fun onScoreTapped(isLoggedIn: Boolean) {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("gamification")
            if (url != null) {
                // Same login-dependent label scheme as the profile tap: false gives
                // "Score-loggedout".
                val loggedLabel = if (!isLoggedIn) "Score-loggedout" else "Score"
                _viewEffect.value = Event(ViewEffect.SwitchToWebView(url, loggedLabel, true))
            } else {
                Timber.d("onGamificationTapped: missing url for profile")
            }
        }
    }

    fun onLoginSettingsTapped() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("loginsettings")
            if (url != null) {
                _viewEffect.value =
                    Event(ViewEffect.SwitchToWebView(url, "Login-Settings", true))
            } else {
                Timber.d("onLoginSettingsTapped: missing url")
            }
        }
    }

    /**
     * isFromOnNewIntent tells a link that arrived while the app was running apart from one that
     * launched it. Only a launch falls back to the home page when the link can't be resolved.
     */
    fun onAppLinkReceived(url: String, isFromOnNewIntent: Boolean) {
        Timber.d("WebViewURL - onAppLinkReceived :: $url")
        viewModelScope.launch {
            try {
                val apiResponse = deeplinkingRewriterApi.convertUrl(url)
                Timber.d("onAppLinkReceived: apiResponse=$apiResponse")

                // A null response leaves both values null, which ends in the else branch below.
                val webUrl = apiResponse?.url
                val stationKey = apiResponse?.stationKey
                when {
                    // A web URL and a station key together give one combined effect that opens the
                    // page and plays the station.
                    !webUrl.isNullOrBlank() && !stationKey.isNullOrBlank() -> {
                        Timber.d("WebViewURL - onAppLinkReceived: OpenURL = $webUrl && Play Station = $stationKey")
                        _viewEffect.value = Event(
                            ViewEffect.SwitchToWebViewAndPlayStation(
                                webUrl,
                                true,
                                stationKey,
                                isFromOnNewIntent
                            )
                        )
                    }
                    // A URL without a station key opens only the WebView, with a null label.
                    !webUrl.isNullOrBlank() -> {
                        Timber.d("WebViewURL - onAppLinkReceived: deeplinkingRewriterApi webUrl $webUrl")
                        _viewEffect.value = Event(ViewEffect.SwitchToWebView(webUrl, null, true))
                    }
                    // With only a station key, a launch posts the home page effect and then the
                    // play effect. An active observer gets both, in this order.
                    !stationKey.isNullOrBlank() -> {
                        Timber.d("onAppLinkReceived: applink call station key $stationKey")
                        // open homepage if applink launch
                        if (!isFromOnNewIntent) {
                            Timber.d("WebViewURL - onAppLinkReceived:: Open App HomePage & Play Station $stationKey")
                            _viewEffect.value = Event(ViewEffect.SwitchToAppLaunchUrl)
                        }
                        // play station from deeplink
                        _viewEffect.value =
                            Event(ViewEffect.SwitchToPlayStation(stationKey, isFromOnNewIntent))
                    }
                    else -> {
                        // Nothing usable came back. A link received while running posts nothing,
                        // and a launch shows the home page.
                        if (!isFromOnNewIntent) {
                            Timber.d("WebViewURL - onAppLinkReceived:: No DeepLink URL Data -> Open App HomePage")
                            _viewEffect.value = Event(ViewEffect.SwitchToAppLaunchUrl)
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                if (!isFromOnNewIntent) {
                    Timber.d("WebViewURL - onAppLinkReceived:: DeepLink URL API Error -> Open App HomePage")
                    _viewEffect.value = Event(ViewEffect.SwitchToAppLaunchUrl)
                }
            }
        }
    }

    /**
     * A null or blank key posts nothing. Playback started this way always passes false as the
     * second argument of SwitchToPlayStation.
     */
    fun onPlayStationFromNotification(stationKey: String?) {
        Timber.d("onPlayStationFromNotification :: $stationKey")
        viewModelScope.launch {
            try {
                if (!stationKey.isNullOrBlank()) {
                    _viewEffect.value =
                        Event(ViewEffect.SwitchToPlayStation(stationKey, false))
                }
            } catch (exception: Exception) {
                // ignored
            }
        }
    }

    fun clearAutoPlaylistMode(isCarMode: Boolean) {
        mediaQueueRepository.clearAutoPlaylistMode(isCarMode)
    }

    fun setPlayerEventListener(playerEventListener: PlayerFragment.PlayerEventListener) {
        mediaQueueRepository.setPlayerEventListener(playerEventListener)
    }

    fun removePlayerEventListener() {
        mediaQueueRepository.removePlayerEventListener()
    }

    fun onPlayerStartEvent() {
        mediaQueueRepository.onPlayerStartEvent()
    }

    fun onPlayerStopEvent() {
        mediaQueueRepository.onPlayerStopEvent()
    }

    fun onPlayerScrubEvent() {
        mediaQueueRepository.onPlayerScrubEvent()
    }

    fun onPlayerSkipForwardEvent() {
        mediaQueueRepository.onPlayerSkipForwardEvent()
    }

    fun onPlayerSkipBackwardEvent() {
        mediaQueueRepository.onPlayerSkipBackwardEvent()
    }

    /**
     * Both conditions read the current LiveData values. A null player state doesn't equal PLAYING,
     * so nothing is stopped, and the stop itself runs in a coroutine.
     */
    fun stopChromeCastMedia() {
        if (chromeCastManager.getPlayerState().value?.state == PlayerState.PLAYING
            && chromeCastManager.getChromeCastState().value.isConnected()
        ) {
            viewModelScope.launch {
                chromeCastManager.stopChromeCastStream()
            }
        }
    }

    /**
     * The seek is sent only while the cast state reads as connected. Otherwise the call is
     * silently dropped.
     */
    fun seekToCast(position: Long) {
        if (chromeCastManager.getChromeCastState().value.isConnected()) {
            viewModelScope.launch {
                chromeCastManager.seekToCast(position)
            }
        }
    }

    /**
     * Same connection guard as seekToCast; a message sent while disconnected is discarded.
     */
    fun messageToCastDevice(message: String) {
        if (chromeCastManager.getChromeCastState().value.isConnected()) {
            viewModelScope.launch {
                chromeCastManager.sendMessageToCast(message)
            }
        }
    }

    fun onPodcastAppend(
        podcast: Podcast,
        index: Int
    ) {
        mediaQueueRepository.insertPodcast(podcast, index)
    }

    /**
     * clearPodcast defaults to true, so callers that omit it pass true to setPodcasts.
     */
    fun onPodcastPlaylist(
        podcasts: List<Podcast>,
        clearPodcast: Boolean = true
    ) {
        mediaQueueRepository.setPodcasts(podcasts, clearPodcast)
    }

    fun onPlayerUpdate(
        podcast: Podcast,
        index: Int
    ) {
        mediaQueueRepository.updatePodcast(podcast, index)
    }

    fun onPlayerMove(
        fromIndex: Int,
        toIndex: Int
    ) {
        mediaQueueRepository.movePodcast(fromIndex, toIndex)
    }

    fun onPlayerDelete(index: Int) {
        mediaQueueRepository.deletePodcast(index)
    }

    /**
     * cleanUpIndex defaults to -1 when the caller has no index to pass.
     */
    fun onPlayerDeleteWithType(
        type: AutoModeLabel,
        cleanUpIndex: Int = -1
    ) {
        mediaQueueRepository.deletePodcasts(type, cleanUpIndex)
    }

    fun getPodcastMode(): Boolean {
        return mediaQueueRepository.isPodcastMode()
    }

    /**
     * playbackPosition is a Double, the same type updatePodcastPosition passes as seconds.
     */
    fun onPlayerPlayElement(
        index: Int,
        playbackPosition: Double
    ) {
        mediaQueueRepository.playPodcast(index, playbackPosition)
    }

    fun onLeavePodcastMode() {
        mediaQueueRepository.leavePodcastMode()
    }

    fun setUserInteractionOccurred(isInteracted: Boolean) {
        mediaQueueRepository.setUserInteracted(isInteracted)
    }

    fun onLeaveVideoMode() {
        mediaQueueRepository.leaveVideoMode()
    }

    fun onClearPodcastMode() {
        mediaQueueRepository.clearPodcasts()
    }

    /**
     * The position is logged and forwarded as is, with no rounding or range check here.
     */
    fun updatePodcastPosition(seconds: Double) {
        Timber.d("updatePodcastPosition $seconds")
        mediaQueueRepository.updateCurrentPodcastPlaybackPosition(seconds)
    }

    /**
     * pos defaults to -1. The send runs in viewModelScope, so it is cancelled if the view model is
     * cleared before it finishes.
     */
    fun onSendDataToFfhApi(pos: Int = -1) {
        Timber.d(
            "sendDataToFfhApi -> tracking/audio.json :: $pos"
        )
        viewModelScope.launch {
            mediaQueueRepository.sendDataToFfhApi(pos)
        }
    }
}

/*
 * Drives the player screen: a pager of station pages, a web page in an IOLWebView, the thumbs and
 * heart buttons, and a fading notification banner. Data flows from PlayerFragmentViewModel's
 * viewState LiveData into render, which updates the StationAdapter, draws the gradient and posts
 * delayed runnables on the main-thread handler for covers and refreshes. Player events from the
 * shared MainHostViewModel and Chromecast state changes go the other way, as JavaScript calls
 * built by sendEventToWebPage. The media controller is attached in onViewCreated or later through
 * onMediaControllerConnected, and onDestroyView unregisters the listener and the controller
 * callback and drops every posted runnable. A URL given to loadUrl before the view exists waits in
 * pendingUrl until onViewCreated loads it.
 */
package de.garmemex.hitradioffh.player

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.GestureDetector
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import com.beust.klaxon.json
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.chromecast.CastLink
import de.garmemex.hitradioffh.chromecast.MessageFromCastMetaData
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.main.MainHostViewModel
import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.infonline.lib.IOLWebView
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class PlayerFragment : Fragment(R.layout.fragment_player) {

    /**
     * Kinds for showVotingNotification: each kind except INFO maps to an icon and a default text,
     * and INFO shows only the text passed in.
     */
    enum class VotingNotificationKind { INFO, LIKE, DISLIKE, BOOKMARK_ADD, BOOKMARK_REMOVE }

    /** Player events of the audio service, handed on by MediaQueueRepository. */
    interface PlayerEventListener {
        fun onPlayerStartEvent()
        fun onPlayerStopEvent()
        fun onPlayerScrubEvent()
        fun onPlayerSkipForwardEvent()
        fun onPlayerSkipBackwardEvent()
    }

    /**
     * The provider-backed lazy resolves on first read, not at construction, and the getter below
     * casts its value on each read.
     */
    private val playerFragmentViewModelLazy = lazy(PlayerFragmentViewModelProvider(this, null, null))
    val playerFragmentViewModel: PlayerFragmentViewModel
        get() = playerFragmentViewModelLazy.value as PlayerFragmentViewModel
    val castManager: ChromeCastManager by lazy(ChromeCastManagerProvider(this, null, null))
    /**
     * StationAdapter and the mini-player ad call clone() before each load, so the listener and URL
     * set for one load stay off this shared builder.
     */
    private val requestBuilderLazy = lazy(RequestBuilderProvider(this, null, null))
    @Suppress("UNCHECKED_CAST")
    private val requestBuilder get() = requestBuilderLazy.value as RequestBuilder<Bitmap>
    private val mainHostViewModel: MainHostViewModel by sharedViewModel()

    /**
     * songMasterId and songId are rewritten by every render from the current event's dminfos;
     * forCurrentSong treats null or blank as "no song running".
     */
    var songMasterId: String? = null
    var songId: String? = null
    /**
     * Invoked at most once, by onRequestPermissionsResult for request code 205, which then clears
     * it.
     */
    var geolocationPermissionCallback: ((Boolean) -> Unit)? = null
    val isInPodcastMode get() = playerFragmentViewModel.isPodcastMode()
    val isInChromecastVideoMode get() = playerFragmentViewModel.isVideoMode()
    /**
     * True when the repository's preroll countdown is at 0 or below, i.e. no preroll is counting
     * down.
     */
    val isIgnorePrerollCountdown get() = !playerFragmentViewModel.isPrerollRunning()

    /**
     * Every runnable of this fragment is posted here, so the removeCallbacksAndMessages(null) in
     * onDestroyView cancels all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var stationAdapter: StationAdapter
    /**
     * Single instances, so removeCallbacks can cancel a pending post before postDelayed schedules
     * a new one; two renders 200 ms apart leave one refresh, 500 ms after the second.
     */
    private val showArtistImageRunnable = ShowCurrentArtistImageRunnable(this)
    private val refreshRunnable = PlayerFragmentRefreshRunnable(this)
    private var mediaController: MediaControllerCompat? = null
    /**
     * Set when a drag starts, so onPageSelected can tell a user swipe from the programmatic
     * setCurrentItem in renderCurrentStation; only a swipe starts playback.
     */
    private var isUserSwiping = false
    /**
     * Page index last reported by onPageSelected; used as the position for album data and
     * notifyItemChanged.
     */
    private var currentPage = 0
    /**
     * Connection state seen by the previous onChromeCastStateChanged call; the disconnect messages
     * go out only on a connected-to-not-connected change.
     */
    private var wasCastConnected = false
    private var pendingUrl: String? = null

    /**
     * Forwards each playback state change to the view model, which copies it into viewState and so
     * triggers render.
     */
    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playerFragmentViewModel.onPlaybackStateChanged(state)
        }
    }

    /**
     * Each event name goes to the web page with the station or podcast payload built by
     * sendPlayerEvent.
     */
    private val playerEventListener = object : PlayerEventListener {
        override fun onPlayerStartEvent() = sendPlayerEvent("playerStart")
        override fun onPlayerStopEvent() = sendPlayerEvent("playerStop")
        override fun onPlayerScrubEvent() = sendPlayerEvent("playerScrub")
        override fun onPlayerSkipForwardEvent() = sendPlayerEvent("playerSkipForward")
        override fun onPlayerSkipBackwardEvent() = sendPlayerEvent("playerSkipBackward")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The web page needs JavaScript and DOM storage; when a page finishes,
        // StopProgressIndicatorRunnable is posted on the WebView to end the progress bar that
        // loadUrl showed.
        view.findViewById<IOLWebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webChromeClient = PlayerChromeClient(this@PlayerFragment)
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    view?.post(StopProgressIndicatorRunnable(this@PlayerFragment))
                }
            }
        }
        view.findViewById<MotionLayout>(R.id.motionLayout).setTransitionListener(PlayerTransitionListener())

        // Must be set before the observers below are registered, because render reads the lateinit
        // stationAdapter.
        stationAdapter = StationAdapter(requestBuilder)
        view.findViewById<ViewPager2>(R.id.viewPager).apply {
            adapter = stationAdapter
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) isUserSwiping = true
                }

                // Example: moving from page 2 to 3 posts an album reset for page 2 and, after a
                // swipe, plays the station at page 3; reselecting the same page only updates
                // currentPage and returns before isUserSwiping is reset.
                override fun onPageSelected(position: Int) {
                    val oldCurrentItem = currentPage
                    currentPage = position
                    if (oldCurrentItem == position) return
                    handler.post(PageChangeAlbumResetRunnable(this@PlayerFragment, stationAdapter, oldCurrentItem))
                    val key = stationAdapter.stations.getOrNull(position)?.key
                    // Plays only after a user drag, for a known key that differs from the current
                    // station, so the scroll that renderCurrentStation causes never restarts the
                    // same station.
                    if (isUserSwiping && key != null && key != playerFragmentViewModel.viewState.value?.currentStation?.key) {
                        playStation(key)
                    }
                    // Reset after each real page change, so a later programmatic jump isn't taken
                    // for a swipe.
                    isUserSwiping = false
                }
            })
        }
        view.findViewById<View>(R.id.thumbsUpButton).setOnClickListener { handleThumbsClick("like") }
        view.findViewById<View>(R.id.thumbsDownButton).setOnClickListener { handleThumbsClick("dislike") }
        view.findViewById<View>(R.id.heartButton).setOnClickListener { handleBookmarkClick() }

        // All observers are bound to viewLifecycleOwner and stop with the view; cast player state
        // and cast metadata changes only schedule a refresh.
        playerFragmentViewModel.viewState.observe(viewLifecycleOwner) { render(it) }
        playerFragmentViewModel.chromeCastState.observe(viewLifecycleOwner) { onChromeCastStateChanged(it) }
        playerFragmentViewModel.castPlayerState.observe(viewLifecycleOwner) { handler.post(refreshRunnable) }
        playerFragmentViewModel.metadataFromCast.observe(viewLifecycleOwner) { handler.post(refreshRunnable) }
        castManager.bookmarkFromCast.observe(viewLifecycleOwner) { bookmark ->
            bookmark?.let { PlayerFragmentCastBookmarkHandler(this).handleBookmark(it) }
        }
        // Cast time updates reach the web page only while the view model's flag is set: true on
        // connect, false after a disconnect.
        castManager.timeUpdate.observe(viewLifecycleOwner) { time ->
            if (playerFragmentViewModel.isCastTimeUpdateWanted) sendEventToWebPage("chromeCastTimeUpdate", json { obj("time" to time) })
        }
        // Registered here and removed in onDestroyView, so player events only arrive while a view
        // exists.
        mainHostViewModel.setPlayerEventListener(playerEventListener)
        // Loads the URL that loadUrl queued before the view existed, then clears it so it isn't
        // loaded twice.
        pendingUrl?.let { loadUrl(it, false) }
        pendingUrl = null
        (MediaControllerCompat.getMediaController(requireActivity()))?.let { onMediaControllerConnected(it) }
    }

    /**
     * Listener, controller callback and posted runnables are all released before super, so nothing
     * touches the destroyed view afterwards.
     */
    override fun onDestroyView() {
        mainHostViewModel.removePlayerEventListener()
        mediaController?.unregisterCallback(controllerCallback)
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * The callback is taken off any previous controller first so it is never registered twice; the
     * current state is pushed at once because the callback only fires on later changes.
     */
    fun onMediaControllerConnected(controller: MediaControllerCompat) {
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = controller
        controller.registerCallback(controllerCallback)
        playerFragmentViewModel.onPlaybackStateChanged(controller.playbackState)
    }

    /**
     * Does nothing while no controller is connected.
     */
    fun playStation(stationKey: String) {
        mediaController?.transportControls?.playFromMediaId(stationKey, null)
    }

    /**
     * Shows the progress bar, which the page-finished handler hides again, and collapses the full
     * player when asked.
     */
    fun loadUrl(url: String, shouldCollapseFullPlayer: Boolean) {
        // Before its view exists (the activity's onCreate), the page loads in onViewCreated.
        val root = view ?: return run { pendingUrl = url }
        root.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        root.findViewById<IOLWebView>(R.id.webView).loadUrl(url)
        if (shouldCollapseFullPlayer) root.findViewById<MotionLayout>(R.id.motionLayout).transitionToState(R.id.collapsed)
    }

    /**
     * Applies one viewState: stations, pager page and gradient, song ids, then either the image ad
     * or a delayed artist cover, and finally a refresh rescheduled 500 ms out.
     */
    private fun render(viewState: PlayerFragmentViewModel.ViewState) {
        // Compared first because the adapter's setter calls notifyDataSetChanged and would redraw
        // every page on each state.
        if (stationAdapter.stations != viewState.stations) stationAdapter.stations = viewState.stations
        viewState.currentStation?.let { renderCurrentStation(it, viewState, false) }
        val dminfos = viewState.currentEventMetadata?.playlistEventResponse?.current?.dminfos
        songMasterId = dminfos?.masterid
        songId = dminfos?.id
        val adsWizzAd = viewState.adsWizzAd
        // An ad without an image URL counts as no ad here; the cover delay restarts on each
        // render, so the artist image appears 1000 ms after the last state without an image ad.
        if (adsWizzAd != null && !adsWizzAd.imageAdUrl.isNullOrBlank()) {
            handler.post(AlbumCoverAdRunnable(currentPage, this, stationAdapter, viewState, adsWizzAd.imageClickUrl))
            renderAdsWizzAdInMiniPlayer(adsWizzAd)
        } else {
            view?.findViewById<View>(R.id.miniPlayerAd)?.visibility = View.GONE
            handler.removeCallbacks(showArtistImageRunnable)
            handler.postDelayed(showArtistImageRunnable, ARTIST_IMAGE_DELAY_MS)
        }
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, REFRESH_DELAY_MS)
    }

    /**
     * Looks up the station by key and jumps there without animation; an index of -1 leaves the
     * pager as it is but still draws the gradient, while a missing view returns before either.
     */
    fun renderCurrentStation(station: StationEntity, viewState: PlayerFragmentViewModel.ViewState?, isDelayed: Boolean) {
        Timber.d("renderCurrentStation ${station.key} delayed $isDelayed")
        val index = stationAdapter.stations.indexOfFirst { it.key == station.key }
        val viewPager = view?.findViewById<ViewPager2>(R.id.viewPager) ?: return
        if (index >= 0 && viewPager.currentItem != index) viewPager.setCurrentItem(index, false)
        renderCurrentGradient(viewState, station)
    }

    /**
     * While any AdsWizz ad is set the background is solid black; otherwise a top-to-bottom
     * gradient from the station's start and end colors.
     */
    fun renderCurrentGradient(viewState: PlayerFragmentViewModel.ViewState?, station: StationEntity) {
        val colors = if (viewState?.adsWizzAd != null) {
            intArrayOf(ContextCompat.getColor(requireContext(), R.color.black), ContextCompat.getColor(requireContext(), R.color.black))
        } else {
            intArrayOf(parseColor(station.startColor, R.color.colorPrimary), parseColor(station.endColor, R.color.colorPrimaryDark))
        }
        view?.findViewById<View>(R.id.fullPlayer)?.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
    }

    /**
     * Any exception from Color.parseColor, for null or malformed input, yields the resource color:
     * "#1A2B3C" parses, "1A2B3C" without '#' throws and gets the fallback.
     */
    private fun parseColor(color: String?, fallback: Int) =
        runCatching { android.graphics.Color.parseColor(color) }.getOrElse { ContextCompat.getColor(requireContext(), fallback) }

    /**
     * Run by showArtistImageRunnable; sets the cover for the current page only when no ad is
     * shown, and rebinds only if setAlbumData reports a change, so the same cover on the same page
     * causes no redraw.
     */
    fun showCurrentArtistImage() {
        val viewState = playerFragmentViewModel.viewState.value ?: return
        val cover = viewState.currentEventMetadata?.playlistEventResponse?.current?.dminfos?.cover
        if (viewState.adsWizzAd == null && stationAdapter.setAlbumData(currentPage, cover, DelayedCoverStopAction)) {
            stationAdapter.notifyItemChanged(currentPage)
        }
    }

    /**
     * Cancels only the pending post; a cover already set stays on its page.
     */
    fun stopShowingArtistImages() {
        handler.removeCallbacks(showArtistImageRunnable)
    }

    /**
     * Shows the image ad in the mini player; load failures are logged and false is returned so
     * Glide carries on with its default failure handling, and touches go to a new GestureDetector
     * with AdsWizzGestureListener on each call.
     */
    private fun renderAdsWizzAdInMiniPlayer(adsWizzAd: AdsWizzAd) {
        val imageView = view?.findViewById<ImageView>(R.id.miniPlayerAd) ?: return
        imageView.visibility = View.VISIBLE
        requestBuilder.clone().load(adsWizzAd.imageAdUrl).listener(object : RequestListener<Bitmap> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                AdsWizzLoadErrorLogger(e)
                return false
            }

            override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean) = false
        }).into(imageView)
        val gestureDetector = GestureDetector(requireContext(), AdsWizzGestureListener(adsWizzAd, this))
        imageView.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    /**
     * False when there is no state yet or no playback state.
     */
    fun isPlaying() = playerFragmentViewModel.viewState.value?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING

    /**
     * Paused, stopped and none count as paused; buffering, playing and every other state don't.
     */
    fun isAudioPaused(state: Int) = state == PlaybackStateCompat.STATE_PAUSED ||
            state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_NONE

    /**
     * Does nothing without metadata or customData; the "artist - title" text is shared by all
     * pages but only the current page is rebound now, and others show it when next bound.
     */
    fun showMetadataFromCast(metadata: MessageFromCastMetaData?) {
        val customData = metadata?.media?.customData ?: return
        stationAdapter.nowPlaying = "${customData.artist} - ${customData.title}"
        stationAdapter.notifyItemChanged(currentPage)
    }

    /**
     * onVoted runs right after the cast message is sent, or once VotingApi reports success on the
     * phone.
     */
    private fun handleThumbsClick(votingAction: String) {
        val onVoted = PlayerFragmentThumbsVoteAction(votingAction, this)
        // The cast receiver votes for the song it plays.
        forCurrentSong({ cookie, token -> PlayerFragmentVoteJsonMapper(cookie, token, this, votingAction) }, onVoted) { masterId, id ->
            playerFragmentViewModel.vote(votingAction, masterId, id, onVoted)
        }
    }

    /**
     * On the phone the banner and heart icon come from the state before the toggle: a bookmarked
     * song shows "remove" and the outline icon, then onBookmark runs; when casting there is no
     * follow-up action.
     */
    private fun handleBookmarkClick() {
        // The receiver answers with a bookmark message for its song (PlayerFragmentCastBookmarkHandler).
        forCurrentSong({ cookie, token -> BookmarkJsonFunction(cookie, token, this) }, {}) { masterId, id ->
            val wasBookmarked = playerFragmentViewModel.isBookmarked(id, masterId)
            showVotingNotification(if (wasBookmarked) VotingNotificationKind.BOOKMARK_REMOVE else VotingNotificationKind.BOOKMARK_ADD)
            view?.findViewById<ImageButton>(R.id.heartButton)
                ?.setImageResource(if (wasBookmarked) R.drawable.ic_heart_outline else R.drawable.ic_heart_filled)
            playerFragmentViewModel.onBookmark(id, masterId)
        }
    }

    /**
     * The thumbs' and the heart's shared part: while casting the receiver, which knows its song, gets [castMessage]
     * with the login's cookie and token and [afterCast] runs; else without a song the info banner shows, and with
     * one [onPhone] runs with its ids.
     */
    private fun forCurrentSong(
        castMessage: (cookie: String, token: String) -> (KlaxonJson) -> JsonObject, afterCast: () -> Unit,
        onPhone: (masterId: String, id: String) -> Unit
    ) {
        // Copied to locals because the public vars can't be smart-cast, so after the blank checks
        // they pass to onPhone as non-null Strings.
        val masterId = songMasterId
        val id = songId
        // The cast branch comes first, so while casting the message goes out even when no song ids
        // are known.
        if (isConnected(playerFragmentViewModel.chromeCastState.value)) {
            // Both values are empty strings when nobody is logged in.
            val (cookie, token) = playerFragmentViewModel.loginTokens()
            mainHostViewModel.messageToCastDevice(json(castMessage(cookie, token)).toJsonString())
            afterCast()
        } else if (masterId.isNullOrBlank() || id.isNullOrBlank()) {
            showVotingNotification(VotingNotificationKind.INFO, getString(R.string.voting_notification_no_song_running))
        } else {
            onPhone(masterId, id)
        }
    }

    /**
     * Without a text, INFO shows a null text and no icon; the three buttons are disabled while the
     * banner shows, and the fade starts after 2000 ms and lasts 300 ms.
     */
    fun showVotingNotification(kind: VotingNotificationKind, text: String? = null) {
        val root = view ?: return
        val (icon, defaultText) = when (kind) {
            VotingNotificationKind.INFO -> null to null
            VotingNotificationKind.LIKE -> R.drawable.ic_thumb_up_filled to R.string.voting_notification_like
            VotingNotificationKind.DISLIKE -> R.drawable.ic_thumb_down_filled to R.string.voting_notification_dislike
            VotingNotificationKind.BOOKMARK_ADD -> R.drawable.ic_heart_filled to R.string.voting_notification_bookmark_add
            VotingNotificationKind.BOOKMARK_REMOVE -> R.drawable.ic_heart_outline to R.string.voting_notification_bookmark_remove
        }
        root.findViewById<TextView>(R.id.votingNotificationText).apply {
            this.text = text ?: defaultText?.let { getString(it) }
            visibility = View.VISIBLE
        }
        root.findViewById<ImageView>(R.id.votingNotificationIcon).apply {
            icon?.let { setImageResource(it) }
            visibility = if (icon != null) View.VISIBLE else View.GONE
        }
        for (id in listOf(R.id.thumbsUpButton, R.id.thumbsDownButton, R.id.heartButton)) root.findViewById<View>(id).isEnabled = false
        root.findViewById<View>(R.id.votingNotificationView).apply {
            // Alpha is reset to 1 so a banner shown again while fading starts fully visible before
            // the new fade.
            alpha = 1f
            visibility = View.VISIBLE
            animate().alpha(0f).setStartDelay(VOTING_NOTIFICATION_MS).setDuration(300)
                .setListener(VotingNotificationAnimatorListener(this@PlayerFragment))
        }
    }

    /**
     * Connected sends the "connected" status, the connected event and turns time updates on;
     * otherwise, e.g. connected to NOT_CONNECTED, it sends the disconnect message, stops time
     * updates, then status available and devices available: three messages.
     */
    private fun onChromeCastStateChanged(state: Int?) {
        val connected = isConnected(state)
        if (connected) {
            sendChromeCastStatus(ChromecastStatusConnected)
            lifecycleScope.launch { sendChromeCastConnectedEvent() }
            playerFragmentViewModel.setCastTimeUpdateWanted(true)
        } else {
            if (wasCastConnected) {
                sendChromeCastStatus(CastDeviceDisconnectedJson)
                handler.post(StopCastTimeUpdatesRunnable(this))
            }
            // Only NOT_CONNECTED counts as devices being available; any other non-connected state,
            // including null, reports none.
            val available = state == CastLink.NOT_CONNECTED
            sendChromeCastStatus(if (available) ChromecastStatusAvailable else ChromecastStatusNone)
            sendChromeCastStatus(if (available) CastDevicesAvailableJson else CastDevicesUnavailableJson)
        }
        wasCastConnected = connected
    }

    /**
     * Builds the JSON from the payload function and sends it as a chromeCastStatus event.
     */
    private fun sendChromeCastStatus(payload: (KlaxonJson) -> JsonObject) = sendEventToWebPage("chromeCastStatus", json(payload))

    /** Tells the web page of a player event, with the podcast element in podcast mode. */
    private fun sendPlayerEvent(event: String) {
        // An empty key when no station is set; in podcast mode the controller's position is added,
        // 0 without a controller or playback state.
        val stationKey = playerFragmentViewModel.viewState.value?.currentStation?.key ?: ""
        val payload = if (isInPodcastMode) {
            PlayerFragmentPlaybackJsonMapper(
                this, stationKey, playerFragmentViewModel.podcastPosition(), playerFragmentViewModel.currentPodcast(),
                (mediaController?.playbackState?.position ?: 0L).toInt()
            )
        } else {
            PlayerFragmentStateJsonMapper(this, stationKey)
        }
        sendEventToWebPage(event, json(payload))
    }

    /**
     * Wraps the event name and the escaped JSON in single quotes inside a call to
     * webapps.android.eventReceiver; nothing happens without a view, and the script's result is
     * not read.
     */
    private fun sendEventToWebPage(event: String, payload: JsonObject) {
        view?.findViewById<IOLWebView>(R.id.webView)
            ?.evaluateJavascript("webapps.android.eventReceiver('$event', '${escapeForJsString(payload.toJsonString())}')", null)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Granted only if the first result is PERMISSION_GRANTED; an empty result array counts as
        // denied, and the callback is cleared so it runs once.
        if (requestCode == 205) {
            geolocationPermissionCallback?.invoke(grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED)
            geolocationPermissionCallback = null
        }
    }

    /**
     * All delays are in milliseconds and used with the main-thread handler.
     */
    companion object {
        private const val ARTIST_IMAGE_DELAY_MS = 1000L
        private const val REFRESH_DELAY_MS = 500L
        private const val VOTING_NOTIFICATION_MS = 2000L
    }
}

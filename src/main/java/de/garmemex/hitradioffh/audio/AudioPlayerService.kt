/*
 * Runs the media browser service that plays stations, podcasts and Android Auto items through one
 * ExoPlayer, a media session and a custom notification, while MediaQueueRepository holds the queue
 * and the podcast, video and Android Auto modes it reads. Media IDs arrive through the playback
 * preparer or start intents and pass through playFromMediaId to the repository;
 * preparePlayerFromUri then loads a stream, possibly with a preroll ahead of it. While a station
 * plays, a poll every 30 seconds fetches what is on air and feeds metadata, lock-screen art and
 * the Android Auto vote actions. Skips from the session and the notification meet in skip(), which
 * moves the queue locally or hands the move to a connected cast device. onCreate must run before
 * anything reads the lateinit connector, dispatcher or listenerId.
 */
package de.garmemex.hitradioffh.audio

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse
import de.garmemex.hitradioffh.audio.custom_player_action_providers.BookmarkActionProvider
import de.garmemex.hitradioffh.audio.custom_player_action_providers.ThumbDownActionProvider
import de.garmemex.hitradioffh.audio.custom_player_action_providers.ThumbUpActionProvider
import de.garmemex.hitradioffh.audio.repository.PodcastHolder
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.auto.AutoRootTab
import de.garmemex.hitradioffh.auto.custom.actions.CustomActionsListener
import de.garmemex.hitradioffh.auto.custom.actions.FastForwardActionProvider
import de.garmemex.hitradioffh.auto.custom.actions.NewsActionProvider
import de.garmemex.hitradioffh.auto.custom.actions.RewindActionProvider
import de.garmemex.hitradioffh.auto.custom.actions.TrafficActionProvider
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.voting.VotingApi
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

const val STATIC_VAST_URL = "https://ffh.deliveryengine.adswizz.com/vast/4.0/request/alias/id104?companion_zone_alias=id64&aw_0_req.gdpr=true&aw_0_enc.profileId=7&listenerid=[listenerid]&cb=[timestamp]"
const val SHOULD_ALWAYS_SHOW_STATIC_PREROLL_AD = false

/**
 * Plays the stations, podcasts and Android Auto items of MediaQueueRepository through ExoPlayer,
 * its media session and notification. Started by a MediaBrowser, media buttons, Android Auto or
 * an intent with ACTION_ALARM / ACTION_SLEEP_TIMER.
 */
class AudioPlayerService : MediaBrowserServiceCompat(), CustomActionsListener {

    /**
     * Each dependency is built lazily on first access through its getter, so none exists before
     * the service has a context.
     */
    val mediaQueueRepository by lazy(MediaQueueRepositoryGetter(this, null, null))
    val stationRepo by lazy(StationRepositoryGetter(this, null, null))
    val stationDao by lazy(StationDaoGetter(this, null, null))
    val autoRepository by lazy(AutoRepositoryGetter(this, null, null))
    val trackingApi by lazy(TrackingApiGetter(this, null, null))
    val chromeCastManager by lazy(ChromeCastManagerGetter(this, null, null))
    private val votingApi by lazy(VotingApiGetter(this, null, null))
    private val bookmarkApi by lazy(BookmarkApiGetter(this, null, null))
    private val playlistEventApi by lazy(PlaylistEventApiGetter(this, null, null))
    private val alarmClockRepository by lazy(AlarmClockRepositoryGetter(this, null, null))
    private val loginRepository by lazy(LoginRepositoryGetter(this, null, null))

    /**
     * Main-dispatcher scope with a SupervisorJob, so one failing child doesn't cancel the poll,
     * progress and tracking jobs; onDestroy cancels the whole scope.
     */
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var player: SimpleExoPlayer? = null
    var mediaSession: MediaSessionCompat? = null
    lateinit var mediaSessionConnector: MediaSessionConnector
    lateinit var mControlDispatcher: AudioPlayerControlDispatcher
    var playerNotificationManager: CustomPlayerNotificationManager? = null
    var mainHandler: Handler? = null
    lateinit var listenerId: String

    /**
     * Latest now-playing answer for the current station; it is null when nothing was fetched or
     * the current item isn't a station, and null makes applyPlaylistMetadata reset the event
     * metadata.
     */
    var playlistEventResponse: PlaylistEventResponse? = null
    /**
     * Start offset for a podcast prepare, derived from the podcast's saved playbackPosition in
     * seconds.
     */
    var podcastCurrentPlayerPositionInMs = 0L
    /**
     * True only while the ACTION_ALARM coroutine waits on its playFromMediaId job.
     */
    var shouldPlayAlarm = false
    var lastPodcastUri: String? = ""
    /**
     * Non-null only while a preroll plays: it is the station stream to start when the preroll ends
     * or fails, and the player listener reads it as the preroll state.
     */
    var uriToStreamAfterPreroll: Uri? = null
    /**
     * Uri last handed to the player; preparePlayerFromUri skips a second prepare of the same
     * stream, and setting it to null forces a fresh prepare.
     */
    private var preparedUri: String? = null
    /**
     * Created once the preroll actually plays, so null before that; this keeps onIsPlayingChanged
     * from starting a second countdown.
     */
    private var prerollCountDownTimer: PrerollCountDownTimer? = null
    private var sleepTimer: CountDownTimer? = null
    private var playlistEventJob: Job? = null
    private var podcastProgressJob: Job? = null
    /**
     * Mirrors whether startForeground is in effect, so repeated ongoing posts don't promote the
     * service again.
     */
    private var isForeground = false

    /**
     * Android Auto root tabs by key; the keys are also the parent IDs used for contentChildren and
     * notifyChildrenChanged.
     */
    val autoRootTabMap = mutableMapOf<String, AutoRootTab>()
    /**
     * Browse children per tab key, rebuilt by createContentChildrenMap and read by onLoadChildren.
     */
    private val contentChildren = mutableMapOf<String, List<MediaBrowserCompat.MediaItem>>()
    var subviewsLastFetchedAt = 0L

    /**
     * A single shared instance, so a pending publish can be removed before a new one is posted.
     */
    val publishQueueRunnable = Runnable { publishQueue() }

    override fun onCreate() {
        super.onCreate()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Sixteen random bytes joined through ByteHexFormatter make the ID once; storing it means
        // later starts reuse the same listener ID.
        listenerId = prefs.getString("listener_id", null)
            ?: Random.nextBytes(16).joinToString("", transform = ByteHexFormatter).also {
                prefs.edit().putString("listener_id", it).apply()
            }
        // Message 2 refreshes the subviews and tells every root tab's subscribers to reload;
        // message 3 runs fetchAutoDataAndSchedule. Any other what value is consumed without
        // effect.
        mainHandler = Handler(Looper.getMainLooper()) { message ->
            when (message.what) {
                2 -> serviceScope.launch {
                    refreshSubviews()
                    autoRootTabMap.keys.forEach { notifyChildrenChanged(it) }
                }
                3 -> serviceScope.launch { fetchAutoDataAndSchedule() }
            }
            true
        }
        val exoPlayer = SimpleExoPlayer.Builder(this).build()
        exoPlayer.addListener(playerListener)
        player = exoPlayer
        val session = MediaSessionCompat(this, "AudioPlayerService")
        session.setSessionActivity(contentIntent())
        session.isActive = true
        mediaSession = session
        // Browser clients connect through this token, so it is set here in onCreate.
        sessionToken = session.sessionToken
        mControlDispatcher = AudioPlayerControlDispatcher(this, 10_000, 10_000)
        // The connector routes session commands: skips to sessionQueueNavigator, play-from-ID to
        // playbackPreparer, and metadata to currentMetadata.
        mediaSessionConnector = MediaSessionConnector(session).apply {
            setControlDispatcher(mControlDispatcher)
            setQueueNavigator(sessionQueueNavigator)
            setPlaybackPreparer(playbackPreparer)
            setMediaMetadataProvider { currentMetadata() }
            setPlayer(exoPlayer)
        }
        // Started at once and handed to the repository as its notificationManager.
        playerNotificationManager = CustomPlayerNotificationManager(
            this, mediaQueueRepository, queueNavigator, descriptionAdapter, exoPlayer, mControlDispatcher,
            notificationListener, App.PLAYER_NOTIFICATION_CHANNEL_ID, R.string.player_notification_channel_name,
            NOTIFICATION_ID, session.sessionToken, votingApi, chromeCastManager
        ).also { it.start(); mediaQueueRepository.notificationManager = it }
        // observeForever has no lifecycle owner, so onDestroy must remove both observers itself.
        mediaQueueRepository.podcastEventLiveData.observeForever(podcastObserver)
        chromeCastManager.chromeCastState.observeForever(castStateObserver)
        // Local vote broadcasts rebuild the Android Auto vote actions so the thumbs show the new
        // vote.
        LocalBroadcastManager.getInstance(this).registerReceiver(votedReceiver, IntentFilter(VotingApi.EVENT_VOTED))
        ContextCompat.registerReceiver(
            this, volumeReceiver, IntentFilter(VOLUME_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The notification's vote and dismiss actions are broadcasts to this package.
        ContextCompat.registerReceiver(this, voteActionReceiver, IntentFilter().apply {
            addAction(CustomPlayerNotificationManager.ACTION_DISMISS)
            addAction(CustomPlayerNotificationManager.ACTION_VOTE_UP_OUTLINE)
            addAction(CustomPlayerNotificationManager.ACTION_VOTE_UP_FILLED)
            addAction(CustomPlayerNotificationManager.ACTION_VOTE_DOWN_OUTLINE)
            addAction(CustomPlayerNotificationManager.ACTION_VOTE_DOWN_FILLED)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        serviceScope.launch {
            // Keeps the cookie and token that the cast messages read from the preferences current.
            loginRepository.get()
            if (mediaQueueRepository.stationKeys.isEmpty()) stationRepo.updateStations()
        }
        // Publishes the current queue right away so clients see session state before anything
        // plays.
        publishQueue()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        when (intent?.action) {
            Intent.ACTION_MEDIA_BUTTON -> MediaButtonReceiver.handleIntent(mediaSession, intent)
            ACTION_ALARM -> serviceScope.launch {
                if (mediaQueueRepository.stationKeys.isEmpty()) stationRepo.updateStations()
                shouldPlayAlarm = true
                // join waits for the whole play coroutine, so the flag is cleared only after the
                // alarm start has run.
                playFromMediaId(getAlarmChannelKey(), true).join()
                // The flag holds for the alarm's own start only (a cast or unplayable station doesn't use it).
                shouldPlayAlarm = false
            }
            // A missing seconds extra defaults to 0, which cancels the timer.
            ACTION_SLEEP_TIMER -> startSleepTimer(intent.getIntExtra(EXTRA_SLEEP_TIMER_SECONDS, 0))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Handler messages and timers are stopped first so none fires into the player released
        // below.
        mainHandler?.removeCallbacksAndMessages(null)
        stopPrerollCountdown()
        sleepTimer?.cancel()
        playerNotificationManager?.stop()
        mediaQueueRepository.podcastEventLiveData.removeObserver(podcastObserver)
        chromeCastManager.chromeCastState.removeObserver(castStateObserver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(votedReceiver)
        unregisterReceiver(volumeReceiver)
        unregisterReceiver(voteActionReceiver)
        // Detaches the player so the connector stops forwarding commands before the session and
        // player are released.
        mediaSessionConnector.setPlayer(null)
        mediaSession?.run {
            isActive = false
            release()
        }
        player?.release()
        player = null
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // Android Auto (not this app's own browser) gets the root menu fetched while it connects.
        if (clientPackageName != packageName) serviceScope.launch { fetchAutoRootContent() }
        // Every client, whatever its package, gets the same root ID.
        return BrowserRoot(AUTO_ROOT_ID, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // detach lets the result be sent from the coroutine after onLoadChildren has returned.
        result.detach()
        serviceScope.launch {
            if (parentId == AUTO_ROOT_ID) {
                RootTabListAndSendResult(false, this@AudioPlayerService, result).run()
            } else {
                // A missing or empty list triggers a refresh of all subviews before the answer; an
                // unknown parentId still gets an empty list.
                if (contentChildren[parentId].isNullOrEmpty()) refreshSubviews()
                result.sendResult(contentChildren[parentId].orEmpty().toMutableList())
            }
        }
    }

    /** Fetches the subviews and lists their items under the tabs. */
    private suspend fun refreshSubviews() {
        // The timestamp is taken after the fetch completes, and the map is then rebuilt for every
        // tab, not just the one asked for.
        fetchSubviewJsons()
        subviewsLastFetchedAt = System.currentTimeMillis()
        createContentChildrenMap(autoRootTabMap.values.toList())
    }

    /**
     * A station tab lists its stations, a subview tab the items fetched for it.
     */
    fun createContentChildrenMap(tabs: List<AutoRootTab>) {
        // Replaces each listed tab's entry; tabs not in the list keep their old children.
        tabs.forEach { tab -> contentChildren[tab.key] = mediaQueueRepository.getMediaItemsForAutoContentItems(autoItems(tab)) }
    }

    /**
     * Tabs typed "stations" are built from the repository's station items, and mapNotNull drops
     * keys without a StationQueueItem; every other type reads the subview items stored under the
     * tab key.
     */
    private fun autoItems(tab: AutoRootTab): List<AutoContentItem> = if (tab.type == "stations") {
        tab.stationKeys.mapNotNull { key ->
            (mediaQueueRepository.getStationQueueItem(key) as? StationQueueItem)?.station
                ?.let { AutoContentItem(it.key, it.name, image = it.image, sound = it.stream, type = "station") }
        }
    } else autoRepository.getSubviewItems(tab.key)

    suspend fun compareAutoAndStationsCache(tabs: List<AutoRootTab>): Boolean {
        val cachedKeys = stationDao.getAllStationsSuspend().map { it.key }.toSet()
        // True only if every station key of every tab is in the database cache; with no tabs or no
        // keys, all() returns true.
        return tabs.flatMap { it.stationKeys }.all { it in cachedKeys }
    }

    /**
     * Uniformly random from 1 minute up to, but not including, 5 minutes.
     */
    fun randomFetchInterval() = Random.nextLong(60_000L, 300_000L)

    override fun onPlayAutoNewsItem() {
        serviceScope.launch { playAutoNewsItem(autoRepository.getNewsItems()) }
    }

    override fun onPlayAutoTrafficItem() {
        serviceScope.launch { playAutoTrafficItem(autoRepository.getTrafficItems()) }
    }

    /**
     * Returns the launched Job, which ACTION_ALARM joins.
     */
    private fun playFromMediaId(mediaId: String, playWhenReady: Boolean) = serviceScope.launch {
        if (mediaQueueRepository.stationKeys.isEmpty()) stationRepo.updateStations()
        val isStation = mediaQueueRepository.getStationQueueItem(mediaId) != null
        if (isStation && (mediaQueueRepository.isPodcastMode || mediaQueueRepository.isVideoMode)) {
            LeaveModesRunnable(this@AudioPlayerService).run()
        }
        // An Android Auto item's tab becomes the playlist.
        val autoItems = autoRootTabMap.values.map { autoItems(it) }.firstOrNull { items -> items.any { it.key == mediaId } }.orEmpty()
        // The first tab that contains the ID provides the playlist, or an empty list if no tab
        // does; a false return stops here and leaves the queue and player untouched.
        if (!mediaQueueRepository.playFromMediaId(mediaId, autoItems)) return@launch
        publishQueue()
        updateMediaSessionCustomActions()
        // A connected cast device is prepared instead of the local player; otherwise the
        // dispatcher applies playWhenReady locally.
        if (chromeCastManager.chromeCastState.value.isConnected()) {
            updateChromeCastForPrepare()
        } else {
            player?.let { mControlDispatcher.dispatchSetPlayWhenReady(it, playWhenReady) }
        }
    }

    /**
     * Prepares the player with uri unless it holds it already. A station with a VAST url first
     * plays its preroll (started asynchronously, so false is returned and the player waits); the
     * alarm plays without one.
     */
    fun preparePlayerFromUri(uri: Uri, shouldPlayAlarm: Boolean = false): Boolean {
        // Without a player there is nothing to prepare, and false is returned.
        val player = player ?: return false
        // Drops any pending preroll first; this also clears preparedUri when a stream was waiting.
        stopPrerollCountdown()
        // Same uri and a player that isn't idle means nothing is reloaded, so resuming after a
        // pause keeps the buffered stream, while after a stop (STATE_IDLE) the same uri is
        // prepared again.
        if (uri.toString() == preparedUri && player.playbackState != Player.STATE_IDLE) return true
        preparedUri = uri.toString()
        val dataSourceFactory = DefaultDataSourceFactory(this, getString(R.string.app_name))
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        // In Android Auto mode the station comes from the auto item's key; otherwise the
        // repository's current item is used.
        val mediaQueueItem = currentStationItem() ?: mediaQueueRepository.currentQueueItem
        if (mediaQueueItem is StationQueueItem) {
            // Polling starts before any preroll so now-playing is already fetched when the stream
            // begins.
            startPlaylistEventUpdates()
            // An alarm start or a blank VAST field means no preroll.
            if (!shouldPlayAlarm && mediaQueueItem.station.vast.isNotBlank()) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                serviceScope.launch {
                    // From here the preroll path runs asynchronously with the time of the request,
                    // and the player is not prepared in this call.
                    startPlayerFromUri(prefs, mediaQueueItem, uri, dataSourceFactory, mediaSource, System.currentTimeMillis())
                }
                return false
            }
        } else {
            // Now playing belongs to stations.
            playlistEventJob?.cancel()
            playlistEventResponse = null
            mediaQueueRepository.resetEventMetadata()
        }
        if (mediaQueueRepository.isPodcastMode) {
            // The saved position is in seconds: 12.5 becomes 12500 ms, and a missing podcast
            // starts at 0.
            podcastCurrentPlayerPositionInMs = ((mediaQueueRepository.currentPodcast?.playbackPosition ?: 0.0) * 1000).toLong()
            lastPodcastUri = uri.toString()
        }
        // Stations always start at 0; only podcasts resume at their saved offset.
        player.setMediaSource(mediaSource, if (mediaQueueRepository.isPodcastMode) podcastCurrentPlayerPositionInMs else 0L)
        player.prepare()
        return true
    }

    /**
     * Runs before each prepare and from onDestroy; with no stream waiting, only the countdown is
     * cancelled.
     */
    fun stopPrerollCountdown() {
        prerollCountDownTimer?.cancel()
        prerollCountDownTimer = null
        if (uriToStreamAfterPreroll != null) {
            // An interrupted preroll is dropped: the next play prepares the station again.
            uriToStreamAfterPreroll = null
            preparedUri = null
            mediaQueueRepository.adsWizzAd = null
        }
    }

    /**
     * Runs when a preroll ends or fails. stopPrerollCountdown nulls preparedUri, so the stream uri
     * must be recorded after it and not before.
     */
    private fun playStreamAfterPreroll() {
        val uri = uriToStreamAfterPreroll ?: return
        stopPrerollCountdown()
        preparedUri = uri.toString()
        player?.setMediaItem(MediaItem.fromUri(uri))
        player?.prepare()
        player?.play()
    }

    /**
     * Items without a media uri give Uri.EMPTY instead of null.
     */
    fun getStreamUriFromMediaDescription(description: MediaDescriptionCompat): Uri = description.mediaUri ?: Uri.EMPTY

    /**
     * Pushes the repository's queue and has the connector rebuild metadata (through
     * currentMetadata) and playback state; it follows queue and description changes.
     */
    fun publishQueue() {
        mediaSession?.setQueue(mediaQueueRepository.queue)
        mediaSessionConnector.invalidateMediaSessionMetadata()
        mediaSessionConnector.invalidateMediaSessionPlaybackState()
    }

    /**
     * Android Auto shows news, traffic, votes and bookmark for live items, ten-second skips for
     * podcast episodes; outside Android Auto the notification has its own actions.
     */
    fun updateMediaSessionCustomActions() {
        // The list is rebuilt on each call, so outside Android Auto mode it is empty and earlier
        // actions are removed from the session.
        val providers = mutableListOf<MediaSessionConnector.CustomActionProvider>()
        val autoItem = mediaQueueRepository.currentAutoQueueItem
        if (mediaQueueRepository.isAutoPlaylistMode) {
            if (autoItem?.isPodcastEpisode == true) {
                providers += RewindActionProvider(this)
                providers += FastForwardActionProvider(this)
            } else {
                providers += NewsActionProvider(this)
                providers += TrafficActionProvider(this)
                val dminfos = playlistEventResponse?.current?.dminfos
                val masterId = dminfos?.masterid
                // Vote and bookmark need the song's master ID; without one, a live item shows only
                // news and traffic.
                if (!masterId.isNullOrBlank()) {
                    // The saved vote passes true to ThumbUp only for "like" and to ThumbDown only
                    // for "dislike".
                    val vote = VotingApi.getSavedVotingActionForSongMasterId(masterId)
                    // A missing song ID or station key is passed as an empty string.
                    val songId = dminfos.id ?: ""
                    val stationKey = autoItem?.key ?: ""
                    providers += ThumbUpActionProvider(this, vote == "like", votingApi, masterId, songId, stationKey)
                    providers += ThumbDownActionProvider(this, vote == "dislike", votingApi, masterId, songId, stationKey)
                    providers += BookmarkActionProvider(this, bookmarkApi, masterId, songId)
                }
            }
        }
        mediaSessionConnector.setCustomActionProviders(*providers.toTypedArray())
    }

    /**
     * The station behind the current item, or null for podcasts, videos and non-station Android
     * Auto items.
     */
    private fun currentStationItem(): StationQueueItem? =
        if (mediaQueueRepository.isAutoPlaylistMode) {
            mediaQueueRepository.currentAutoQueueItem?.let { mediaQueueRepository.getStationQueueItem(it.key) } as? StationQueueItem
        } else mediaQueueRepository.currentQueueItem as? StationQueueItem

    /**
     * Fetches what the current station plays now, and again every 30 seconds while it is played.
     */
    private fun startPlaylistEventUpdates() {
        // Cancels any earlier loop so only one poll runs at a time.
        playlistEventJob?.cancel()
        playlistEventJob = serviceScope.launch {
            while (true) {
                // The loop ends once the current item is no longer a station or podcast or video
                // mode is on; only another startPlaylistEventUpdates call restarts it.
                val station = currentStationItem()?.station ?: break
                if (mediaQueueRepository.isPodcastMode || mediaQueueRepository.isVideoMode) break
                // The position is read before the network call, so the response is applied to the
                // item that was active when this round began.
                val position = mediaQueueRepository.activeQueueItemId.toInt()
                // A station without a playlist url leaves the response null, which resets the
                // event metadata.
                playlistEventResponse = station.playlistUrl?.let { playlistEventApi.getPlaylistEvent(it) }
                applyPlaylistMetadata(position)
                delay(PLAYLIST_EVENT_INTERVAL_MS)
            }
        }
    }

    private fun startSleepTimer(seconds: Int) {
        sleepTimer?.cancel()
        sleepTimer = null
        // Example: 90 seconds gives a 90000 ms countdown; zero or a negative value only cancels
        // and reports -1 to the repository.
        if (seconds > 0) {
            sleepTimer = SleepTimerCountDownTimer(seconds * 1000L, this).also { it.start() }
        } else {
            mediaQueueRepository.setSleepTimerSeconds(-1)
        }
    }

    /**
     * An Android Auto item is tracked against that item, Android Auto mode without an item is
     * tracked generically, podcasts and videos are tracked without a station, and live radio is
     * tracked with the station key (empty if unknown).
     */
    private suspend fun trackVolume(direction: String, volume: Int) {
        val autoItem = mediaQueueRepository.currentAutoQueueItem
        when {
            mediaQueueRepository.isAutoPlaylistMode && autoItem != null -> trackAutoQueueVolumeChange(autoItem, direction, volume)
            mediaQueueRepository.isAutoPlaylistMode -> trackAutoVolumeChange(direction, volume)
            mediaQueueRepository.isPodcastMode || mediaQueueRepository.isVideoMode -> trackVolumeChange(direction, volume)
            else -> trackVolumeChange(mediaQueueRepository.currentStationAsLiveData.value?.key ?: "", direction, volume)
        }
    }

    /**
     * Shared body of all queue skips: sendPosition reports an Android Auto podcast episode's
     * position, castSkip informs a connected device, and move changes the repository's queue.
     */
    private fun skip(
        player: Player,
        controlDispatcher: ControlDispatcher,
        sendPosition: suspend (AutoContentItem, Int) -> Unit,
        castSkip: suspend () -> Unit,
        move: () -> Unit,
    ) {
        val autoItem = mediaQueueRepository.currentAutoQueueItem
        if (mediaQueueRepository.isAutoPlaylistMode && autoItem?.isPodcastEpisode == true) {
            // Read before move(), so the position belongs to the episode being left.
            val position = player.currentPosition.toInt()
            serviceScope.launch { sendPosition(autoItem, position) }
        }
        val casting = chromeCastManager.chromeCastState.value.isConnected()
        // While a podcast is cast, the skip message moves the queue (createMessageForSkipItem).
        if (!casting || !mediaQueueRepository.isPodcastMode) move()
        // Queue and actions are published at once, before any cast round trip finishes; the cast
        // branch publishes again afterwards.
        publishQueue()
        updateMediaSessionCustomActions()
        if (casting) {
            serviceScope.launch {
                castSkip()
                publishQueue()
            }
        } else if (player.playWhenReady) {
            controlDispatcher.dispatchSetPlayWhenReady(player, true)
        } else if (currentStationItem() != null) {
            startPlaylistEventUpdates()
        }
        playerNotificationManager?.invalidate()
    }

    /**
     * Queue moves for the notification directly and for the session through sessionQueueNavigator.
     */
    private val queueNavigator = object : MediaSessionConnector.QueueNavigator {
        // Queue actions the session advertises, combined as bit flags.
        override fun getSupportedQueueNavigatorActions(player: Player) = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM

        override fun onTimelineChanged(player: Player) {}

        override fun onCurrentWindowIndexChanged(player: Player) {}

        override fun onCommand(player: Player, controlDispatcher: ControlDispatcher, command: String, extras: Bundle?, cb: ResultReceiver?) = false

        // The repository decides the active item, not ExoPlayer's timeline, since the player is
        // given one media source at a time.
        override fun getActiveQueueItemId(player: Player?) = mediaQueueRepository.activeQueueItemId

        override fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher) = skip(
            player, controlDispatcher, { item, position -> sendPlaybackPositionOnSkipToPrevious(item, position, player) },
            { skipToPreviousMedia() }) { mediaQueueRepository.skipToPrevious() }

        override fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher) = skip(
            player, controlDispatcher, { item, position -> sendPlaybackPositionOnSkipToNext(item, position, player) },
            {
                // After END_OF_STREAM the device went on by itself: the queue follows it.
                val finished = chromeCastManager.finishedStreamFromCast.value?.endedReason == "END_OF_STREAM"
                if (mediaQueueRepository.isPodcastMode && finished) mediaQueueRepository.skipToNext()
                skipToNextMedia()
            }) { mediaQueueRepository.skipToNext() }

        // A cast podcast skips by ID, because move() was left out for it; other cast media follow
        // the repository's new current item.
        override fun onSkipToQueueItem(player: Player, controlDispatcher: ControlDispatcher, id: Long) = skip(
            player, controlDispatcher, { item, position -> sendPlaybackPositionOnSkipToQueueItem(item, position, player) },
            { if (mediaQueueRepository.isPodcastMode) skipToQueueItemPodcast(id) else skipToQueueItemMedia() }
        ) { mediaQueueRepository.skipToQueueItem(id) }
    }

    // The session's skips go through the control dispatcher to the notification manager's rules, as 2.14's
    // TimelineQueueNavigator does; those rules move the queue through queueNavigator.
    private val sessionQueueNavigator = object : MediaSessionConnector.QueueNavigator by queueNavigator {
        // Only previous and next are rerouted; the queue-item skip and every other call go
        // straight to queueNavigator by delegation.
        override fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher) {
            controlDispatcher.dispatchPrevious(player)
        }

        override fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher) {
            controlDispatcher.dispatchNext(player)
        }
    }

    private val playbackPreparer = object : MediaSessionConnector.PlaybackPreparer {
        // Only play-from-media-ID is advertised; plain prepare, search and uri requests do
        // nothing.
        override fun getSupportedPrepareActions() = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

        override fun onPrepare(playWhenReady: Boolean) {}

        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
            playFromMediaId(mediaId, playWhenReady)
        }

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {}

        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {}

        override fun onCommand(player: Player, controlDispatcher: ControlDispatcher, command: String, extras: Bundle?, cb: ResultReceiver?) = false
    }

    private fun currentMetadata(): MediaMetadataCompat {
        val description = mediaQueueRepository.currentMediaDescription
        // ExoPlayer reports an unknown duration as a negative value, so only a positive podcast
        // duration is published and everything else gets -1.
        val duration = player?.duration ?: -1L
        return MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.mediaId)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, description.title?.toString())
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, description.subtitle?.toString())
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.title?.toString())
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.subtitle?.toString())
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, description.iconBitmap)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, if (mediaQueueRepository.isPodcastMode && duration > 0) duration else -1L)
            .build()
    }

    /**
     * Request code 0 with an immutable flag, so each call yields the same intent opening
     * MainHostActivity.
     */
    private fun contentIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainHostActivity::class.java), PendingIntent.FLAG_IMMUTABLE
    )

    private val descriptionAdapter = object : CustomPlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player) = mediaQueueRepository.currentMediaDescription.title?.toString()

        override fun getCurrentContentText(player: Player) = mediaQueueRepository.currentMediaDescription.subtitle?.toString()

        override fun createCurrentContentIntent(player: Player) = contentIntent()

        // Returns a bitmap to show now, or null while one loads; later bitmaps reach the
        // notification through callback.
        override fun getCurrentLargeIcon(player: Player, callback: CustomPlayerNotificationManager.BitmapCallback): Bitmap? {
            val manager = playerNotificationManager ?: return null
            // While a video is cast, only its first image is loaded into the manager and no icon
            // is returned here.
            if (chromeCastManager.chromeCastState.value.isConnected() && mediaQueueRepository.isVideoMode) {
                mediaQueueRepository.videoEventLiveData.value?.video?.firstOrNull()?.image?.let { manager.loadBitmap(it) }
                return null
            }
            val description = mediaQueueRepository.currentMediaDescription
            val bitmap = description.iconBitmap
            if (bitmap != null) {
                // Posted: the notification that asked is still being built.
                mainHandler?.post { onBitmap(callback, manager, bitmap) }
            } else if (description.iconUri != null) {
                // No bitmap yet: Glide loads iconUri and LargeIconTarget passes the result to
                // callback, while null is returned for now.
                Glide.with(applicationContext).asBitmap().load(description.iconUri).into(LargeIconTarget(callback))
            }
            return bitmap
        }
    }

    private val notificationListener = object : CustomPlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
            // Only the first ongoing post promotes the service; startForegroundService keeps it
            // started when browser clients unbind, and startForeground must follow it.
            if (ongoing && !isForeground) {
                ContextCompat.startForegroundService(applicationContext, Intent(applicationContext, AudioPlayerService::class.java))
                ServiceCompat.startForeground(
                    this@AudioPlayerService, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                )
                isForeground = true
            } else if (!ongoing && isForeground) {
                onLeaveForeground()
            }
        }

        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            ServiceCompat.stopForeground(this@AudioPlayerService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            isForeground = false
            // A user dismissal also stops the service; a cancel from code leaves it running.
            if (dismissedByUser) stopSelf()
        }

        override fun onLeaveForeground() {
            ServiceCompat.stopForeground(this@AudioPlayerService, ServiceCompat.STOP_FOREGROUND_DETACH)
            isForeground = false
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val ad = mediaQueueRepository.adsWizzAd
            // The countdown starts once, when the preroll actually plays: durationInSeconds of 20
            // gives 20000 ms. The ad tracking is sent alongside.
            if (isPlaying && uriToStreamAfterPreroll != null && prerollCountDownTimer == null && ad != null) {
                prerollCountDownTimer = PrerollCountDownTimer(this@AudioPlayerService, ad.durationInSeconds * 1000L).also { it.start() }
                serviceScope.launch { trackAdswizzAd(ad) }
            }
            // The notification's podcast rules read the played milliseconds, published once a second.
            podcastProgressJob?.cancel()
            // Every play-state change cancels the loop, and it restarts only for a podcast that is
            // playing.
            if (isPlaying && mediaQueueRepository.isPodcastMode) podcastProgressJob = serviceScope.launch {
                while (true) {
                    mediaQueueRepository.podcastPastMilliseconds = player?.currentPosition?.toInt() ?: 0
                    delay(1000)
                }
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // A station played again (also after the pause while its preroll is fetched) is polled again.
            if (playWhenReady && playlistEventJob?.isActive != true && currentStationItem() != null) startPlaylistEventUpdates()
            // Only a pause gets past this point, and it stops the now-playing poll.
            if (playWhenReady) return
            playlistEventJob?.cancel()
            // A paused podcast's position goes to the backend.
            val autoItem = mediaQueueRepository.currentAutoQueueItem
            if (mediaQueueRepository.isAutoPlaylistMode && autoItem?.isPodcastEpisode == true) {
                serviceScope.launch { sendAutoPlaybackPosition(this@AudioPlayerService, autoItem.key) }
            } else if (mediaQueueRepository.isPodcastMode) {
                serviceScope.launch { sendPlayerDataToFfh(this@AudioPlayerService) }
            }
        }

        override fun onPlaybackStateChanged(state: Int) {
            // A stop that empties the player (the session's, as at the sleep timer's end) leaves no notification.
            if (state == Player.STATE_IDLE && player?.currentTimeline?.isEmpty == true) playerNotificationManager?.stopNotification(false)
            if (state != Player.STATE_ENDED) return
            // An ending preroll switches to the stream instead of moving the queue.
            if (uriToStreamAfterPreroll != null) return playStreamAfterPreroll()
            // While casting, the device's end moves the queue, not the idle local player's.
            if (chromeCastManager.chromeCastState.value.isConnected()) return
            val player = player ?: return
            val autoItem = mediaQueueRepository.currentAutoQueueItem
            // An Android Auto item reports its position and advances at once; a podcast sends its
            // full duration as the position and advances only after that send completes.
            if (mediaQueueRepository.isAutoPlaylistMode && autoItem != null) {
                serviceScope.launch { sendAutoQueueItemPosition(this@AudioPlayerService, autoItem) }
                queueNavigator.onSkipToNext(player, mControlDispatcher)
            } else if (mediaQueueRepository.isPodcastMode) {
                serviceScope.launch {
                    sendDataToFfhApi(this@AudioPlayerService, player.duration.toInt(), player.duration)
                    queueNavigator.onSkipToNext(player, mControlDispatcher)
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            Timber.e(error, "onPlayerError")
            // A preroll that can't be played gives way to the stream.
            if (uriToStreamAfterPreroll != null) playStreamAfterPreroll()
        }
    }

    private val podcastObserver = Observer<PodcastHolder> { holder ->
        val player = player ?: return@Observer
        // Null holders and holders not flagged play are ignored.
        if (holder?.play != true) return@Observer
        // Prepared again, so the podcast starts at the asked position.
        preparedUri = null
        if (chromeCastManager.chromeCastState.value.isConnected()) {
            // The device gets the podcast playlist, which starts the current podcast at its position.
            serviceScope.launch { updateChromeCastForPrepare() }
        } else {
            mControlDispatcher.dispatchSetPlayWhenReady(player, true)
        }
        publishQueue()
    }

    private val castStateObserver = Observer<Int?> { state ->
        // The cast device takes over: the local player stops so the two don't play at once.
        if (state.isConnected()) player?.pause()
    }

    private val votedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updateMediaSessionCustomActions()
    }

    private val voteActionReceiver = CustomMediaButtonReceiver()

    private val volumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only music-stream changes count; other streams and a missing type extra are ignored.
            if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) != AudioManager.STREAM_MUSIC) return
            val volume = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, 0)
            val previous = intent.getIntExtra(EXTRA_PREV_VOLUME_STREAM_VALUE, volume)
            // A broadcast without a previous value counts as unchanged and is ignored.
            if (volume == previous) return
            val max = (getSystemService(AUDIO_SERVICE) as AudioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Scales to percent with integer division: 7 of 15 gives 46; a zero maximum falls back
            // to the raw level.
            val volumeForTracking = if (max > 0) volume * 100 / max else volume
            serviceScope.launch { trackVolume(if (volume > previous) "up" else "down", volumeForTracking) }
        }
    }

    companion object {
        const val NOTIFICATION_ID = 4711
        const val AUTO_ROOT_ID = "root"
        const val ACTION_ALARM = "de.garmemex.hitradioffh.audio.ALARM"
        const val ACTION_SLEEP_TIMER = "de.garmemex.hitradioffh.audio.SLEEP_TIMER"
        const val EXTRA_SLEEP_TIMER_SECONDS = "seconds"
        const val PLAYLIST_EVENT_INTERVAL_MS = 30_000L
        /**
         * Platform volume broadcast and its extras, read by volumeReceiver.
         */
        const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"
        const val EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"
        const val EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE"
        const val EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE"
    }
}

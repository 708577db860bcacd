package de.garmemex.hitradioffh.audio

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.session.MediaButtonReceiver
import androidx.preference.PreferenceManager
import com.beust.klaxon.json
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.R as ExoR
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.audio.repository.Video
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.chromecast.ChromeCastPlayerState
import de.garmemex.hitradioffh.chromecast.MessageFromCastFinished
import de.garmemex.hitradioffh.chromecast.MessageFromCastMetaData
import de.garmemex.hitradioffh.chromecast.MessageFromCastMusicVote
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.chromecast.isNotConnected
import de.garmemex.hitradioffh.tracking.trackPodcast
import de.garmemex.hitradioffh.voting.VotingApi
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The caller supplies every collaborator. notificationId is the single id used for every notify
 * and cancel call, and channelId names the channel given to each new builder. player,
 * controlDispatcher and queueNavigator drive local playback, while chromeCastManager owns the
 * cast-side LiveData this class observes.
 */
class CustomPlayerNotificationManager(
    val context: Context,
    val mediaQueueRepository: MediaQueueRepository,
    val queueNavigator: MediaSessionConnector.QueueNavigator,
    val mediaDescriptionAdapter: MediaDescriptionAdapter,
    val player: Player,
    val controlDispatcher: ControlDispatcher,
    val notificationListener: NotificationListener,
    val channelId: String,
    val channelNameId: Int,
    val notificationId: Int,
    val mediaSessionToken: MediaSessionCompat.Token,
    val votingApi: VotingApi,
    val chromeCastManager: ChromeCastManager
) {

    // Chromecast metadata
    var songId: String? = null
    /**
     * The cast fields are written only by metadataCastObserver, and only while the cast player
     * reports PLAYING. They go back to null on each cast-state change, on any cast player state
     * other than BUFFERING or PLAYING, and after previous() or next() while connected.
     */
    var bitmapFromCast: Bitmap? = null
    var artist: String? = null
    /**
     * While connected, getCurrentSongMasterId returns this value, and getActions shows the vote
     * buttons only when it is non-blank. A cleared value therefore hides the thumbs until the next
     * metadata message arrives.
     */
    var songMasterId: String? = null
    var title: String? = null

    /**
     * One handle shared by the artwork download and by every cast seek. Each new launch cancels
     * the previous job, so a seek can cancel a pending artwork download and the reverse.
     * removeObservers cancels whatever is still running.
     */
    var job: Job? = null
    /**
     * The four cast observers are created together in createCastObservers on every connect.
     * removeObservers therefore checks only whether playerStateCastObserver is initialized before
     * it detaches all four.
     */
    lateinit var playerStateCastObserver: Observer<ChromeCastPlayerState>
    lateinit var finishedStreamCastObserver: Observer<MessageFromCastFinished>
    lateinit var timeUpdateObserver: Observer<Double>
    lateinit var metadataCastObserver: Observer<MessageFromCastMetaData>
    lateinit var musicCastObserver: Observer<MessageFromCastMusicVote>
    /**
     * Created in initObservers and attached with observeForever. It stays attached until stop()
     * removes it, unlike the four observers above, which are detached on every disconnect.
     */
    lateinit var castStateObserver: Observer<Int>

    /**
     * The plain action strings label the notification buttons and key playbackActions. getActions
     * returns them in display order. The LOCAL_ variants are the only actions
     * NotificationBroadcastReceiver matches.
     */
    companion object {
        /**
         * The action which starts playback.
         */
        val ACTION_PLAY = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.play"

        /**
         * The action which pauses playback.
         */
        val ACTION_PAUSE = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.pause"

        /**
         * The action which skips to the previous item in the timeline.
         */
        val ACTION_PREVIOUS = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.previous"

        /**
         * The action which skips to the next item in the timeline.
         */
        val ACTION_NEXT = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.next"
        // Each vote direction has an outline and a filled variant. getActions picks the filled one
        // when the saved vote for the current master id matches that direction, so the icon shows
        // an existing vote.
        val ACTION_VOTE_UP_OUTLINE = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.up_outline"
        val ACTION_VOTE_UP_FILLED = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.up_filled"
        val ACTION_VOTE_DOWN_OUTLINE = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.down_outline"
        val ACTION_VOTE_DOWN_FILLED = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.down_filled"
        // The ten-second buttons are mapped in createPlaybackActions to media-button rewind and
        // fast-forward intents, not to custom broadcasts.
        val ACTION_TEN_SECONDS_BACK = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.ten_seconds_back"
        val ACTION_TEN_SECONDS_FORWARD = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.ten_seconds_forward"
        // Sent through dismissPendingIntent, which createNotification sets as the delete intent
        // that fires when the user swipes the notification away.
        val ACTION_DISMISS = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.dismiss"

        // Every PendingIntent built by createCustomBroadcastIntent carries instanceId in this
        // extra.
        val EXTRA_INSTANCE_ID = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.extra_instance_id"

        // These local actions go into intentFilter, and start() registers that filter with
        // LocalBroadcastManager, so they are only received from senders inside this process.
        val LOCAL_ACTION_VOTE_UP_OUTLINE =
            "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.up_outline.local"
        val LOCAL_ACTION_VOTE_UP_FILLED =
            "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.up_filled.local"
        val LOCAL_ACTION_VOTE_DOWN_OUTLINE =
            "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.down_outline.local"
        val LOCAL_ACTION_VOTE_DOWN_FILLED =
            "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.down_filled.local"
        // Matched by NotificationBroadcastReceiver, which cancels the notification with
        // dismissedByUser set to true.
        val LOCAL_ACTION_DISMISS = "de.boostix.app.android.radio.planetradio.CustomPlayerNotificationManager.dismiss.local"
    }

    /**
     * Assigned anew in every start() call. It repaints the notification whenever VotingApi
     * broadcasts EVENT_VOTED, so the thumb icons switch between outline and filled after a vote is
     * saved.
     */
    private lateinit var votedEventReceiver: BroadcastReceiver

    var skipNextTimelineChange = true

    /**
     * Every notify and cancel goes through this instance, always with notificationId, so each
     * update replaces the one notification.
     */
    val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
    private val notificationBroadcastReceiver = NotificationBroadcastReceiver()
    /**
     * Null until the first createNotification. It is replaced with a fresh builder whenever the
     * action list differs from builderActionNames, so actions are added only once per builder.
     * Otherwise it is reused and only its content setters run again.
     */
    var builder: NotificationCompat.Builder? = null
    var builderActionNames: List<String> = listOf()
    /**
     * Incremented each time createNotification asks for a large icon. Each BitmapCallback keeps
     * the value it was created with. For example, after requests 3 and 4, a bitmap arriving for
     * tag 3 is ignored because the current tag is 4.
     */
    var currentNotificationTag = 0
    /**
     * Used as the PendingIntent request code and as the EXTRA_INSTANCE_ID value. It is declared
     * before playbackActions and dismissPendingIntent because Kotlin runs property initializers in
     * declaration order.
     */
    val instanceId = hashCode()
    /**
     * stopNotification sets this to false so that a bitmap delivered after the cancel cannot post
     * the notification again. createNotification sets it to true whenever it starts a new bitmap
     * request.
     */
    var shouldUpdateWithBitmap = true
    /**
     * Built once at construction. createNotification only looks actions up here by name, so the
     * insertion order of the map does not affect the button order.
     */
    val playbackActions: Map<String, NotificationCompat.Action> = createPlaybackActions(context, instanceId)
    val dismissPendingIntent: PendingIntent = createCustomBroadcastIntent(ACTION_DISMISS, context, instanceId)
    /**
     * start() seeds this from the player. onPlayerStateChanged compares against it so that only a
     * real change of playWhenReady causes a repaint.
     */
    var wasPlayWhenReady = false
    var lastPlaybackState = 0
    /**
     * Registers only the LOCAL_ actions. The other action strings never reach
     * notificationBroadcastReceiver through this filter.
     */
    val intentFilter = IntentFilter().apply {
        addAction(LOCAL_ACTION_VOTE_UP_FILLED)
        addAction(LOCAL_ACTION_VOTE_UP_OUTLINE)
        addAction(LOCAL_ACTION_VOTE_DOWN_FILLED)
        addAction(LOCAL_ACTION_VOTE_DOWN_OUTLINE)

        addAction(LOCAL_ACTION_DISMISS)
    }

    /**
     * Must be called once before stop(). The player state is captured before the listener is
     * added, so the first onPlayerStateChanged repaints only if playWhenReady has actually
     * changed. initObservers runs last, and its observer can fire at once if the cast state
     * LiveData already holds a value.
     */
    fun start() {
        votedEventReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                startOrUpdateNotification()
            }
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.registerReceiver(votedEventReceiver, IntentFilter(VotingApi.EVENT_VOTED))
        localBroadcastManager.registerReceiver(notificationBroadcastReceiver, intentFilter)
        wasPlayWhenReady = player.playWhenReady
        lastPlaybackState = player.playbackState
        player.addListener(playerEventListener)
        initObservers()
    }

    /**
     * observeForever delivers the current value immediately when one is set, so the cast branch
     * below can already run during start(). The observer has no lifecycle owner and stays attached
     * until stop() removes it.
     */
    private fun initObservers() {
        val chromecastStateLiveData = chromeCastManager.chromeCastState
        // Every cast-state change first clears the cast metadata, so a song from an earlier
        // session never shows. On connect, fresh observer objects are created and attached. The
        // old ones are detached only through removeObservers, on disconnect or in stop().
        castStateObserver = Observer {
            songId = null
            songMasterId = null
            artist = null
            title = null
            bitmapFromCast = null

            if (it.isConnected()) {
                createCastObservers()
                chromeCastManager.playerState.observeForever(playerStateCastObserver)
                chromeCastManager.finishedStreamFromCast.observeForever(finishedStreamCastObserver)
                chromeCastManager.metadataFromCast.observeForever(metadataCastObserver)
                chromeCastManager.timeUpdate.observeForever(timeUpdateObserver)
            }

            // On disconnect the notification is first repainted from local player state and
            // repainted again through invalidate, then cancelled with dismissedByUser false. After
            // that the cast observers are detached and any running job is cancelled.
            if (it.isNotConnected()) {
                Timber.d("yesNotConnected")
                startOrUpdateNotification()
                invalidate(false)
                stopNotification(false)

                removeObservers()
            }
        }
        chromecastStateLiveData.observeForever(castStateObserver)
    }

    /**
     * Creates the four observers that castStateObserver attaches on connect. All of them read and
     * write the cast fields of this class and mediaQueueRepository, and they may fire in any
     * order.
     */
    private fun createCastObservers() {
        // Updates that arrive after a disconnect are ignored. Any state other than BUFFERING or
        // PLAYING, including a null state, clears the cast metadata. Each accepted update repaints
        // the notification so the play/pause button and the ongoing flag follow the cast player.
        playerStateCastObserver = Observer {
            if (chromeCastManager.chromeCastState.value.isConnected()) {
                Timber.d("addCastPlayerObserver${it}")
                if (it?.state != PlayerState.BUFFERING && it?.state != PlayerState.PLAYING) {
                    songId = null
                    songMasterId = null
                    artist = null
                    title = null
                    bitmapFromCast = null
                }
                startOrUpdateNotification()
            }
        }

        // Acts only in podcast mode, and only when not in video mode. An END_OF_STREAM reason
        // advances to the next podcast through next(). Any other ended reason is ignored.
        finishedStreamCastObserver = Observer<MessageFromCastFinished> {
            if (!mediaQueueRepository.isVideoMode() && mediaQueueRepository.isPodcastMode()) {
                if (it.endedReason == "END_OF_STREAM") {
                    next()
                }
            }
        }

        // The cast reports progress in seconds as a Double, and the value is stored in
        // milliseconds truncated to Int. For example, 12.3456 s becomes 12345 ms. Podcast mode is
        // checked before video mode, and null updates are dropped.
        timeUpdateObserver = Observer<Double> {
            if (mediaQueueRepository.isPodcastMode() && it != null) {
                Timber.d("chromeCastPlayerProgress${it}")
                mediaQueueRepository.podcastPastMilliseconds = (it * 1000).toInt()
            } else if (mediaQueueRepository.isVideoMode() && it != null) {
                Timber.d("chromeCastPlayerProgress${it}")
                mediaQueueRepository.videoPastMilliseconds = (it * 1000).toInt()
            }
        }

        // Messages are kept only while the cast player state is PLAYING; otherwise the cast fields
        // keep their previous values. If customData has no title or artist, the title falls back
        // to metadata.subtitle and the artist to metadata.title.
        metadataCastObserver = Observer {
            Timber.d("NotificationMasterId${it?.media?.customData?.masterSong}")
            if (chromeCastManager.playerState.value?.state == PlayerState.PLAYING) {
                songMasterId = it?.media?.customData?.masterSong
                songId = it?.media?.customData?.id
                title = it?.media?.customData?.title ?: it?.media?.metadata?.subtitle
                artist = it?.media?.customData?.artist ?: it?.media?.metadata?.title

                // Only the first image URL is used. A null or empty URL leaves bitmapFromCast
                // untouched and starts no download.
                val url = it?.media?.metadata?.images?.firstOrNull()?.url

                if (!url.isNullOrEmpty()) {
                    // Cancelling the earlier job keeps a slower, older download from overwriting
                    // the artwork of the newer song.
                    job?.cancel()
                    // Load the cast artwork and show it in the notification
                    job = GlobalScope.launch {
                        // Any network or decode failure becomes null through runCatching, and
                        // decodeStream also returns null for data it cannot read. In that case
                        // bitmapFromCast is cleared and no repaint happens. Only the repaint
                        // itself is moved to Dispatchers.Main.
                        val bitmap = runCatching {
                            URL(url).openStream().use { stream -> BitmapFactory.decodeStream(stream) }
                        }.getOrNull()
                        bitmapFromCast = bitmap
                        if (bitmap != null) {
                            withContext(Dispatchers.Main) {
                                startOrUpdateNotification(bitmap)
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Unregisters the receivers, the player listener and the cast observers, then cancels the
     * notification as not dismissed by the user.
     */
    fun stop() {
        // The receivers and the player listener are removed before the cancel at the end, so no
        // broadcast or player event can post the notification again afterwards. These lines throw
        // if start() never ran, because votedEventReceiver and castStateObserver are lateinit.
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.unregisterReceiver(votedEventReceiver)
        localBroadcastManager.unregisterReceiver(notificationBroadcastReceiver)
        player.removeListener(playerEventListener)
        chromeCastManager.chromeCastState.removeObserver(castStateObserver)
        removeObservers()
        stopNotification(false)
    }

    /**
     * Cancels the shared job, whether it is loading artwork or seeking the cast device. The
     * initialization check is needed because the cast observers exist only after a first connect,
     * and reading an unset lateinit property throws.
     */
    private fun removeObservers() {
        job?.cancel()

        if (this::playerStateCastObserver.isInitialized) {
            chromeCastManager.playerState.removeObserver(playerStateCastObserver)
            chromeCastManager.finishedStreamFromCast.removeObserver(finishedStreamCastObserver)
            chromeCastManager.metadataFromCast.removeObserver(metadataCastObserver)
            chromeCastManager.timeUpdate.removeObserver(timeUpdateObserver)
        }
    }

    /**
     * Transport and ten-second buttons fire media-button PendingIntents that the media session
     * handles. Vote buttons fire custom broadcasts built by createCustomBroadcastIntent. The
     * labels come from ExoPlayer UI resources for transport and from app resources for the rest.
     */
    fun createPlaybackActions(
        context: Context,
        instanceId: Int
    ): Map<String, NotificationCompat.Action> {
        val actions = LinkedHashMap<String, NotificationCompat.Action>()
        actions[ACTION_PLAY] =
            NotificationCompat.Action(
                ExoR.drawable.exo_notification_play,
                context.getString(ExoR.string.exo_controls_play_description),
                createBroadcastIntent(PlaybackStateCompat.ACTION_PLAY, context, instanceId)
            )
        actions[ACTION_PAUSE] =
            NotificationCompat.Action(
                ExoR.drawable.exo_notification_pause,
                context.getString(ExoR.string.exo_controls_pause_description),
                createBroadcastIntent(PlaybackStateCompat.ACTION_PAUSE, context, instanceId)
            )
        actions[ACTION_PREVIOUS] =
            NotificationCompat.Action(
                ExoR.drawable.exo_notification_previous,
                context.getString(ExoR.string.exo_controls_previous_description),
                createBroadcastIntent(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, context, instanceId)
            )
        actions[ACTION_NEXT] =
            NotificationCompat.Action(
                ExoR.drawable.exo_notification_next,
                context.getString(ExoR.string.exo_controls_next_description),
                createBroadcastIntent(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, context, instanceId)
            )
        actions[ACTION_VOTE_DOWN_OUTLINE] = NotificationCompat.Action(
            R.drawable.ic_thumb_down_outline,
            context.getString(R.string.auto_action_dislike),
            createCustomBroadcastIntent(ACTION_VOTE_DOWN_OUTLINE, context, instanceId)
        )
        actions[ACTION_VOTE_DOWN_FILLED] = NotificationCompat.Action(
            R.drawable.ic_thumb_down_filled,
            context.getString(R.string.auto_action_dislike),
            createCustomBroadcastIntent(ACTION_VOTE_DOWN_FILLED, context, instanceId)
        )
        actions[ACTION_VOTE_UP_OUTLINE] = NotificationCompat.Action(
            R.drawable.ic_thumb_up_outline,
            context.getString(R.string.auto_action_like),
            createCustomBroadcastIntent(ACTION_VOTE_UP_OUTLINE, context, instanceId)
        )
        actions[ACTION_VOTE_UP_FILLED] = NotificationCompat.Action(
            R.drawable.ic_thumb_up_filled,
            context.getString(R.string.auto_action_like),
            createCustomBroadcastIntent(ACTION_VOTE_UP_FILLED, context, instanceId)
        )
        actions[ACTION_TEN_SECONDS_BACK] = NotificationCompat.Action(
            R.drawable.ic_notification_zehn_zurueck,
            context.getString(R.string.ten_seconds_back_content_description),
            createBroadcastIntent(PlaybackStateCompat.ACTION_REWIND, context, instanceId)
        )
        actions[ACTION_TEN_SECONDS_FORWARD] = NotificationCompat.Action(
            R.drawable.ic_notification_zehn_vor,
            context.getString(R.string.ten_seconds_forward_content_description),
            createBroadcastIntent(PlaybackStateCompat.ACTION_FAST_FORWARD, context, instanceId)
        )

        return actions
    }

    /**
     * setPackage keeps the broadcast inside this app's package. All custom intents share the
     * request code instanceId. They still yield separate PendingIntents because their actions
     * differ, and FLAG_CANCEL_CURRENT replaces an earlier one with the same action. FLAG_IMMUTABLE
     * is required from Android 12 on.
     */
    private fun createCustomBroadcastIntent(
        action: String,
        context: Context,
        instanceId: Int
    ): PendingIntent {
        val intent = Intent(action).setPackage(context.packageName)
        intent.putExtra(EXTRA_INSTANCE_ID, instanceId)
        return PendingIntent.getBroadcast(
            context,
            instanceId,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Builds the PendingIntent through MediaButtonReceiver from a PlaybackStateCompat action
     * constant, so the press arrives as a media-button event for the media session.
     */
    private fun createBroadcastIntent(
        action: Long,
        context: Context,
        instanceId: Int
    ): PendingIntent {
        return MediaButtonReceiver.buildMediaButtonPendingIntent(context, action)
    }

    /**
     * Builds the button list in display order: optional thumb up, optional ten seconds back,
     * previous, play or pause, next, optional thumb down, optional ten seconds forward. Example: a
     * local live station whose current master id has a saved "like" gives up_filled, previous,
     * pause, next, down_outline. In podcast mode with no master id it gives ten_seconds_back,
     * previous, play or pause, next, ten_seconds_forward.
     */
    fun getActions(): List<String> {
        // The result decides between pause and play, so the buttons follow playWhenReady locally,
        // or the cast player state while connected.
        val shouldShowPauseButton = isPlaying()
        Timber.d("getActions: called isPlaying() = " + shouldShowPauseButton)
        val stringActions: MutableList<String> = ArrayList()

        // Without a cast device, the thumbs appear whenever the current event metadata has a
        // non-blank master id. A saved "like" gives the filled icon, and any other saved value or
        // none gives the outline icon.
        if (chromeCastManager.chromeCastState.value.isNotConnected()) {
            val masterId = getCurrentSongMasterId()
            if (masterId.isNotBlank()) {
                val vote = VotingApi.getSavedVotingActionForSongMasterId(masterId)
                if (!vote.isNullOrBlank())
                    when {
                        vote == "like" -> stringActions.add(ACTION_VOTE_UP_FILLED)
                        else -> stringActions.add(ACTION_VOTE_UP_OUTLINE)
                    }
                else
                    stringActions.add(ACTION_VOTE_UP_OUTLINE)
            }
        }

        // While connected, the thumbs also need the cast player to be PLAYING and a master id from
        // cast metadata. getCurrentSongMasterId returns that same songMasterId here.
        if (chromeCastManager.chromeCastState.value.isConnected() &&
            chromeCastManager.playerState.value?.state == PlayerState.PLAYING &&
            !songMasterId.isNullOrBlank()
        ) {
            val vote = VotingApi.getSavedVotingActionForSongMasterId(getCurrentSongMasterId())
            if (!vote.isNullOrBlank())
                when {
                    vote == "like" -> stringActions.add(ACTION_VOTE_UP_FILLED)
                    else -> stringActions.add(ACTION_VOTE_UP_OUTLINE)
                }
            else
                stringActions.add(ACTION_VOTE_UP_OUTLINE)
        }

        // Ten-second seeking is offered only in podcast or video mode; live stations never get
        // these buttons.
        if (mediaQueueRepository.isPodcastMode() || mediaQueueRepository.isVideoMode()) stringActions.add(
            ACTION_TEN_SECONDS_BACK
        )
        stringActions.add(ACTION_PREVIOUS)
        if (shouldShowPauseButton) {
            stringActions.add(ACTION_PAUSE)
        } else {
            stringActions.add(ACTION_PLAY)
        }
        stringActions.add(ACTION_NEXT)

        // Mirrors the thumb-up block, with the filled icon chosen only when the saved vote is
        // "dislike".
        if (chromeCastManager.chromeCastState.value.isNotConnected()) {
            val masterId = getCurrentSongMasterId()
            if (masterId.isNotBlank()) {
                val vote = VotingApi.getSavedVotingActionForSongMasterId(masterId)
                if (!vote.isNullOrBlank())
                    when {
                        vote == "dislike" -> stringActions.add(ACTION_VOTE_DOWN_FILLED)
                        else -> stringActions.add(ACTION_VOTE_DOWN_OUTLINE)
                    }
                else
                    stringActions.add(ACTION_VOTE_DOWN_OUTLINE)
            }
        }

        if (chromeCastManager.chromeCastState.value.isConnected() &&
            chromeCastManager.playerState.value?.state == PlayerState.PLAYING &&
            !songMasterId.isNullOrBlank()
        ) {
            val vote = VotingApi.getSavedVotingActionForSongMasterId(getCurrentSongMasterId())
            if (!vote.isNullOrBlank())
                when {
                    vote == "dislike" -> stringActions.add(ACTION_VOTE_DOWN_FILLED)
                    else -> stringActions.add(ACTION_VOTE_DOWN_OUTLINE)
                }
            else
                stringActions.add(ACTION_VOTE_DOWN_OUTLINE)
        }

        if (mediaQueueRepository.isPodcastMode() || mediaQueueRepository.isVideoMode()) stringActions.add(
            ACTION_TEN_SECONDS_FORWARD
        )
        return stringActions
    }

    /**
     * Picks previous, play or pause, and next for the collapsed view. Example: for up_outline,
     * previous, pause, next, down_outline the result is 1, 2, 3. For lists from getActions all
     * three are present whenever play or pause is. Without play or pause the compact view gets no
     * actions.
     */
    fun getActionIndicesForCompactView(actionNames: List<String>): IntArray {
        val pauseIndex = actionNames.indexOf(
            ACTION_PAUSE
        )
        val playIndex = actionNames.indexOf(
            ACTION_PLAY
        )
        val nextIndex = actionNames.indexOf(
            ACTION_NEXT
        )
        val previousIndex = actionNames.indexOf(
            ACTION_PREVIOUS
        )
        val actionIndices: IntArray

        if (pauseIndex != -1) { // Play/pause button is shown in compact mode.
            actionIndices = intArrayOf(previousIndex, pauseIndex, nextIndex)
        } else if (playIndex != -1) { // Play/pause button is shown in compact mode.
            actionIndices = intArrayOf(previousIndex, playIndex, nextIndex)
        } else {
            actionIndices = IntArray(0)
        }
        return actionIndices
    }

    /**
     * Without a cast device the notification is ongoing while the player is buffering or ready and
     * playWhenReady is true; a paused or ended player is not ongoing. While connected, the cast
     * player has to be PLAYING or BUFFERING.
     */
    fun getOngoing(player: Player): Boolean {
        if (chromeCastManager.chromeCastState.value.isNotConnected()) {
            val playbackState: Int = player.playbackState
            return ((playbackState == Player.STATE_BUFFERING
                    || playbackState == Player.STATE_READY)
                    && player.playWhenReady)
        } else {
            val state = chromeCastManager.playerState.value?.state
            Timber.d("Chromecast :: PlayerState" + state)
            return state == PlayerState.PLAYING || state == PlayerState.BUFFERING
        }
    }

    /**
     * In podcast mode with less than 3000 ms played, previous() steps back a podcast unless the
     * queue position is 0. At position 0, or with 3000 ms or more played, it restarts the current
     * podcast. Example: 2500 ms at position 2 moves to position 1, while 5000 ms at position 2
     * seeks to 0. A missing podcast event counts as position 0.
     */
    fun previous() {
        if (mediaQueueRepository.isPodcastMode()) {
            if (mediaQueueRepository.podcastPastMilliseconds < 3000) {
                // Previous podcast can be invoked
                if ((mediaQueueRepository.podcastEventLiveData.value?.position ?: 0) != 0) {

                    queueNavigator.onSkipToPrevious(player, controlDispatcher)
                    mediaQueueRepository.onPlayerSkipBackwardEvent()
                } else {
                    // Is first podcast -> seek to the beginning of the podcast
                    controlDispatcher.dispatchSeekTo(player, 0, 0)
                }
            } else {
                // Invoke seekTo(0)
                controlDispatcher.dispatchSeekTo(player, 0, 0)
            }

            // Podcast navigation marks a user interaction and reports it through sendDataToFfhApi
            // on a background coroutine, so the press itself does not wait on that call.
            mediaQueueRepository.userInteracted = true

            GlobalScope.launch {
                mediaQueueRepository.sendDataToFfhApi()
            }
        }

        // In video mode only the cast device is seeked, back to 0 and through the shared job. With
        // 3000 ms or more played nothing happens here.
        if (mediaQueueRepository.isVideoMode()) {
            if (mediaQueueRepository.videoPastMilliseconds < 3000) {

                job?.cancel()
                job = GlobalScope.launch {
                    chromeCastManager.seekToCast(0)
                }
            }
        }

        // Live stations skip straight through the queue navigator and record a backward skip
        // event.
        if (!mediaQueueRepository.isVideoMode() && !mediaQueueRepository.isPodcastMode()) {
            queueNavigator.onSkipToPrevious(player, controlDispatcher)
            mediaQueueRepository.onPlayerSkipBackwardEvent()
        }

        // While connected, the cast metadata is cleared after a skip so the old title and vote
        // buttons disappear until metadata for the new item arrives.
        if (chromeCastManager.chromeCastState.value.isConnected()) {
            songId = null
            songMasterId = null
            artist = null
            title = null
            bitmapFromCast = null
        }
    }

    /**
     * In video mode next() does nothing. In podcast mode it first records and reports the
     * interaction. Every mode other than video then skips through the queue navigator, which is
     * also the path the cast finished-stream observer uses at the end of a podcast.
     */
    fun next() {
        if (mediaQueueRepository.isVideoMode()) {
            return
        }
        if (mediaQueueRepository.isPodcastMode()) {
            mediaQueueRepository.userInteracted = true

            GlobalScope.launch {
                mediaQueueRepository.sendDataToFfhApi()
            }
        }
        queueNavigator.onSkipToNext(player, controlDispatcher)
        mediaQueueRepository.onPlayerSkipForwardEvent()

        if (chromeCastManager.chromeCastState.value.isConnected()) {
            songId = null
            songMasterId = null
            artist = null
            title = null
            bitmapFromCast = null
        }
    }

    /**
     * Without a cast device the id comes from the current playlist event metadata; while connected
     * it comes from cast metadata. Missing values become an empty string, which getActions treats
     * as "show no vote buttons".
     */
    private fun getCurrentSongMasterId(): String {
        return if (chromeCastManager.chromeCastState.value.isNotConnected()) {
            mediaQueueRepository.eventMetadata.value?.playlistEventResponse?.current?.dminfos?.masterid
                ?: ""
        } else {
            songMasterId ?: ""
        }
    }

    /**
     * The song id is chosen from the same source as the master id, so a vote always pairs values
     * from one side. The local variable shadows the field, hence this.songId in the cast branch. A
     * missing station gives an empty station key instead of skipping the request.
     */
    fun vote(action: String) {
        Timber.d("vote")
        val songId: String = if (chromeCastManager.chromeCastState.value.isNotConnected()) {
            mediaQueueRepository.eventMetadata.value?.playlistEventResponse?.current?.dminfos?.id
                ?: ""
        } else {
            this.songId ?: ""
        }

        val stationKey = mediaQueueRepository.currentStationAsLiveData.value?.key ?: ""

        votingApi.requestVote(action, getCurrentSongMasterId(), songId, stationKey, false)
    }

    /**
     * Sends "dislike", the same string getActions compares against when it picks the filled
     * thumb-down icon.
     */
    fun voteDownOutline() {
        Timber.d("voteDownOutline")
        vote("dislike")
    }

    fun voteDownFilled() {
        Timber.d("voteDownFilled")
    }

    /**
     * Sends "like", which getActions later matches to show the filled thumb-up icon.
     */
    fun voteUpOutline() {
        Timber.d("voteUpOutline")
        vote("like")
    }

    fun voteUpFilled() {
        Timber.d("voteUpFilled")
    }

    /**
     * Locally this sets playWhenReady and records a start event. On a cast device a PAUSED stream
     * is resumed, and any other state, including none, sends a full play message with the source
     * "playerPlay". A state matching neither connection check does nothing.
     */
    fun play() {
        if (chromeCastManager.chromeCastState.value.isNotConnected()) {
            controlDispatcher.dispatchSetPlayWhenReady(player, true)
            mediaQueueRepository.onPlayerStartEvent()
        } else if (chromeCastManager.chromeCastState.value.isConnected()) {
            if (chromeCastManager.playerState.value?.state == PlayerState.PAUSED) {
                GlobalScope.launch {
                    chromeCastManager.resumeChromeCastStream()
                }
            } else {
                playChromeCastMedia(mediaQueueRepository.isPodcastMode(), "playerPlay")
            }
        }
    }

    /**
     * Podcast pauses are reported as interactions. On a cast device only PLAYING or BUFFERING
     * streams are touched: live stations are stopped, and podcasts and videos are paused, both on
     * the main dispatcher. In every branch the listener is then told to leave the foreground and a
     * stop event is recorded.
     */
    fun pause() {
        if (mediaQueueRepository.isPodcastMode()) {
            mediaQueueRepository.userInteracted = true

            GlobalScope.launch {
                mediaQueueRepository.sendDataToFfhApi()
            }
        }

        if (chromeCastManager.chromeCastState.value.isNotConnected()) {
            controlDispatcher.dispatchSetPlayWhenReady(player, false)
        } else if (chromeCastManager.chromeCastState.value.isConnected()) {
            if (chromeCastManager.playerState.value?.state == PlayerState.PLAYING || chromeCastManager.playerState.value?.state == PlayerState.BUFFERING) {
                if (!mediaQueueRepository.isVideoMode() && !mediaQueueRepository.isPodcastMode()) {
                    GlobalScope.launch(Dispatchers.Main) {
                        chromeCastManager.stopChromeCastStream()
                    }
                } else {

                    GlobalScope.launch(Dispatchers.Main) {
                        chromeCastManager.pauseChromeCastStream()
                    }

                }
            }
        }
        notificationListener.onLeaveForeground()
        mediaQueueRepository.onPlayerStopEvent()
    }

    /**
     * Stops the notification.
     */
    fun stopNotification(dismissedByUser: Boolean) {
        // Clearing the flag makes any BitmapCallback that is still in flight skip its repaint. The
        // next createNotification that requests a bitmap sets it again.
        Timber.d("stopNotification: dismissedByUser " + dismissedByUser)
        shouldUpdateWithBitmap = false
        notificationManager.cancel(notificationId)
        notificationListener.onNotificationCancelled(notificationId, dismissedByUser)
    }

    /**
     * Synchronized on this instance, so calls from player events, receivers and coroutines rebuild
     * the shared builder one at a time. The ongoing value is computed once and used both for the
     * notification flag and for the foreground request. For example, a paused player with
     * forceStartFgService true shows a non-ongoing notification but still asks the listener to
     * start the foreground service.
     */
    @Synchronized
    fun startOrUpdateNotification(
        bitmap: Bitmap? = null,
        forceStartFgService: Boolean = false,
        dontPostNotification: Boolean = false
    ) {
        Timber.d("startOrUpdateNotification: bitmap=" + bitmap)
        val ongoing = getOngoing(player)
        createNotification(ongoing, bitmap, dontPostNotification)
        Timber.d("startOrUpdateNotification: after createNotification")
        val startFgService = if (forceStartFgService) true else ongoing
        // createNotification always assigns builder when it is null, so it is set by the time it
        // is read here.
        val builtNotification = builder!!.build()
        // The listener receives the notification even when dontPostNotification is true; only the
        // NotificationManager post below is skipped.
        notificationListener.onNotificationPosted(notificationId, builtNotification, startFgService)

        if (!dontPostNotification) {
            val notify = !dontPostNotification

            Timber.d("startOrUpdateNotification :: NotificationManager Notify - $notify")

            notificationManager.notify(
                notificationId, builtNotification
            )
        }

    }

    /**
     * Locally only playWhenReady counts, so a player that is still buffering with playWhenReady
     * true already shows pause. With a cast device, PLAYING while connected shows pause, and
     * BUFFERING does too, in that branch without checking the connection.
     */
    fun isPlaying(): Boolean {
        var shouldShowPauseButton = false
        if (chromeCastManager.chromeCastState.value.isNotConnected()) {
            shouldShowPauseButton = player.playWhenReady
        } else if (chromeCastManager.chromeCastState.value.isConnected() && (chromeCastManager.playerState.value?.state == PlayerState.PLAYING)) {
            shouldShowPauseButton = true
        } else if (chromeCastManager.playerState.value?.state == PlayerState.BUFFERING) {
            shouldShowPauseButton = true
        }
        return shouldShowPauseButton
    }

    /**
     * Returns true only when the caller passed a bitmap. Without one, it starts an asynchronous
     * icon request tagged with a new currentNotificationTag and meanwhile uses a placeholder: the
     * station bitmap for a live station, or the current podcast cover in podcast mode. The
     * placeholder may be null, which leaves the notification without a large icon.
     */
    fun createNotification(
        ongoing: Boolean,
        largeIcon: Bitmap?,
        dontPostNotification: Boolean = false
    ): Boolean {
        var hasBitmap = true
        var bitmap = largeIcon
        if (bitmap == null) {
            Timber.d("Leaving createNotification for bitmap callback")
            shouldUpdateWithBitmap = true
            hasBitmap = false
            // The tag is incremented before the callback is created, so this callback carries the
            // newest tag and every earlier callback no longer matches.
            val callback = BitmapCallback(++currentNotificationTag, dontPostNotification)
            mediaDescriptionAdapter.getCurrentLargeIcon(player, callback)

            if (!mediaQueueRepository.isPodcastMode() && mediaQueueRepository.currentQueueItem is StationQueueItem) {
                bitmap = (mediaQueueRepository.currentQueueItem as StationQueueItem).stationBitmap
            } else {
                if (mediaQueueRepository.isPodcastMode()) {
                    bitmap = mediaQueueRepository.currentPodcast?.coverImage
                }
            }
        }
        Timber.d("createNotification: has a bitmap")

        // Names that have no entry in playbackActions are skipped. Every name getActions returns
        // is a key there, so the two lists keep the same length and order.
        val actionNames = getActions()
        val actions: MutableList<NotificationCompat.Action?> = java.util.ArrayList()
        for (actionName in actionNames) {
            val action: NotificationCompat.Action? = playbackActions[actionName]
            if (action != null) {
                actions.add(action)
            }
        }

        Timber.d("actionNames: " + actionNames + " builderActionNames: " + builderActionNames)

        // The lists are compared element by element. An equal list means the existing builder
        // already holds these actions in this order, so only its content is refreshed. Any change
        // in buttons or icons builds a new builder.
        if (builder == null || actionNames != builderActionNames) {
            builder = NotificationCompat.Builder(context, channelId)
            builderActionNames = actionNames
            for (action in actions) {
                builder?.addAction(action)
            }
        }
        // A new MediaStyle is set on every pass and linked to the session token so system media
        // controls talk to the session. The compact indices come from the same actionNames as the
        // builder's actions, so they stay aligned even when the builder is reused.
        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
        mediaStyle.setMediaSession(mediaSessionToken)
        val actionIndices = getActionIndicesForCompactView(actionNames)
        mediaStyle.setShowActionsInCompactView(*actionIndices)
        builder?.setStyle(mediaStyle)
        builder?.setDeleteIntent(dismissPendingIntent)

        var contentTitle: String? = null
        var contentText: String? = null

        // Without a cast device, title and text come from the adapter. While connected and
        // playing, cast metadata wins when it has a title or an artist. Otherwise video mode uses
        // the first video, with its artist as the title and its title as the text, and other modes
        // fall back to the adapter; a paused or idle cast uses the same fallback.
        if (chromeCastManager.chromeCastState.value.isNotConnected()) {
            contentTitle =
                mediaDescriptionAdapter.getCurrentContentTitle(player)
            contentText =
                mediaDescriptionAdapter.getCurrentContentText(player)
        } else {
            if (chromeCastManager.chromeCastState.value.isConnected()) {
                if (chromeCastManager.playerState.value?.state == PlayerState.PLAYING) {
                    if (!title.isNullOrBlank() || !artist.isNullOrBlank()) {
                        contentTitle = title
                        contentText = artist
                    } else {

                        if (mediaQueueRepository.isVideoMode()) {
                            mediaQueueRepository.videoEventLiveData.value?.let {
                                if (it.video.isNotEmpty()) {
                                    contentText = it.video[0].title
                                    contentTitle = it.video[0].artist
                                }
                            }
                        } else {
                            contentTitle = mediaDescriptionAdapter.getCurrentContentTitle(player)
                            contentText = mediaDescriptionAdapter.getCurrentContentText(player)
                        }

                    }
                } else {
                    if (!mediaQueueRepository.isVideoMode()) {
                        contentTitle =
                            mediaDescriptionAdapter.getCurrentContentTitle(player)
                        contentText =
                            mediaDescriptionAdapter.getCurrentContentText(player)
                    } else {
                        mediaQueueRepository.videoEventLiveData.value?.let {
                            if (it.video.isNotEmpty()) {
                                contentText = it.video[0].title
                                contentTitle = it.video[0].artist
                            }
                        }
                    }
                }
            }
        }

        // All of these setters run on every pass, so a reused builder never keeps stale content.
        // setLargeIcon with null clears the icon shown before.
        builder?.apply {

            setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            setOngoing(ongoing)
            setColor(0)
            setColorized(true)
            setSmallIcon(R.drawable.ic_notification)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setPriority(NotificationCompat.PRIORITY_LOW)
            setUsesChronometer(false)
            setDefaults(0)
            setContentTitle(contentTitle)
            // The text is hidden when it equals the title
            setContentText(if (contentTitle == contentText) "" else contentText)
            setSubText(mediaDescriptionAdapter.getCurrentSubText(player))
            setContentIntent(mediaDescriptionAdapter.createCurrentContentIntent(player))
            setLargeIcon(bitmap)
        }

        Timber.d("createNotification :: Title - $contentTitle, Text - $contentText")

        return hasBitmap
    }

    /**
     * Rebuilds without a bitmap, which always starts a fresh large-icon request and makes any
     * older pending callback stale.
     */
    fun invalidate(dontPostNotification: Boolean = false) {
        Timber.d("invalidate")
        startOrUpdateNotification(dontPostNotification = dontPostNotification)
    }

    /**
     * Does nothing for live stations. For podcasts the current position has to index into the
     * podcast list. The target is computed in whole seconds: played milliseconds divided by 1000,
     * minus 10, floored at 0, times 1000. Example: 25400 ms gives 15000, and 7000 ms gives 0. A
     * missing played value also gives 0.
     */
    fun tenSecondsBack() {
        Timber.d("CustomPlayerNotificationManager::tenSecondsBack")
        if (!mediaQueueRepository.isPodcastMode() && !mediaQueueRepository.isVideoMode()) return

        if (mediaQueueRepository.isPodcastMode()) {
            val podcastEvent = mediaQueueRepository.podcastEventLiveData.value
            val podcasts: List<Podcast>? = podcastEvent?.podcasts
            val currentPosition = podcastEvent?.position ?: 0

            // Return if there is no podcast event or the position is out of range
            if (podcastEvent == null || (podcasts != null && podcasts.size <= currentPosition)) return

            val currentPodcast = podcasts?.getOrNull(currentPosition)

            if (currentPodcast != null) {
                val seekTo = mediaQueueRepository.podcastPastMillisecondsAsLiveData.value?.div(1000)
                    ?.minus(10)
                    ?.let {
                        if (it >= 0) it * 1000L else 0L
                    } ?: 0L

                // The podcast seek goes through the control dispatcher in both cast states; it
                // also seeks a connected cast. Only the tracking label differs.
                controlDispatcher.dispatchSeekTo(player, 0, seekTo)
                // The tracker comes from the application object, so App.appContext has to hold the
                // App instance here.
                val tracker = (App.appContext as App).tracker

                if (chromeCastManager.chromeCastState.value.isNotConnected()) {
                    tracker.trackPodcast(
                        "back",
                        currentPodcast.artist,
                        currentPodcast.title
                    )
                } else {
                    tracker.trackPodcast(
                        "back",
                        currentPodcast.artist,
                        currentPodcast.title,
                        "chromecast"
                    )
                }

                // The interaction is reported with the new position and the podcast length, both
                // in milliseconds. Example: a 600 s podcast sends 600000 as the duration.
                mediaQueueRepository.userInteracted = true

                GlobalScope.launch {
                    mediaQueueRepository.sendDataToFfhApi(
                        seekTo.toInt(),
                        (currentPodcast.durationInSeconds * 1000).toLong()
                    )
                }
            }
        }
        // Video seeks use only the first video. They go to the cast device through the shared job,
        // cancelling any pending artwork download or earlier seek.
        if (mediaQueueRepository.isVideoMode()) {
            val videoEvent = mediaQueueRepository.videoEventLiveData.value
            val videos: List<Video>? = videoEvent?.video
            if (videoEvent == null || (videos != null && videos.isEmpty())) return

            val currentVideo: Video? = videos?.getOrNull(0)

            if (currentVideo != null) {
                val seekTo = mediaQueueRepository.videoPastMillisecondsAsLiveData.value?.div(1000)
                    ?.minus(10)
                    ?.let {
                        if (it >= 0) it * 1000L else 0L
                    } ?: 0L

                job?.cancel()

                job = GlobalScope.launch {
                    chromeCastManager.seekToCast(seekTo)
                }
            }

        }
    }

    /**
     * The target is in whole seconds: played milliseconds divided by 1000, plus 10, capped at the
     * podcast duration. Example: 25400 ms in a 30 s podcast gives 30000, and 12000 ms in a 600 s
     * podcast gives 22000. Locally the seek goes through the control dispatcher and is reported.
     * On a cast device it goes through the shared job and is not reported.
     */
    fun tenSecondsForward() {
        if (!mediaQueueRepository.isPodcastMode() && !mediaQueueRepository.isVideoMode()) return

        if (mediaQueueRepository.isPodcastMode()) {
            val podcastEvent = mediaQueueRepository.podcastEventLiveData.value
            val podcasts: List<Podcast>? = podcastEvent?.podcasts
            val currentPosition = podcastEvent?.position ?: 0

            // Return if there is no podcast event or the position is out of range
            if (podcastEvent == null || (podcasts != null && podcasts.size <= currentPosition)) return

            val currentPodcast = podcasts?.getOrNull(currentPosition)

            if (currentPodcast != null) {
                val seekTo = ((mediaQueueRepository.podcastPastMillisecondsAsLiveData.value ?: 0) / 1000 + 10).let {
                    if (it <= (currentPodcast.durationInSeconds)) it * 1000L else currentPodcast.durationInSeconds * 1000L
                }

                val tracker = (App.appContext as App).tracker

                if (chromeCastManager.chromeCastState.value.isNotConnected()) {

                    controlDispatcher.dispatchSeekTo(player, 0, seekTo)

                    tracker.trackPodcast(
                        "forward",
                        currentPodcast.artist,
                        currentPodcast.title,
                    )

                    mediaQueueRepository.userInteracted = true

                    GlobalScope.launch {
                        mediaQueueRepository.sendDataToFfhApi(
                            seekTo.toInt(),
                            (currentPodcast.durationInSeconds * 1000).toLong()
                        )
                    }
                } else {
                    // Seek to seekTo

                    tracker.trackPodcast(
                        "forward",
                        currentPodcast.artist,
                        currentPodcast.title,
                        "chromecast",
                    )

                    job?.cancel()

                    job = GlobalScope.launch {
                        chromeCastManager.seekToCast(seekTo)
                    }
                    // Returning here keeps the video block below from running after a cast podcast
                    // seek.
                    return
                }
            }
        }
        // Video seeks add ten seconds with no upper bound and are sent only to the cast device.
        // Example: 40000 ms played seeks to 50000.
        if (mediaQueueRepository.isVideoMode()) {
            val videoEvent = mediaQueueRepository.videoEventLiveData.value
            val videos: List<Video>? = videoEvent?.video
            if (videoEvent == null || (videos != null && videos.isEmpty())) return

            val currentVideo: Video? = videos?.getOrNull(0)

            if (currentVideo != null) {
                val seekTo = ((mediaQueueRepository.videoPastMillisecondsAsLiveData.value ?: 0) / 1000 + 10).let {
                    if (it >= 0) it * 1000L else 0L
                }

                job?.cancel()

                job = GlobalScope.launch {
                    chromeCastManager.seekToCast(seekTo)
                }
            }

        }
    }

    /**
     * Listens for changes to the timeline, play WhenReady state and repeat mode.
     */
    val playerEventListener: Player.Listener =
        object : Player.Listener {

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                Timber.d("onTimelineChanged")
                // skipNextTimelineChange starts as true, so the first timeline change after construction
                // only clears the flag. Later timeline changes update the notification.
                if (!skipNextTimelineChange) {
                    startOrUpdateNotification()
                } else {
                    skipNextTimelineChange = false
                }
            }

            // Repaints only when playWhenReady flips. A playback state change alone, such as
            // buffering to ready, does not repaint here. The stored value is updated after the
            // repaint.
            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                if (wasPlayWhenReady != playWhenReady) {
                    Timber.d("onPlayerStateChanged")
                    startOrUpdateNotification()
                    wasPlayWhenReady = playWhenReady
                }
            }

            // Seeks and automatic moves to the next item move the position, so the notification is
            // rebuilt to pick up the new title and icon.
            override fun onPositionDiscontinuity(reason: Int) {
                Timber.d("onPositionDiscontinuity")
                startOrUpdateNotification()
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                Timber.d("onRepeatModeChanged")
                startOrUpdateNotification()
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                Timber.d("onPlaybackParametersChanged")
                startOrUpdateNotification()
            }
        }

    /**
     * start() registers this receiver with intentFilter, so only the LOCAL_ actions arrive here. A
     * dismiss cancels the notification with dismissedByUser true, unlike the internal cancels that
     * pass false.
     */
    inner class NotificationBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (LOCAL_ACTION_DISMISS == action) {
                Timber.d("onReceive: action = ACTION_DISMISS")
                stopNotification(true)
            } else if (LOCAL_ACTION_VOTE_DOWN_OUTLINE == action) {
                voteDownOutline()
            } else if (LOCAL_ACTION_VOTE_DOWN_FILLED == action) {
                voteDownFilled()
            } else if (LOCAL_ACTION_VOTE_UP_OUTLINE == action) {
                voteUpOutline()
            } else if (LOCAL_ACTION_VOTE_UP_FILLED == action) {
                voteUpFilled()
            }
        }
    }

    /**
     * Receives the notification's lifecycle events.
     */
    interface NotificationListener {

        /**
         * Called on every cancel; the default does nothing, so implementers override it only when
         * they need it.
         */
        fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {}

        /**
         * ongoing carries the foreground-service decision from startOrUpdateNotification. It is
         * true while playing or when a foreground start is forced, and this call happens even when
         * the post to NotificationManager is skipped.
         */
        fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean)

        /**
         * pause() calls this on every pause, whether the pause targets the local player or a cast
         * device.
         */
        fun onLeaveForeground()
    }

    /**
     * Supplies title, text, sub text, icon and content intent for the local player.
     * createNotification also uses it as the fallback while casting when no cast metadata or video
     * data is available.
     */
    interface MediaDescriptionAdapter {

        /**
         * Returns the content title for the specified `player`'s current media item.
         *
         * @param player The [Player] for which to return the content title.
         * @return The content title.
         */
        fun getCurrentContentTitle(player: Player): String?

        /**
         * Returns a `PendingIntent` to be launched when the content intent for the specified
         * player's current media item is activated, or null if no pending intent should be invoked.
         *  @param player The [Player] for which to return the content intent.
         * @return The pending intent to be launched by the notification's content intent, or `null` if no
         * pending intent should be invoked.
         */
        fun createCurrentContentIntent(player: Player): PendingIntent?

        /**
         * Returns the content text for the specified `player`'s current media item.
         *
         *  @param player The [Player] for which to return the content text, or null.
         * @return The content text.
         */
        fun getCurrentContentText(player: Player): String?

        /**
         * Optionally returns a large icon bitmap to use in the notification. A [BitmapCallback]
         * can be used to deliver the bitmap asynchronously by calling [BitmapCallback.onBitmap].
         *  @param player The [Player] for which to return the large icon.
         * @param callback A [BitmapCallback] to use if the bitmap is obtained asynchronously.
         * @return The current large icon [Bitmap] for the notification.
         */
        fun getCurrentLargeIcon(player: Player, callback: BitmapCallback): Bitmap?

        /**
         * Returns the content subtext for the specified `player`'s current media item.
         *
         * @param player The [Player] for which to return the content sub text, or null.
         */
        fun getCurrentSubText(player: Player): String? {
            // The default gives no sub text, so the notification shows none unless an implementer
            // overrides this.
            return null
        }
    }

    /**
     * Receives a [Bitmap] by callback to ensure it's possible to load the image
     * asynchronously.
     *
     */
    inner class BitmapCallback(
        val notificationTag: Int,
        val dontPostNotification: Boolean
    ) {

        /**
         * Null bitmaps are ignored. The tag and flag are checked on the main dispatcher when the
         * coroutine runs, so a newer request or a stopNotification issued in the meantime still
         * suppresses the repaint. Passing the bitmap through means createNotification makes no new
         * icon request, so delivery does not start another cycle.
         */
        fun onBitmap(bitmap: Bitmap?) {
            Timber.d("onBitmap: $bitmap notificationTag $notificationTag currentNotificationTag $currentNotificationTag :: $shouldUpdateWithBitmap")
            if (bitmap != null) {
                GlobalScope.launch(Dispatchers.Main) {
                    // Only apply the bitmap to the notification it was requested for
                    if (shouldUpdateWithBitmap && notificationTag == currentNotificationTag) {
                        startOrUpdateNotification(
                            bitmap = bitmap,
                            dontPostNotification = dontPostNotification
                        )
                    }
                }
            }
        }

    }

    /**
     * Builds the cast "play" message for the current mode and sends it from a background
     * coroutine. The source argument is passed as the player source for podcasts and videos;
     * live stations always send "autoplay".
     */
    fun playChromeCastMedia(isInPodcast: Boolean, source: String) {
        // Runs on GlobalScope's default dispatcher, so the preference reads and the message
        // building happen off the caller's thread. Each branch sends exactly one message.
        GlobalScope.launch {

            val sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context)

            // A missing cookie becomes an empty string, while a missing access token stays null
            // and is placed into the message as null. A present token is URL-encoded as UTF-8.
            val rtffhCookie = sharedPrefs.getString("rtffh_cookie", "")
            var accessToken = sharedPrefs.getString("access_token", null)

            accessToken = accessToken?.let { URLEncoder.encode(it, "UTF-8") }

            if (isInPodcast) {
                // A podcastPosition outside the list leaves no start podcast. Its id is then sent
                // as an empty string, but the whole queue is still listed.
                val podcastPosition = mediaQueueRepository.podcastPosition

                val podcasts: List<Podcast> =
                    mediaQueueRepository.podcastEventLiveData.value?.podcasts ?: listOf()
                var pastMilliseconds: Number =
                    mediaQueueRepository.podcastPastMillisecondsAsLiveData.value
                        ?: 0L
                var podcastToStartAt: Podcast? = null
                if (podcastPosition in podcasts.indices) {
                    podcastToStartAt = podcasts[podcastPosition]
                }

                // A position of zero means nothing has played yet in this session, so the saved
                // playback position in seconds is used instead. For example, 90 becomes 90000 ms.
                // With no podcast chosen it stays zero.
                if (pastMilliseconds.toLong() == 0L) pastMilliseconds =
                    (podcastToStartAt?.playbackPosition ?: 0.0) * 1000L

                // These fixed values are sent as the player's muted flag and volume in every
                // podcast message.
                var isMuted = false
                var currentVolume = 0.0

                // The message lists every podcast id in queue order and names the one to start
                // with its position in milliseconds. That position is either the repository value
                // or a value computed from the saved seconds.
                val message = json {
                    obj(
                        "type" to "playpodcast", "payload" to obj(
                            "player" to obj(
                                "source" to source,
                                "muted" to isMuted,
                                "volume" to currentVolume,
                            ),
                            "auth" to obj(
                                "at" to accessToken,
                                "rto" to rtffhCookie,
                            ),
                            "podcasts" to array(podcasts.map { obj("id" to it.getId()) }),
                            "currentPodcast" to obj(
                                "id" to (podcastToStartAt?.getId() ?: ""),
                                "position" to pastMilliseconds,
                            )
                        )
                    )
                }

                chromeCastManager.updateChromeCastMedia(message)
            } else if (mediaQueueRepository.isVideoMode()) {
                // Only the first video is referenced, by its dminfoId. An empty list sends a null
                // masterId.
                val videos: List<Video> = mediaQueueRepository.videoEventLiveData.value?.video ?: listOf()
                val message = json {
                    obj(
                        "type" to "playvideo", "payload" to obj(
                            "player" to obj(
                                "source" to source
                            ),
                            "auth" to obj(
                                "at" to accessToken,
                                "rto" to rtffhCookie,
                            ),
                            "video" to obj("masterId" to videos.firstOrNull()?.dminfoId)
                        )
                    )
                }

                chromeCastManager.updateChromeCastMedia(message)
            } else {
                // The station key is converted with toString, so a missing station is sent as the
                // text "null". Live messages always use "autoplay" as the source and carry the
                // listener id.
                val station = mediaQueueRepository.currentStationAsLiveData.value
                val message = json {
                    obj(
                        "type" to "play", "payload" to obj(
                            "stream" to obj(
                                "id" to station?.key.toString(), "at" to null
                            ), "auth" to obj(
                                "at" to accessToken, "rto" to rtffhCookie
                            ), "player" to obj(
                                "source" to "autoplay"
                            ), "listener" to obj(
                                "id" to getListenerId(),
                            )
                        )
                    )
                }

                chromeCastManager.updateChromeCastMedia(message)
            }
        }
    }

    /**
     * Reads the same default shared preferences through the framework PreferenceManager. Returns
     * an empty string when no listener id is stored.
     */
    fun getListenerId(): String {
        val sharedPrefs =
            android.preference.PreferenceManager.getDefaultSharedPreferences(context)

        return sharedPrefs.getString("listener_id", "")!!
    }

}

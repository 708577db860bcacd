/*
 * Drives AudioPlayerService under Robolectric against a local BackendServer that records each
 * request, and checks stations, prerolls, notifications, votes, podcasts, the sleep timer, alarms,
 * Android Auto browsing and casting. setUp creates the service. Session commands then go through
 * command, which calls the media session's callback stub as the system would, and waits go through
 * until, which advances the main looper by 100 ms on each poll. Results are read back from the
 * player, the media queue repository, the posted notification, the tracker's events, the server's
 * recorded calls, votes, positions and bookmarks, and the commands the cast receiver from Koin
 * took.
 */
package de.garmemex.hitradioffh.audio

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.lifecycle.MutableLiveData
import androidx.media.MediaBrowserServiceCompat
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.BackendRule
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.AudioPlayerService.Companion as S
import de.garmemex.hitradioffh.audio.CustomPlayerNotificationManager.Companion as N
import de.garmemex.hitradioffh.audio.custom_player_action_providers.BookmarkActionProvider
import de.garmemex.hitradioffh.audio.custom_player_action_providers.ThumbUpActionProvider
import de.garmemex.hitradioffh.audio.repository.podcast
import de.garmemex.hitradioffh.auto.custom.actions.FastForwardActionProvider
import de.garmemex.hitradioffh.auto.custom.actions.NewsActionProvider
import de.garmemex.hitradioffh.auto.custom.actions.RewindActionProvider
import de.garmemex.hitradioffh.auto.custom.actions.TrafficActionProvider
import de.garmemex.hitradioffh.chromecast.CastLink
import de.garmemex.hitradioffh.chromecast.CastMedia
import de.garmemex.hitradioffh.chromecast.CastMetadata
import de.garmemex.hitradioffh.chromecast.MessageFromCastMetaData
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.chromecast.StandInCastReceiver
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.main.MainHostViewModel
import de.garmemex.hitradioffh.misc.fetchAdsWizzAd
import de.garmemex.hitradioffh.waitUntil
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AudioPlayerServiceTest {
    /**
     * BackendRule starts a new server before each test and points Backend.baseUrl at it, so calls
     * covers only this test's requests.
     */
    @get:Rule
    val backend = BackendRule()

    /**
     * Built per test instance; setUp only calls create, so each test begins with a created service
     * that has had no start command.
     */
    private val controller = Robolectric.buildService(AudioPlayerService::class.java)
    private val service get() = controller.get()
    private val repo get() = service.mediaQueueRepository
    /**
     * These getters throw when the service has not yet built its player or notification manager.
     */
    private val player get() = service.player!!
    private val manager get() = service.playerNotificationManager!!
    /**
     * Lazy, so the session token is read only after create has run.
     */
    private val media by lazy { MediaControllerCompat(service, service.sessionToken!!) }
    private val calls get() = backend.server.calls.map { it.path }
    private val events get() = (service.application as App).tracker.events
    /**
     * The cast link from Koin must be the receiver class the tests drive; the cast throws
     * otherwise.
     */
    private val receiver get() = GlobalContext.get().koin.get<CastLink>() as StandInCastReceiver

    @Before
    fun setUp() {
        controller.create()
    }

    /** The system's part: hands a controller's command to the session (Robolectric's MediaController ends at a fake binder). */
    private fun command(name: String, vararg args: Pair<Class<*>?, Any?>) {
        // Reads the session's private callback stub by reflection, so this helper depends on that
        // field name in the framework's MediaSession.
        val stub = ReflectionHelpers.getField<Any>(service.mediaSession!!.mediaSession, "mCbStub")
        // A package name and two int zeros go first, as the caller arguments that the stub's
        // methods take before the command's own.
        val caller = listOf(String::class.java to service.packageName, Int::class.java to 0, Int::class.java to 0)
        @Suppress("UNCHECKED_CAST")
        val params = (caller + args).map { ClassParameter(it.first as Class<Any?>, it.second) }
        // A method name or parameter list that the stub does not have makes this reflective call
        // throw, which fails the test.
        ReflectionHelpers.callInstanceMethod<Any>(stub, name, *params.toTypedArray())
    }

    private fun customAction(action: String) = command("onCustomAction", String::class.java to action, Bundle::class.java to null)

    /**
     * Each poll first moves the main looper's clock by 100 ms, so timers and delayed posts run
     * while waitUntil also sleeps in real time.
     */
    private fun until(condition: () -> Boolean) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /**
     * A null uri becomes the text "null", so the endsWith checks fail instead of throwing.
     */
    private fun uri() = player.currentMediaItem?.playbackProperties?.uri.toString()

    private fun playing(path: String) = until { player.playWhenReady && uri().endsWith(path) }

    private fun play(key: String) {
        command("onPlayFromMediaId", String::class.java to key, Bundle::class.java to null)
        // A station key is streamed from /stream/<key>, so play("hits") waits for a uri ending in
        // /stream/hits.
        playing("/stream/$key")
    }

    /**
     * Null while no notification with the service's NOTIFICATION_ID is posted; the stop and
     * destroy tests rely on that.
     */
    private fun notification(): Notification? =
        shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(S.NOTIFICATION_ID)

    private fun actionTitles() = notification()?.actions?.map { it.title.toString() }.orEmpty()

    /**
     * Builds podcasts whose audio and image the test backend serves under /media/<id>.wav and
     * /media/<id>.png.
     */
    private fun podcastList(vararg ids: String) = ids.map {
        podcast(it, "${backend.server.baseUrl}/media/$it.wav", "${backend.server.baseUrl}/media/$it.png")
    }

    /** The web player's podcast calls, as MainHostViewModel takes them. */
    private val viewModel by lazy { GlobalContext.get().koin.get<MainHostViewModel>() }

    /**
     * Hands the list to MainHostViewModel.onPodcastPlaylist, the path the web player's calls take.
     */
    private fun podcasts(vararg ids: String) = viewModel.onPodcastPlaylist(podcastList(*ids))

    private fun customActions() = media.playbackState.customActions.map { it.action }

    /**
     * Subscribes, then waits until onChildrenLoaded has delivered the parent's children; it never
     * unsubscribes.
     */
    private fun browse(browser: MediaBrowserCompat, parentId: String): List<MediaBrowserCompat.MediaItem> {
        var children: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: List<MediaBrowserCompat.MediaItem>) {
                children = items
            }
        })
        until { children != null }
        return children!!
    }

    private fun connectAuto(): MediaBrowserCompat {
        val component = ComponentName(service, AudioPlayerService::class.java)
        // Registers the service's own binder for this component, so the browser's bindService
        // connects to this instance.
        shadowOf(service.application).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        val browser = MediaBrowserCompat(service, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        until { browser.isConnected }
        return browser
    }

    @Test
    fun s1_playsAStationFromItsKeyAndPauseStopsIt() {
        play("hits")
        // No /vast request is made for hits, so it starts without an ad lookup.
        assertFalse("/vast" in calls)
        until { "Pause" in actionTitles() && media.playbackState.state == PlaybackStateCompat.STATE_PLAYING }
        command("onPause")
        until { "Play" in actionTitles() && media.playbackState.state != PlaybackStateCompat.STATE_PLAYING }
    }

    @Test
    fun s2_prerollPlaysBeforeTheStreamAndIsTracked() {
        play("radio")
        // the player takes the stream before its request reaches the backend
        until { "/stream/radio" in calls }
        // indexOf gives -1 for a missing call; order equal to its sorted form shows the ad lookup,
        // the ad audio and the stream came in that order, and the next assert rules out a missing
        // one.
        val order = listOf("/vast", "/media/ad.wav", "/stream/radio").map { calls.indexOf(it) }
        assertEquals(order.sorted(), order)
        assertFalse(-1 in order)
        until { calls.containsAll(listOf("/track/impression", "/track/start")) }
        assertFalse("/track/error" in calls) // the ad has a sound: no error to report
        assertEquals(listOf("preroll", "display", "Radio Live - Stand-in Preroll", ""), events.first { it[0] == "preroll" })
        // Once the preroll has finished, no uri is left waiting for the ad's end.
        assertNull(service.uriToStreamAfterPreroll)
    }

    @Test
    fun prerollCountdownTracksEachQuartileAndTheEndOnce() {
        // Fetches the ad directly and sets the countdown to its length without playback, so only
        // the timer produces the tracking calls.
        repo.adsWizzAd = runBlocking { fetchAdsWizzAd("${backend.server.baseUrl}/vast") }
        repo.prerollCountDownSeconds = repo.adsWizzAd!!.durationInSeconds
        PrerollCountDownTimer(service, 5000).start()
        val marks = listOf("/track/firstQuartile", "/track/midpoint", "/track/thirdQuartile", "/track/complete")
        until { "/track/complete" in calls }
        // Three more seconds of looper time after complete would expose a repeated mark; each mark
        // must appear once and in quartile order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf(1, 1, 1, 1), marks.map { mark -> calls.count { it == mark } })
        assertEquals(marks, calls.filter { it in marks })
    }

    @Test
    fun s3_nextAndPreviousFromMediaButtonsAndTheSession() {
        play("hits")
        // A media button intent carrying KEYCODE_MEDIA_NEXT, handed over as a controller would
        // send it.
        val next = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        command("onMediaButtonFromController", Intent::class.java to next)
        playing("/stream/lounge")
        // The ids 2 for lounge and 1 for hits match their places, counted from 0, in the station
        // list radio, hits, lounge.
        assertEquals(2L, media.playbackState.activeQueueItemId)
        command("onPrevious")
        playing("/stream/hits")
        assertEquals(1L, media.playbackState.activeQueueItemId)
    }

    @Test
    fun s4_nowPlayingSetsTitleArtistAndCover() {
        play("hits")
        // Polls the notification, so the title update is seen however late the metadata arrive;
        // the cover is checked separately, as its own request.
        until { notification()?.extras?.getCharSequence(Notification.EXTRA_TITLE) == "Second Song" }
        assertEquals("Second Artist", notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT))
        until { repo.lockScreenImage != null && "/media/cover2.png" in calls }
        assertEquals("Second Song", repo.currentMediaDescription.title)
        // a switch while playing to a station with a preroll (the player waits for the ad meanwhile)
        play("radio")
        until { notification()?.extras?.getCharSequence(Notification.EXTRA_TITLE) == "First Song" }
    }

    @Test
    fun s5_voteFromTheNotificationIsSentAndShowsFilled() {
        play("hits")
        until { N.ACTION_VOTE_UP_OUTLINE in manager.getActions() }
        service.sendBroadcast(Intent(N.ACTION_VOTE_UP_OUTLINE).setPackage(service.packageName))
        // VotingApi saves and broadcasts a vote only after the request succeeds, so the filled
        // icon can only follow the server's record of the like.
        until { backend.server.votes["master-2"] == "like" }
        until { notification()!!.actions.any { it.icon == R.drawable.ic_thumb_up_filled } }
    }

    @Test
    fun notificationActionsFollowTheModeAndTheSavedVote() {
        // commit writes synchronously, so the saved dislike is in place before play reads it.
        service.getSharedPreferences("votes", 0).edit().putString("master-2", "dislike").commit()
        play("hits")
        until { repo.eventMetadata.value != null }
        // The saved dislike shows as the filled down button, next to an outlined up button.
        val live = listOf(N.ACTION_VOTE_UP_OUTLINE, N.ACTION_PREVIOUS, N.ACTION_PAUSE, N.ACTION_NEXT, N.ACTION_VOTE_DOWN_FILLED)
        assertEquals(live, manager.getActions())
        // Indices 1, 2 and 3 pick previous, pause and next out of the five live actions for the
        // compact view.
        assertArrayEquals(intArrayOf(1, 2, 3), manager.getActionIndicesForCompactView(live))
        podcasts("p1")
        viewModel.onPlayerPlayElement(0, 0.0)
        playing("/media/p1.wav")
        val podcast = manager.getActions()
        // In podcast mode the ten-second buttons sit outside previous and next; the compact view
        // still takes indices 1 to 3.
        assertEquals(listOf(N.ACTION_TEN_SECONDS_BACK, N.ACTION_PREVIOUS), podcast.take(2))
        assertEquals(listOf(N.ACTION_NEXT, N.ACTION_TEN_SECONDS_FORWARD), podcast.takeLast(2))
        assertArrayEquals(intArrayOf(1, 2, 3), manager.getActionIndicesForCompactView(podcast))
        assertEquals(0, manager.getActionIndicesForCompactView(listOf(N.ACTION_NEXT)).size)
    }

    @Test
    fun s6_podcastQueuePlaysAndAdvancesAtItsEndReportingThePosition() {
        podcasts("p1", "p2")
        viewModel.onPlayerPlayElement(0, 2.0)
        // p1 is a 5 s sound: at its end p2 follows and p1's position goes to the backend
        playing("/media/p2.wav")
        until { "/media/p2.wav" in calls }
        // p1's request must come before p2's; an indexOf of -1 for a missing p1 falls outside the
        // range.
        assertTrue(calls.indexOf("/media/p1.wav") in 0 until calls.indexOf("/media/p2.wav"))
        assertEquals(1, repo.podcastPosition)
        // p1's position is posted after the move, so this waits for an asynchronous tracking
        // request.
        until { backend.server.positions["p1"] != null }
    }

    @Test
    fun podcastSeeksPreviousAndTenSecondsFollowTheRules() {
        podcasts("p1", "p2")
        viewModel.onPlayerPlayElement(1, 0.0)
        playing("/media/p2.wav")
        command("onPause")
        until { !player.playWhenReady }
        // paused: a seek is kept as the podcast's position
        command("onSeekTo", Long::class.java to 4000L)
        until { repo.podcastPastMilliseconds == 4000 }
        // The 4000 ms seek shows as 4.0 in playbackPosition, which is in seconds.
        assertEquals(4.0, repo.currentPodcast!!.playbackPosition, 0.0)
        // ten seconds back stops at 0, forward at the duration (600 s)
        command("onRewind")
        until { repo.podcastPastMilliseconds == 0 }
        // 5 s before the 600 s end, so ten seconds forward would overshoot and must clamp to
        // 600000.
        repo.podcastPastMilliseconds = 595000
        command("onFastForward")
        until { repo.podcastPastMilliseconds == 600000 }
        // the session's previous, as the notification sends it: after 3 s it restarts the podcast, within 3 s it
        // goes to the one before, on the first one it restarts it
        repo.podcastPastMilliseconds = 5000
        command("onPrevious")
        until { repo.podcastPastMilliseconds == 0 }
        assertEquals(1, repo.podcastPosition)
        command("onPrevious")
        until { repo.podcastPosition == 0 }
        repo.podcastPastMilliseconds = 2000
        command("onPrevious")
        until { repo.podcastPastMilliseconds == 0 }
        assertEquals(0, repo.podcastPosition)
        // next moves on and sends the podcast's position
        backend.server.positions.clear()
        command("onNext")
        until { repo.podcastPosition == 1 }
        until { backend.server.positions.isNotEmpty() }
    }

    @Test
    fun s7_sleepTimerCountsDownThenStopsPlaybackAndTheNotification() {
        play("hits")
        // A 3 s sleep timer: after 1.5 s of looper time the remaining seconds read 1 or 2; after 2
        // s more they read -1 and playback is paused.
        controller.withIntent(Intent(S.ACTION_SLEEP_TIMER).putExtra(S.EXTRA_SLEEP_TIMER_SECONDS, 3)).startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(repo.getSleepTimerSecondsAsLiveData().value!! in 1..2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(-1, repo.getSleepTimerSecondsAsLiveData().value)
        assertFalse(player.playWhenReady)
        // the timer's stop goes through the session's controller: handed to the session here, as the system does
        command("onStop")
        // An empty timeline shows the player's items were cleared; after that no notification
        // remains.
        until { player.currentTimeline.isEmpty }
        assertNull(notification())
    }

    @Test
    fun s8_alarmPlaysTheFirstStationWithoutPreroll() {
        // The alarm intent carries no station key; the first station, radio, plays with no /vast
        // request.
        controller.withIntent(Intent(S.ACTION_ALARM)).startCommand(0, 1)
        playing("/stream/radio")
        assertFalse("/vast" in calls)
        assertFalse(service.shouldPlayAlarm)
    }

    @Test
    fun anAlarmCastToTheDeviceLeavesTheNextPlayItsPreroll() {
        // With the device connected, the alarm goes to the receiver as a playerPlay command.
        receiver.connect()
        until { service.chromeCastManager.chromeCastState.value.isConnected() }
        controller.withIntent(Intent(S.ACTION_ALARM)).startCommand(0, 1)
        until { receiver.commands.any { "playerPlay" in it } }
        receiver.disconnect()
        play("radio")
        // The cast alarm must not use up the local preroll: the next local play of radio still
        // requests /vast.
        assertTrue("/vast" in calls)
    }

    @Test
    fun s9_androidAutoBrowsesTheTabsAndSchedulesTheRefresh() {
        val browser = connectAuto()
        // The root's children are the three tabs; each tab's items come from the backend's station
        // and podcast lists.
        assertEquals(listOf("stations", "podcasts", "news"), browse(browser, browser.root).map { it.mediaId })
        assertEquals(listOf("radio", "hits", "lounge"), browse(browser, "stations").map { it.mediaId })
        assertEquals(listOf("podcast-1", "podcast-2"), browse(browser, "podcasts").map { it.mediaId })
        // A positive timestamp shows that browsing fetched the tab contents.
        assertTrue(service.subviewsLastFetchedAt > 0)
        assertTrue(service.mainHandler!!.hasMessages(3))
        assertTrue(runBlocking { service.compareAutoAndStationsCache(service.autoRootTabMap.values.toList()) })
    }

    @Test
    fun s10_androidAutoCustomActionsByItem() {
        val browser = connectAuto()
        browse(browser, browser.root)
        browse(browser, "podcasts")
        command("onPlayFromMediaId", String::class.java to "podcast-1", Bundle::class.java to null)
        playing("/media/podcast-1.wav")
        assertEquals(listOf(RewindActionProvider.ACTION_REWIND, FastForwardActionProvider.ACTION_FAST_FORWARD), customActions())
        customAction(FastForwardActionProvider.ACTION_FAST_FORWARD)
        // The fast forward is tracked as a podcast forward event whose fourth field is car.
        until { events.any { it[0] == "podcast" && it[1] == "forward" && it[3] == "car" } }

        browse(browser, "stations")
        command("onPlayFromMediaId", String::class.java to "hits", Bundle::class.java to null)
        playing("/stream/hits")
        // without moving the clock, so the (quickly played) stream doesn't end meanwhile
        waitUntil { BookmarkActionProvider.ACTION_ENABLE_BOOKMARK in customActions() }
        assertEquals(listOf(NewsActionProvider.ACTION_NEWS_BUTTON, TrafficActionProvider.ACTION_TRAFFIC_BUTTON, ThumbUpActionProvider.ACTION_THUMB_UP),
            customActions().take(3))
        // Thumb up and bookmark both apply to the song playing, master-2, so the server gets a
        // like and a bookmark for it.
        customAction(ThumbUpActionProvider.ACTION_THUMB_UP)
        customAction(BookmarkActionProvider.ACTION_ENABLE_BOOKMARK)
        until { backend.server.votes["master-2"] == "like" && "master-2" in backend.server.bookmarks }
        customAction(NewsActionProvider.ACTION_NEWS_BUTTON)
        // The news button switches playback to the news audio and records a webradio news event.
        playing("/media/news.wav")
        assertTrue(events.any { it.take(2) == listOf("webradio", "news") })
    }

    @Test
    fun s11_volumeChangesAreTrackedByMode() {
        // Sends the volume broadcast the system would send for the music stream, with the old and
        // new values.
        fun change(previous: Int, now: Int) = service.sendBroadcast(Intent(S.VOLUME_CHANGED_ACTION)
            .putExtra(S.EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_MUSIC)
            .putExtra(S.EXTRA_VOLUME_STREAM_VALUE, now).putExtra(S.EXTRA_PREV_VOLUME_STREAM_VALUE, previous))
        // Reduces each recorded volume post to its key, direction and auto flag, as text.
        fun sent() = backend.server.callsTo("/tracking/volume.json").map { JSONObject(it.body) }
            .map { listOf(it.getString("key"), it.getString("direction"), it.getBoolean("auto").toString()) }
        play("hits")
        // 5 to 6 is a rise, sent as up for the key hits with auto false.
        change(5, 6)
        until { sent() == listOf(listOf("hits", "up", "false")) }
        podcasts("p1")
        viewModel.onPlayerPlayElement(0, 0.0)
        // 6 to 4 is a fall; while a podcast plays, the key is sent empty.
        change(6, 4)
        until { sent().size == 2 }
        assertEquals(listOf("", "down", "false"), sent()[1])
    }

    @Test
    fun s12_castingRoutesTheControlsToTheDevice() {
        val cast = service.chromeCastManager
        // A command counts as sent when some recorded receiver command contains every given part.
        fun sent(vararg parts: String) = receiver.commands.any { command -> parts.all { it in command } }
        podcasts("p1", "p2", "p3")
        play("hits")
        receiver.connect()
        // Connecting moves playback to the device, so the local player stops wanting to play.
        until { cast.chromeCastState.value.isConnected() && !player.playWhenReady }
        viewModel.onPlayerPlayElement(0, 0.0)
        command("onPlay")
        // Play while casting goes to the device as a playlist command carrying the podcast queue.
        until { sent("playerPlaylist") && cast.playerState.value?.state == PlayerState.PLAYING }
        receiver.songChanged("s9", "m9", "Cast Artist", "Cast Title")
        until { notification()?.extras?.getCharSequence(Notification.EXTRA_TITLE) == "Cast Title" }
        command("onSeekTo", Long::class.java to 30000L)
        command("onPause")
        // Seek and pause while casting are forwarded to the device as commands, the seek with its
        // 30000 ms.
        until { sent("seek", "30000") && sent("\"pause\"") && cast.playerState.value?.state == PlayerState.PAUSED }
        command("onPlay")
        until { sent("resume") }
        val before = receiver.commands.size
        command("onNext")
        // Next both advances the local queue and sends a command to the device.
        until { repo.podcastPosition == 1 && receiver.commands.size > before }
        // the device ends the podcast and goes on: the queue follows without another command
        receiver.endStream()
        until { repo.podcastPosition == 2 }
        // Only the next command has been sent since before: the end reported by the device moves
        // the queue to 2 without a new command.
        assertEquals(1, receiver.commands.size - before)
        // a live station is stopped, not paused, on the device
        command("onPlayFromMediaId", String::class.java to "hits", Bundle::class.java to null)
        until { receiver.commands.last().let { "webradio" in it && "hits" in it } }
        command("onPause")
        until { sent("stop") }
        assertFalse(player.playWhenReady)
    }

    @Test
    fun aCastDeviceConnectsAgainAfterADisconnect() {
        val cast = service.chromeCastManager
        receiver.connect()
        until { cast.playerState.value?.state == PlayerState.IDLE }
        receiver.disconnect()
        until { !cast.chromeCastState.value.isConnected() }
        receiver.connect()
        // Reaching IDLE again after the disconnect shows that the manager takes a second
        // connection.
        until { cast.playerState.value?.state == PlayerState.IDLE }
    }

    @Test
    fun aPodcastStartedWhileAStationIsCastGoesToTheDeviceWithItsPlaylist() {
        val cast = service.chromeCastManager
        receiver.connect()
        until { cast.chromeCastState.value.isConnected() }
        command("onPlayFromMediaId", String::class.java to "hits", Bundle::class.java to null)
        until { cast.playerState.value?.state == PlayerState.PLAYING }
        viewModel.onPodcastPlaylist(podcastList("p1", "p2"))
        viewModel.onPlayerPlayElement(1, 0.0)
        // The device's metadata naming p2 shows the podcast replaced the cast station, and the
        // last command carries the playlist.
        until { cast.metadataFromCast.value?.media?.contentID == "p2" }
        assertTrue(receiver.commands.last().contains("playerPlaylist"))
    }

    @Test
    fun theNotificationTakesCastInputWithoutImageOrPodcastAndLetsGoOfTheCastWhenStopped() {
        val cast = service.chromeCastManager
        receiver.connect()
        command("onPlayFromMediaId", String::class.java to "hits", Bundle::class.java to null)
        until { cast.playerState.value?.state == PlayerState.PLAYING }
        (cast.metadataFromCast as MutableLiveData).value = MessageFromCastMetaData(CastMedia(metadata = CastMetadata("Artist", "Song", emptyList())))
        assertEquals("Song", manager.title)
        // a podcast cast with nothing played yet: with no podcast, none at 0; else at the podcast's saved position
        fun current() = JSONObject(receiver.commands.last()).getJSONObject("payload").getJSONObject("currentPodcast")
        manager.playChromeCastMedia(true, "playerPlay")
        until { "playpodcast" in receiver.commands.last() }
        assertEquals("", current().getString("id"))
        // A playbackPosition of 90.0 is sent as 90000.0, so the payload's position is in
        // milliseconds.
        viewModel.onPodcastPlaylist(podcastList("p1").onEach { it.playbackPosition = 90.0 })
        manager.playChromeCastMedia(true, "playerPlay")
        until { current().getString("id") == "p1" }
        assertEquals(90000.0, current().getDouble("position"), 0.0)
        // Destroying the service lets go of the cast: a new connection reaches IDLE and no
        // notification is left.
        controller.destroy()
        receiver.connect()
        until { cast.playerState.value?.state == PlayerState.IDLE }
        assertNull(notification())
    }
}

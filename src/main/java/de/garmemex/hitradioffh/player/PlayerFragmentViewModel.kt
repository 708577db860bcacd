/*
 * Keeps one immutable ViewState in a MediatorLiveData, merged from four repository LiveData
 * sources plus the playback state that the fragment pushes in. Each source replaces one field
 * through copy, so the fragment gets a whole new state on any change. The other members pass
 * straight through to the media queue repository, the cast manager, the voting and bookmark APIs
 * and the login repository, with small defaults for missing values.
 */
package de.garmemex.hitradioffh.player

import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.cast.CastDevice
import de.garmemex.hitradioffh.audio.repository.EventMetadata
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.bookmarks.BookmarkApi
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.voting.VotingApi

class PlayerFragmentViewModel(
    private val mediaQueueRepository: MediaQueueRepository,
    private val chromeCastManager: ChromeCastManager,
    private val votingApi: VotingApi,
    private val bookmarkApi: BookmarkApi,
    private val loginRepository: LoginRepository
) : ViewModel() {

    /**
     * Every field starts empty or null, so a fresh state renders no stations and no ad.
     */
    data class ViewState(
        val stations: List<StationEntity> = emptyList(),
        val currentStation: StationEntity? = null,
        val playbackState: PlaybackStateCompat? = null,
        val currentEventMetadata: EventMetadata? = null,
        val adsWizzAd: AdsWizzAd? = null
    )

    /**
     * Starts with a default state, so observers get a value before any source emits.
     */
    private val _viewState = MediatorLiveData<ViewState>().apply { value = ViewState() }
    val viewState: LiveData<ViewState> = _viewState

    val chromeCastState get() = chromeCastManager.chromeCastState
    val castPlayerState get() = chromeCastManager.playerState
    val metadataFromCast get() = chromeCastManager.metadataFromCast

    /** Read as a property by BookmarkJsonFunction and as getListenerId() by PlayerFragmentVoteJsonMapper. */
    val listenerId: String
        /**
         * The JvmName keeps this getter's JVM name apart from getListenerId(), which would
         * otherwise have the same signature.
         */
        @JvmName("listenerIdValue") get() = getListenerId()

    init {
        // Each source callback copies one field into the newest state, so the order in which
        // sources emit doesn't matter.
        _viewState.addSource(mediaQueueRepository.getStationsUpdate()) { update { copy(stations = it.stations) } }
        _viewState.addSource(mediaQueueRepository.getAdsWizzAdLiveData()) { update { copy(adsWizzAd = it) } }
        _viewState.addSource(mediaQueueRepository.currentStationAsLiveData) { update { copy(currentStation = it) } }
        _viewState.addSource(mediaQueueRepository.eventMetadata) { update { copy(currentEventMetadata = it) } }
    }

    /**
     * Sets value directly, so it must run on the main thread; a null value is replaced by a
     * default state first.
     */
    private fun update(change: ViewState.() -> ViewState) {
        _viewState.value = (_viewState.value ?: ViewState()).change()
    }

    fun onPlaybackStateChanged(state: PlaybackStateCompat?) = update { copy(playbackState = state) }

    fun isPodcastMode() = mediaQueueRepository.isPodcastMode()

    fun isVideoMode() = mediaQueueRepository.isVideoMode()

    fun isPrerollRunning() = mediaQueueRepository.prerollCountDownSeconds > 0

    /**
     * -1 when no podcast event has been posted.
     */
    fun podcastPosition() = mediaQueueRepository.podcastEventLiveData.value?.position ?: -1

    fun currentPodcast() = mediaQueueRepository.currentPodcast

    /** The login's rtffh cookie and access token, empty when logged out. */
    fun loginTokens(): Pair<String, String> = loginRepository.getLiveData().value.let {
        (it?.rtffhcookie ?: "") to (it?.accessToken ?: "")
    }

    /**
     * The !! throws NullPointerException while the repository's notificationManager is null.
     */
    fun getListenerId(): String = mediaQueueRepository.notificationManager!!.getListenerId()

    fun getCastDevice(): CastDevice? = chromeCastManager.getCastDevice()

    /** The cast's time updates go to the web page only while this is true. */
    var isCastTimeUpdateWanted = true
        private set

    fun setCastTimeUpdateWanted(wanted: Boolean) {
        isCastTimeUpdateWanted = wanted
    }

    /**
     * The current station key is passed along, or an empty string without a station; onSuccess is
     * handed to VotingApi.
     */
    fun vote(action: String, songMasterId: String, songId: String, onSuccess: () -> Unit) =
        votingApi.requestVote(action, songMasterId, songId, viewState.value?.currentStation?.key ?: "", false, onSuccess)

    fun isBookmarked(songId: String, songMasterId: String) = bookmarkApi.isBookmarked(songId, songMasterId)

    fun onBookmark(songId: String, songMasterId: String) = bookmarkApi.onBookmark(songId, songMasterId)
}

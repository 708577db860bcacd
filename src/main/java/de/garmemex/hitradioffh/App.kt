/*
 * Sets up the process when Android creates the application: it stores itself as appContext, plants
 * a Timber debug tree, starts Koin with appModule and initialises Firebase. On Android 8.0 and
 * later it also registers the player and push notification channels. The Koin module only declares
 * factories. Each single is built on its first injection and then shared, while each viewModel
 * entry gives every ViewModel owner its own instance.
 */
package de.garmemex.hitradioffh

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.Configuration
import com.bumptech.glide.Glide
import com.google.firebase.FirebaseApp
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventApi
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.auto.AutoRepository
import de.garmemex.hitradioffh.bookmarks.BookmarkApi
import de.garmemex.hitradioffh.chromecast.CastLink
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.chromecast.StandInCastReceiver
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.main.DeeplinkingRewriterApi
import de.garmemex.hitradioffh.main.MainHostViewModel
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.player.PlayerFragmentViewModel
import de.garmemex.hitradioffh.push.PushApi
import de.garmemex.hitradioffh.push.PushApiImpl
import de.garmemex.hitradioffh.tracking.Tracker
import de.garmemex.hitradioffh.tracking.TrackingApi
import de.garmemex.hitradioffh.voting.VotingApi
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber

open class App : Application(), Configuration.Provider {

    val tracker = Tracker()

    /**
     * Every get() is resolved by the parameter's type within this module, so MediaQueueRepository
     * receives the TrackingApi single declared below; the order of the declarations does not
     * matter.
     */
    private val appModule = module {
        single { StationDao(androidContext()) }
        single { StationRepository(get(), get()) }
        single { MediaQueueRepository(androidContext(), get()) }
        single { PlaylistEventApi() }
        single { AutoRepository(androidContext()) }
        single { AlarmClockRepository(androidContext()) }
        single { LoginRepository(androidContext()) }
        single { MenuRepository() }
        single { VotingApi(androidContext()) }
        single { BookmarkApi(androidContext()) }
        single { TrackingApi(androidContext()) }
        single { DeeplinkingRewriterApi() }
        // Bound under the interface type, so consumers must ask for PushApi; a lookup of
        // PushApiImpl itself would find no definition.
        single<PushApi> { PushApiImpl() }
        single<CastLink> { StandInCastReceiver() }
        single { ChromeCastManager(get()) }
        // One shared bitmap request builder, created with the application context, so Glide ties
        // its requests to the application and not to the lifecycle of any Activity.
        single { Glide.with(androidContext()).asBitmap() }
        viewModel { MainHostViewModel(get(), get(), get(), get(), get()) }
        viewModel { PlayerFragmentViewModel(get(), get(), get(), get(), get()) }
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first in onCreate so that code running later in this process can read the
        // lateinit companion field; reading it before onCreate throws
        // UninitializedPropertyAccessException.
        appContext = this
        Timber.plant(Timber.DebugTree())
        startKoin {
            androidContext(this@App)
            modules(appModule)
        }
        FirebaseApp.initializeApp(this)
        // NotificationChannel exists only from API 26. Creating a channel whose id already exists
        // does not reset the importance the user chose, so this runs on every start without
        // undoing user settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
                NotificationChannel(PLAYER_NOTIFICATION_CHANNEL_ID, getString(R.string.player_notification_channel_name), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(getString(R.string.default_push_notification_channel_id), getString(R.string.push_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            ))
        }
    }

    /** WorkManager initialises itself from here on first use (no manifest merger for its initializer). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        const val PLAYER_NOTIFICATION_CHANNEL_ID = "player"
        lateinit var appContext: Context
    }
}

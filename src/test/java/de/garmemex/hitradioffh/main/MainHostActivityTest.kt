/*
 * Launches MainHostActivity under Robolectric against the test backend and checks menu pages,
 * buttons, app links, push taps and edge cases of the view model. The helpers do what the platform
 * would: connectAudioService builds AudioPlayerService and routes media controller calls to its
 * session, runWebEngine reports page loads, and FramedWebView gives the web view its laid-out
 * size. launchMainHost connects the service before it builds the activity, and each page check
 * compares the last loaded URL with the server's base URL plus a path.
 */
package de.garmemex.hitradioffh.main

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import de.garmemex.hitradioffh.BackendRule
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.waitUntil
import de.garmemex.hitradioffh.audio.AudioPlayerService
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.Event
import de.infonline.lib.IOLWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/**
 * The system's part, which Robolectric leaves out: lets a MediaBrowser bind AudioPlayerService, and hands
 * the commands of controllers made from its session token to the session (Robolectric's end at a fake binder).
 */
fun connectAudioService(): AudioPlayerService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(AudioPlayerService::class.java).create().get()
    val session = service.mediaSession!!.mediaSession as android.media.session.MediaSession
    // mCbStub is the session's callback object; its on-prefixed methods take the call's first
    // argument, then two int slots (passed as 0, 0), then the rest.
    val stub = ReflectionHelpers.getField<Any>(session, "mCbStub")
    val token = session.sessionToken
    val fake = ReflectionHelpers.getField<Any>(token, "mBinder")
    val controllerClass = Class.forName("android.media.session.ISessionController")
    // Matches each ISessionController call by name: a call named pause with one argument goes to
    // onPause with three parameters; a call with no such method goes on to the original binder.
    val bridge = Proxy.newProxyInstance(controllerClass.classLoader, arrayOf(controllerClass)) { _, method, args ->
        val callback = stub.javaClass.methods.firstOrNull {
            it.name == "on" + method.name.replaceFirstChar(Char::uppercase) && it.parameterCount == (args?.size ?: 0) + 2
        }
        if (callback == null) method.invoke(fake, *(args ?: emptyArray()))
        else callback.invoke(stub, args!![0], 0, 0, *args.drop(1).toTypedArray())
    }
    // Swapping the token's binder routes every controller built from this token afterwards through
    // the bridge.
    ReflectionHelpers.setField(token, "mBinder", bridge)
    // Binding this component now hands back the binder from the service's onBind, so a
    // MediaBrowser in the app can connect.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AudioPlayerService::class.java), service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
    )
    return service
}

/** Starts MainHostActivity against the backend stand-in, as the launcher, an app link or a push tap does. */
fun launchMainHost(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainHostActivity::class.java)) =
    connectAudioService().let {
        // runWebEngine runs right after start, once the web view exists, and before postCreate and
        // resume.
        Robolectric.buildActivity(MainHostActivity::class.java, intent).create().start().also { it.get().runWebEngine() }
            .postCreate(null).resume().visible()
    }

/** The web engine's part, which Robolectric leaves out: pages report that they loaded, the one loaded so far included. */
private fun MainHostActivity.runWebEngine() {
    shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
    // Posting onPageFinished queues it behind the current work, for the URL that was loaded before
    // the success callbacks were switched on.
    loadedUrl?.let { url -> webView.post { shadowOf(webView).webViewClient.onPageFinished(webView, url) } }
}

/**
 * The web engine's part of layout, which Robolectric leaves out (its WebView ignores setFrame): the web view takes the
 * frame laid out. The test classes that show the web view register it (a sandbox can't mix it with the plain shadow).
 */
@Implements(WebView::class)
class FramedWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = view.PrivateAccess().super_setFrame(left, top, right, bottom)
}

val MainHostActivity.webView: IOLWebView get() = findViewById(R.id.webView)
/**
 * The latest URL the shadow recorded as loaded; waitForPage and the player tests poll it.
 */
val MainHostActivity.loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FramedWebView::class])
class MainHostActivityTest {
    @get:Rule
    val backend = BackendRule()
    private val server get() = backend.server

    /**
     * Polls the last loaded URL, so a page that is loaded and then replaced between two polls can
     * be missed.
     */
    private fun MainHostActivity.waitForPage(path: String) = waitUntil { loadedUrl == server.baseUrl + path }

    private fun MainHostActivity.playedStation() =
        GlobalContext.get().koin.get<de.garmemex.hitradioffh.audio.repository.MediaQueueRepository>()
            .currentStationAsLiveData.value?.key

    @Test
    fun `M1 menu and login state show, a menu tap loads its page and collapses the player`() {
        // A cookie stored before launch; the test expects the login line to show the listener's
        // name for it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("rtffh_cookie", "listener-cookie").commit()
        val activity = launchMainHost().get()
        activity.waitForPage("/")
        val menu = activity.findViewById<ListView>(R.id.menuList)
        // The menu is expected to hold four entries; the wait also covers an adapter that is still
        // null.
        waitUntil { menu.adapter?.count == 4 }
        waitUntil { activity.findViewById<TextView>(R.id.loginStateText).text == "Angemeldet: Test Listener" }
        val motionLayout = activity.findViewById<MotionLayout>(R.id.motionLayout)
        // Expands the player first (progress 1), so the collapse to 0 after the tap can be seen.
        motionLayout.progress = 1f

        menu.performItemClick(null, 1, 1)
        activity.waitForPage("/page/webradios")
        waitUntil { motionLayout.targetPosition == 0f }
    }

    @Test
    fun `M2 login, register, profile, score, login settings and push settings open their menu-key pages`() {
        val activity = launchMainHost().get()
        // The clicks run in turn, and each waits for its own page before the next click.
        mapOf(
            R.id.loginButton to "/page/login", R.id.registerButton to "/page/signup",
            R.id.profileButton to "/page/profile", R.id.scoreButton to "/page/score",
            R.id.loginSettingsButton to "/page/loginsettings", R.id.pushSettingsButton to "/page/pushsettings"
        ).forEach { (button, page) ->
            activity.findViewById<TextView>(button).performClick()
            activity.waitForPage(page)
        }
    }

    @Test
    fun `M3 an app link opens its page and plays its station, on launch and on a new intent`() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.example.org/webradio/hits/charts"))
        val controller = launchMainHost(link)
        val activity = controller.get()
        activity.waitForPage("/page/charts")
        waitUntil { activity.playedStation() == "hits" }

        // newIntent hands the activity a second link while it is running, as onNewIntent delivery
        // does.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.example.org/news/today")))
        activity.waitForPage("/page/news/today")
    }

    @Test
    fun `M4 a push tap opens its smartlink and plays its station, its settings action opens push settings`() {
        val push = Intent(RuntimeEnvironment.getApplication(), MainHostActivity::class.java)
            .putExtra(MainHostActivity.EXTRA_URL, "https://radio.example.org/story")
            .putExtra(MainHostActivity.EXTRA_STATION_KEY, "lounge")
        val controller = launchMainHost(push)
        val activity = controller.get()
        activity.waitForPage("/page/story")
        waitUntil { activity.playedStation() == "lounge" }

        // An intent that carries open_pref_url under this extra is expected to open push settings.
        controller.newIntent(Intent().putExtra(MainHostActivity.EXTRA_OPEN_NOTIFICATION_WEB_URL, "open_pref_url"))
        activity.waitForPage("/page/pushsettings")
    }

    @Test
    fun `a missing menu URL opens no page, but push settings still post an empty URL`() {
        val viewModel = GlobalContext.get().koin.get<MainHostViewModel>()
        val effects = mutableListOf<ViewEffect>()
        viewModel.viewEffect.observeForever { effects += it.peekContent() }
        // Pointing Backend at port 1 on localhost makes the menu-URL requests fail.
        Backend.baseUrl = "http://127.0.0.1:1"
        viewModel.onLoginTapped()
        viewModel.onScoreTapped(true)
        viewModel.onWebPushSettings()
        // The list must hold only the push-settings effect: login and score emit nothing when
        // their URL is missing.
        waitUntil { effects.isNotEmpty() }
        assertEquals(listOf(ViewEffect.SwitchToPreferencesNotifications("", true)), effects)
    }

    @Test
    fun `a notification's blank station key plays nothing`() {
        val viewModel = GlobalContext.get().koin.get<MainHostViewModel>()
        // Blank and null keys must leave viewEffect without a value; idling the main looper lets
        // any posted effect land before the check.
        viewModel.onPlayStationFromNotification(" ")
        viewModel.onPlayStationFromNotification(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(viewModel.viewEffect.value)
        viewModel.onPlayStationFromNotification("hits")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ViewEffect.SwitchToPlayStation("hits", false), viewModel.viewEffect.value?.peekContent())
    }
}

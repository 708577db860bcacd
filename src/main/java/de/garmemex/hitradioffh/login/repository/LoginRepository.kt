/*
 * Fetches the login state, sending the stored rtffh cookie. It saves the returned cookie and
 * access token to the default preferences and posts the response to LiveData. The next get and
 * Backend.listenerRequestBody read those saved values.
 */
package de.garmemex.hitradioffh.login.repository

import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.beust.klaxon.Klaxon
import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.misc.Backend
import de.garmemex.hitradioffh.misc.httpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Fetches the login state; the cookie and access token go to the default preferences, where the
 * player and cast code read them.
 */
class LoginRepository(private val context: Context) {
    private val liveData = MutableLiveData<LoginResponse>()

    fun getLiveData(): LiveData<LoginResponse> = liveData

    suspend fun get(): LoginResponse? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val response = withContext(Dispatchers.IO) {
            try {
                // With no stored cookie, the header still goes out, holding only the name rtffh.
                val cookie = prefs.getString("rtffh_cookie", "") ?: ""
                Klaxon().parse<LoginResponse>(httpRequest(Backend.url("/login.json"), headers = mapOf("Cookie" to "rtffh=$cookie")))
            } catch (e: Exception) {
                Timber.e(e, "login state fetch failed")
                null
            }
        } ?: return null
        prefs.edit {
            // A response without a cookie clears the stored one. A null token removes
            // access_token, since putString with null removes the key.
            putString("rtffh_cookie", response.rtffhcookie ?: "")
            putString("access_token", response.accessToken)
        }
        // postValue can be called from any thread the caller resumes on.
        liveData.postValue(response)
        return response
    }
}

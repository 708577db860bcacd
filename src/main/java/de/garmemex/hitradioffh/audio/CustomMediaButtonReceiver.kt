package de.garmemex.hitradioffh.audio

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.session.MediaButtonReceiver
import timber.log.Timber

class CustomMediaButtonReceiver : MediaButtonReceiver() {
    /**
     * Forwards vote and dismiss actions as local broadcasts to the notification broadcast receiver.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("onReceive :: ${intent?.action}")
        // The base receiver handles standard media-button intents first; only the vote and dismiss
        // actions are forwarded below.
        super.onReceive(context, intent)

        // Explicit intent to the notification receiver, built with the application context.
        val customIntent = Intent(
            context?.getApplicationContext(),
            CustomPlayerNotificationManager.NotificationBroadcastReceiver::class.java,
        )
        // Each vote or dismiss action is re-sent under its LOCAL_ counterpart; unmatched actions do nothing.
        // context!! throws if a vote arrives without a context.
        when (intent?.action) {
            Intent.ACTION_MEDIA_BUTTON -> {
                // Only logged here, since the base class has already handled it.
                Timber.d("ACTION_MEDIA_BUTTON :: ${intent?.extras}")
            }
            CustomPlayerNotificationManager.ACTION_DISMISS -> {
                customIntent.action = CustomPlayerNotificationManager.LOCAL_ACTION_DISMISS
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(customIntent)
            }
            CustomPlayerNotificationManager.ACTION_VOTE_DOWN_OUTLINE -> {
                customIntent.action =
                    CustomPlayerNotificationManager.LOCAL_ACTION_VOTE_DOWN_OUTLINE
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(customIntent)
            }
            CustomPlayerNotificationManager.ACTION_VOTE_DOWN_FILLED -> {
                customIntent.action =
                    CustomPlayerNotificationManager.LOCAL_ACTION_VOTE_DOWN_FILLED
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(customIntent)
            }
            CustomPlayerNotificationManager.ACTION_VOTE_UP_OUTLINE -> {
                customIntent.action =
                    CustomPlayerNotificationManager.LOCAL_ACTION_VOTE_UP_OUTLINE
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(customIntent)
            }
            CustomPlayerNotificationManager.ACTION_VOTE_UP_FILLED -> {
                customIntent.action =
                    CustomPlayerNotificationManager.LOCAL_ACTION_VOTE_UP_FILLED
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(customIntent)
            }
        }
    }
}

/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into notifications. On a new
 * registration token it stores the token in default preferences, queues a one-time upload worker
 * with the new and previous token, and re-syncs topic subscriptions from the saved switches. On an
 * incoming data message with pushVersion 2 or higher, it collects the active notifications of the
 * message's channel group. It passes them, with the payload map, to one of two builders chosen by
 * "type". Each builder posts one notification per message and, when the channel already shows
 * messages, a summary whose id comes from the channel name, so later messages replace it.
 */
package de.garmemex.hitradioffh.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.main.MainHostActivity

import timber.log.Timber

class MessagingService : FirebaseMessagingService() {
    /**
     * The old token must be read before the preference is overwritten, so that the worker can be
     * given both values.
     */
    override fun onNewToken(newToken: String) {
        Timber.d("onNewToken: newToken = $newToken")
        super.onNewToken(newToken)

        // try to get and update token in preferences
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // This is null on first registration, and in that case the worker input gets no "oldtoken"
        // key.
        val oldToken = preferences.getString("fcm_token", null)
        // commit = true writes synchronously, so the stored token is on disk before the worker is
        // queued.
        preferences.edit(commit = true) {
            putString("fcm_token", newToken)
        }

        // run upload worker to upload the token
        val builder = OneTimeWorkRequest.Builder(UploadRegistrationTokenWorker::class.java)
        val data = Data.Builder()
        data.putString("token", newToken)
        if (oldToken != null) {
            data.putString("oldtoken", oldToken)
        }
        builder.setInputData(data.build())

        // The worker reads "token" and, when present, "oldtoken" from this input. enqueue returns
        // at once, and WorkManager runs the upload later, outside this service call.
        WorkManager.getInstance(this).enqueue(builder.build())
        Timber.d("onNewToken: successfully enqueued new token upload worker")

        // also re-subscribe to Firebase topics
        val pf = android.preference.PreferenceManager.getDefaultSharedPreferences(this)
        // Topic names double as preference keys. A missing key counts as true, so with no saved
        // switches all six topics are subscribed.
        val channels = listOf("news", "school", "traffic", "promo", "club", "podcast")

        // A subscribe or unsubscribe request goes out for every topic on each token change, so
        // topic state follows the switches. Results are only logged.
        for (channel in channels) {
            if (pf.getBoolean(channel, true)) {
                FirebaseMessaging.getInstance().subscribeToTopic(channel).addOnCompleteListener {
                    Timber.d("onCreate: $channel Firebase: ${it.isSuccessful}")
                }
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(channel).addOnCompleteListener {
                    Timber.d("onCreate: unsubscribe $channel Firebase: ${it.isSuccessful}")
                }
            }
        }

        // This topic is subscribed only when the "nightmode" flag is false. When the flag is true
        // or missing it is unsubscribed, so by default nightmode is not subscribed.
        if (!pf.getBoolean("nightmode", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic("nightmode").addOnCompleteListener {
                Timber.d("onCreate: nightmode Firebase: ${it.isSuccessful}")
            }
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("nightmode").addOnCompleteListener {
                Timber.d("onCreate: unsubscribe nightmode Firebase: ${it.isSuccessful}")
            }
        }
    }

    /**
     * FirebaseMessagingService calls this off the main thread, so the blocking image loads in the
     * builders do not stall the UI thread.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("onMessageReceived: ${remoteMessage.from}")

        val notificationManager = getSystemService(NOTIFICATION_SERVICE)!! as NotificationManager
        // When the user has blocked notifications for the app, the message is dropped before the
        // payload is read.
        val notificationsEnabled = notificationManager.areNotificationsEnabled()

        if (!notificationsEnabled) {
            Timber.w("Notifications are disabled for this app! Don't Post Notifications!")
            return
        }

        Timber.d("onMessageReceived: data " + remoteMessage.data)
        // A payload without pushVersion, with a non-numeric value, or with a value below 2 posts
        // nothing. For example, "2" gives 2 and proceeds, while "1" and "abc" (null) skip to the
        // logging below.
        val pushVersion = remoteMessage.data["pushVersion"]?.toIntOrNull()
        if (pushVersion != null && pushVersion >= 2) {
            // The app's active notifications are read so the new message can be merged with any
            // already shown for its channel.
            val activeNotifications = notificationManager.activeNotifications!!

            for (n in activeNotifications) {
                Timber.d("onMessageReceived: group: " + n.notification.group)
                Timber.d("onMessageReceived: text: " + n.notification.extras[Notification.EXTRA_TEXT])
                Timber.d("onMessageReceived: title: " + n.notification.extras[Notification.EXTRA_TITLE])
            }

            // Group key is the "channel" value. If "channel" is absent, null matches active
            // notifications that have no group. The group's summary is not one of its messages.
            val groupNotifications = activeNotifications.filter {
                it.notification.group == remoteMessage.data["channel"] &&
                    it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0
            }

            // type selects the layout. Any other value, or none, is only logged, and nothing is
            // shown.
            when(remoteMessage.data["type"]){
                "bigText" -> showBigTextNotification(remoteMessage.data, groupNotifications)
                "bigPicture" -> showBigPictureNotification(remoteMessage.data, groupNotifications)
                else -> Timber.d("Unknown notification type " + remoteMessage.data["type"])
            }
        }

        // A notification block is only logged; display comes only from the data map above.
        remoteMessage.notification?.let {
            Timber.d("onMessageReceived: notification " + remoteMessage.notification)
        }
    }

    /**
     * requestCode: distinct codes per notification keep their extras from
     * overwriting each other. FLAG_ONE_SHOT lets each intent fire once, and null payload values
     * are sent as empty strings.
     */
    private fun getPendingIntent(requestCode: Int, url: String?, channelPayload: String?, titlePayload: String?, stationKeyPayload: String?): PendingIntent {
        val intent = Intent(this, MainHostActivity::class.java)

        intent.putExtra(MainHostActivity.EXTRA_URL, url ?: "")
        intent.putExtra(MainHostActivity.EXTRA_STATION_KEY, stationKeyPayload ?: "")
        intent.putExtra(MainHostActivity.EXTRA_CHANNEL, channelPayload ?: "")
        intent.putExtra(MainHostActivity.EXTRA_TITLE, titlePayload ?: "")

        return PendingIntent.getActivity(
                this,
                requestCode, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Builds the intent behind the settings action button. MainHostActivity receives the channel
     * and title, plus the "open_pref_url" marker in EXTRA_OPEN_NOTIFICATION_WEB_URL.
     */
    private fun getNotificationsPreferencesPendingIntent(channelPayload: String?, titlePayload: String?): PendingIntent {
        val intent = Intent(this, MainHostActivity::class.java)
        intent.putExtra(MainHostActivity.EXTRA_CHANNEL,channelPayload ?: "")
        intent.putExtra(MainHostActivity.EXTRA_TITLE,titlePayload ?: "")
        intent.putExtra(MainHostActivity.EXTRA_OPEN_NOTIFICATION_WEB_URL, "open_pref_url")


        // addNextIntentWithParentStack places the activity's declared parent chain beneath the
        // intent, so Back from the opened screen goes through that stack.
        return TaskStackBuilder.create(this).run {
            addNextIntentWithParentStack(intent)

            // Request code 0 with FLAG_UPDATE_CURRENT makes every settings action resolve to one
            // PendingIntent, whose extras are replaced by the latest call. From Android 12 (S) a
            // mutability flag must be given explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getPendingIntent(0, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)!!
            } else {
                getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)!!
            }
        }
    }

    /**
     * Posts a big-text notification. If groupNotifications is empty, it posts one standalone
     * notification; otherwise it posts the new message plus a refreshed inbox-style summary for
     * the channel group.
     */
    private fun showBigTextNotification(data: Map<String, String>, groupNotifications: List<StatusBarNotification>) {
        // submit().get() blocks until the bitmap is decoded. If loading data["thumbnail"] throws
        // or yields null, the bundled default thumbnail is loaded the same way.
        val thumbnail = try {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(data["thumbnail"]).submit().get()
        } catch (throwable: Throwable) {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(R.drawable.push_default_thumbnail).submit().get()
        } ?: Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(R.drawable.push_default_thumbnail).submit().get()

        Timber.d("showBigTextNotification: channel=${data["channel"]}")

        val notificationAccentColor = ContextCompat.getColor(this, R.color.colorAccent)
        // Resource URI of the bundled raw sound, used for the standalone notification and for the
        // group summary.
        val audioUri = Uri.parse("android.resource://$packageName/${R.raw.ffh_notification_sound}")

        if (groupNotifications.isEmpty()) {
            // when no existing group notifications exist, cancel the group summary notification with the group's id
            (NotificationManagerCompat.from(this)).cancel(data["channel"]?.hashCode() ?: 0)

            // post now a new default notification without summary

            val pushNotificationId = SystemClock.uptimeMillis().toInt()

            // The id is milliseconds since boot cut to Int, so messages a millisecond or more
            // apart get distinct ids. The same value is the content intent's request code.
            val builder = NotificationCompat.Builder(this, getString(R.string.default_push_notification_channel_id)).apply {
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
                setDefaults(NotificationCompat.DEFAULT_SOUND)
                setSubText(data["header"])
                setColor(notificationAccentColor)
                // A standalone notification still carries the channel as its group key, so the
                // filter in onMessageReceived finds it when the next message for that channel
                // arrives.
                setGroup(data["channel"])
                setSmallIcon(R.drawable.ic_notification)
                setContentTitle(data["title"])
                setContentText(data["message"])
                setAutoCancel(true)
                setSound(audioUri)
                setContentIntent(getPendingIntent(pushNotificationId, data["smartlink"], data["channel"], data["title"], data["stationKey"]))
                setLargeIcon(thumbnail)
                setStyle(NotificationCompat.BigTextStyle().bigText(data["message"]))
                addAction(android.R.drawable.ic_menu_preferences,
                        getString(R.string.notification_settings_action_button),
                        getNotificationsPreferencesPendingIntent(data["channel"], data["title"]))
            }

            NotificationManagerCompat.from(this).notify(pushNotificationId, builder.build())
            return
        }

        // Reached when the channel already shows at least one message. Here the new message has no
        // sound settings of its own, and the sound is set on the summary.
        val pushNotificationId = SystemClock.uptimeMillis().toInt()

        val singleNotificationBuilder = NotificationCompat.Builder(this, getString(R.string.default_push_notification_channel_id)).apply {
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setSubText(data["header"])
            setColor(notificationAccentColor)
            setGroup(data["channel"])
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle(data["title"])
            setContentText(data["message"])
            setAutoCancel(true)
            setContentIntent(getPendingIntent(pushNotificationId, data["smartlink"], data["channel"], data["title"], data["stationKey"]))
            setLargeIcon(thumbnail)
            setStyle(NotificationCompat.BigTextStyle().bigText(data["message"]))
            addAction(android.R.drawable.ic_menu_preferences,
                    getString(R.string.notification_settings_action_button),
                    getNotificationsPreferencesPendingIntent(data["channel"], data["title"]))
        }

        // Summary lines list only the titles of messages already shown, not the new one.
        val style = NotificationCompat.InboxStyle()
        for (gn in groupNotifications) {
            style.addLine(gn.notification.extras.getString(Notification.EXTRA_TITLE))
        }

        // The count includes the new message: two active group members give "3 neue
        // Benachrichtigungen".
        style.setSummaryText("${(groupNotifications.size + 1)} neue Benachrichtigungen")

        val summaryBuilder = NotificationCompat.Builder(this, getString(R.string.default_push_notification_channel_id)).apply {
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setSubText(data["header"])
            setSound(audioUri)
            setAutoCancel(true)
            setColor(notificationAccentColor)
            setGroup(data["channel"])
            setSmallIcon(R.drawable.ic_notification)
            // setGroupSummary marks this as the group summary, which the FLAG_GROUP_SUMMARY check
            // in onMessageReceived leaves out of the member list.
            setGroupSummary(true)
            setLargeIcon(thumbnail)
            setStyle(style)
        }

        val nm = NotificationManagerCompat.from(this)
        // The member is posted first, then the summary under the channel id.
        nm.notify(pushNotificationId, singleNotificationBuilder.build())
        // The summary id is the channel's hashCode, so each new message replaces the same summary.
        // For example, "news" gives 3377875, and a missing channel gives 0, the same id cancelled
        // in the empty branch.
        val id = data["channel"]?.hashCode() ?: 0

        Timber.d("showBigTextNotification: group ${data["channel"]} hash $id")
        nm.notify(id, summaryBuilder.build())
    }

    /**
     * Same flow as showBigTextNotification, but with a large picture shown in the expanded view.
     */
    private fun showBigPictureNotification(data: Map<String, String>, groupNotifications: List<StatusBarNotification>) {
        val thumbnail = try {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(data["thumbnail"]).submit().get()
        } catch (throwable: Throwable) {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(R.drawable.push_default_thumbnail).submit().get()
        } ?: Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(R.drawable.push_default_thumbnail).submit().get()

        // The picture falls back to the bundled default picture the same way the thumbnail does.
        val picture = try {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(data["picture"]).submit().get()
        } catch (throwable: Throwable) {
            Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(R.drawable.push_default_picture).submit().get()
        } ?: Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(R.drawable.push_default_picture).submit().get()

        val audioUri = Uri.parse("android.resource://$packageName/${R.raw.ffh_notification_sound}")
        val notificationAccentColor = ContextCompat.getColor(this, R.color.colorAccent)

        Timber.d("showBigPictureNotification: channel=${data["channel"]}")

        if (groupNotifications.isEmpty()) {
            // when no existing group notifications exist, cancel the group summary notification with the group's id
            (NotificationManagerCompat.from(this)).cancel(data["channel"]?.hashCode() ?: 0)

            // post a now new default notification without summary
            val pushNotificationId = SystemClock.uptimeMillis().toInt()

            val builder = NotificationCompat.Builder(this, getString(R.string.default_push_notification_channel_id)).apply {
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
                setDefaults(NotificationCompat.DEFAULT_SOUND)
                setColor(notificationAccentColor)
                setSound(audioUri)
                setSubText(data["header"])
                setGroup(data["channel"])
                setSmallIcon(R.drawable.ic_notification)
                setContentTitle(data["title"])
                setContentText(data["message"])
                setAutoCancel(true)
                addAction(android.R.drawable.ic_menu_preferences,
                        getString(R.string.notification_settings_action_button),
                        getNotificationsPreferencesPendingIntent(data["channel"], data["title"]))
                setContentIntent(getPendingIntent(pushNotificationId, data["smartlink"], data["channel"], data["title"], data["stationKey"]))
                setLargeIcon(thumbnail)
                // bigLargeIcon(thumbnail) sets the large icon shown while the picture is expanded.
                setStyle(NotificationCompat.BigPictureStyle().bigPicture(picture).bigLargeIcon(thumbnail))
            }

            val notification = builder.build()
            NotificationManagerCompat.from(this).notify(pushNotificationId, notification)
            return
        }

        val pushNotificationId = SystemClock.uptimeMillis().toInt()

        val singleNotificationBuilder = NotificationCompat.Builder(this, getString(R.string.default_push_notification_channel_id)).apply {
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // Here the grouped member keeps DEFAULT_SOUND, while the summary plays the bundled
            // sound.
            setDefaults(NotificationCompat.DEFAULT_SOUND)
            setColor(notificationAccentColor)
            setSubText(data["header"])
            setGroup(data["channel"])
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle(data["title"])
            setContentText(data["message"])
            setAutoCancel(true)
            addAction(android.R.drawable.ic_menu_preferences,
                    getString(R.string.notification_settings_action_button),
                    getNotificationsPreferencesPendingIntent(data["channel"], data["title"]))
            setContentIntent(getPendingIntent(pushNotificationId, data["smartlink"], data["channel"], data["title"], data["stationKey"]))
            setLargeIcon(thumbnail)
            setStyle(NotificationCompat.BigPictureStyle().bigPicture(picture).bigLargeIcon(thumbnail))
        }

        val notification = singleNotificationBuilder.build()

        // The inbox summary is built as in the big-text flow: earlier titles as lines, and a count
        // that includes the new message.
        val style = NotificationCompat.InboxStyle()
        for (gn in groupNotifications) {
            style.addLine(gn.notification.extras.getString(Notification.EXTRA_TITLE))
        }

        style.setSummaryText("${(groupNotifications.size + 1)} neue Benachrichtigungen")

        val summaryBuilder = NotificationCompat.Builder(this, getString(R.string.default_push_notification_channel_id)).apply {
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setSubText(data["header"])
            setSound(audioUri)
            setColor(notificationAccentColor)
            setGroup(data["channel"])
            setSmallIcon(R.drawable.ic_notification)
            setGroupSummary(true)
            setLargeIcon(thumbnail)
            setStyle(style)
        }

        val nm = NotificationManagerCompat.from(this)
        nm.notify(pushNotificationId, notification)
        // Same channel-hash id as the big-text summary, so both layouts share one summary per
        // channel.
        val id = data["channel"]?.hashCode() ?: 0

        Timber.d("showBigPictureNotification: group ${data["channel"]} hashCode $id")
        nm.notify(id, summaryBuilder.build())
    }
}

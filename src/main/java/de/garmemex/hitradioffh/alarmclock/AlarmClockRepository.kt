package de.garmemex.hitradioffh.alarmclock

import android.content.Context
import androidx.core.content.edit

/**
 * Keeps the station the alarm plays.
 */
class AlarmClockRepository(context: Context) {
    private val prefs = context.getSharedPreferences("alarmclock", Context.MODE_PRIVATE)

    var alarmStationKey: String?
        get() = prefs.getString("station", null)
        set(value) = prefs.edit { putString("station", value) }
}

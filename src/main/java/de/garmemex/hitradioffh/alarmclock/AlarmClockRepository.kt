package de.garmemex.hitradioffh.alarmclock

import android.content.Context

/**
 * The alarm clock's repository, looked up by the audio service; the alarm plays getAlarmChannelKey()'s station.
 */
class AlarmClockRepository(context: Context)

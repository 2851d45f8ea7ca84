/*
 * Once a boot completes, schedules a single wake-up alarm that sends the broadcast to
 * AlarmReceiver. The time comes from the saved day-of-year, hour and minute settings, which
 * default to tomorrow at 16:00. It is then checked against the nextNotifyTime that AlarmReceiver
 * stores.
 */
package com.cyronix.app.Notification.ReminderNotification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Objects

// Re-registers the Daily Reminder notification after the phone reboots
class DeviceBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {

            // alarm intent
            val intent1 = Intent(context, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // reminder time from the saved settings
            val settings = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(context))
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(System.currentTimeMillis())
            // The day key is read exactly as it is spelled here. With no saved value, the day
            // becomes tomorrow, so day 100 gives 101.
            calendar[Calendar.DAY_OF_YEAR] = settings.getInt("dailyNotificaionDay", calendar[Calendar.DAY_OF_YEAR] + 1)
            calendar[Calendar.HOUR_OF_DAY] = settings.getInt("dailyNotificationHour", 16)
            calendar[Calendar.MINUTE] = settings.getInt("dailyNotificationMin", 0)
            calendar[Calendar.SECOND] = 0
            val nextNotifyTime = GregorianCalendar()
            // With no stored value this defaults to now, so any future reminder time counts as
            // after it and gets the extra hour.
            nextNotifyTime.timeInMillis = settings.getLong("nextNotifyTime", Calendar.getInstance().getTimeInMillis())

            // If the reminder time is after the next notify time, push it back by one hour
            if (calendar.after(nextNotifyTime)) {
                // This adds one hour of clock time, so 16:00 becomes 17:00.
                calendar.add(Calendar.HOUR, 1)
            }

            // Set the alarm
            alarmManager[AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()] = pendingIntent
        }
    }
}

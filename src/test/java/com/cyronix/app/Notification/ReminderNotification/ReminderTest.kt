package com.cyronix.app.Notification.ReminderNotification

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.preference.PreferenceManager
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.PreLoadActivity
import com.cyronix.app.Acitivities.SplashActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.Services.ExitService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The daily reminder: ExitService sets the alarm, AlarmReceiver posts it, its tap opens the app, HomeActivity cancels it. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val bootReceiver get() = app.packageManager.getComponentEnabledSetting(ComponentName(app, DeviceBootReceiver::class.java))

    @Before
    fun before() {
        AppRun.reset()
    }

    /** Starts the intent and each activity the app asks for in turn until HomeActivity is up. */
    private fun reach(intent: Intent): HomeActivity {
        var current: Activity = AppRun.start(intent)
        while (current !is HomeActivity) {
            var next: Intent? = null
            assertTrue("stopped at $current", AppRun.settle { next = AppRun.nextStarted(); next != null })
            current = AppRun.start(next!!)
        }
        return current
    }

    @Test
    fun leavingTheAppSetsTheReminderWhoseTapOpensThePlayerAndHomeCancelsIt() {
        AppRun.signIn()
        // Listen to something, then leave: the task is removed and ExitService sets the reminder.
        reach(Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/episodes/id/1003")).setClass(app, SplashActivity::class.java))
        AppRun.start<AudioPlayerV2>(AppRun.nextStarted()!!)
        Robolectric.buildService(ExitService::class.java).create().get().onTaskRemoved(null)

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.isAllowWhileIdle)
        assertAt(alarm.triggerAtMs, Calendar.getInstance().apply { add(Calendar.DATE, 7) }, 16)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiver)

        // The alarm fires: the reminder is posted on its channel.
        alarms.fireAlarm(alarm)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(AppRun.settle { shadowOf(notifications).getNotification(1) != null })
        val reminder = shadowOf(notifications).getNotification(1)
        assertEquals("default", reminder.channelId)
        assertEquals("Cyronix Reminder", notifications.getNotificationChannel("default").name)
        assertEquals(app.getString(R.string.string_reminder_notification_title), shadowOf(reminder).contentTitle)

        // After a reboot (alarms lost) the boot receiver sets it again: tomorrow at 16:00, an hour
        // later when that is past the next notify time AlarmReceiver stored.
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm.operation)
        DeviceBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val next = PreferenceManager.getDefaultSharedPreferences(app).getLong("nextNotifyTime", 0)
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        assertTrue(Math.abs(next - tomorrow.timeInMillis) < 60_000)
        val sixteen = (tomorrow.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 16); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        val again = alarms.scheduledAlarms.single()
        assertEquals(AlarmReceiver::class.java.name, shadowOf(again.operation).savedIntent.component!!.className)
        assertAt(again.triggerAtMs, tomorrow, if (sixteen.timeInMillis > next) 17 else 16)

        // Its tap opens the app at PreLoadActivity, which asks home to open the player; home
        // cancels the reminder and disables the boot receiver.
        reminder.contentIntent.send()
        val tap = AppRun.nextStarted()!!
        assertEquals(PreLoadActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("shouldOpenPlayer", false))
        assertTrue(reach(tap).intent.getBooleanExtra("shouldOpenPlayer", false))
        assertEquals(AudioPlayerV2::class.java.name, AppRun.nextStarted()!!.component!!.className)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiver)
    }

    private fun assertAt(ms: Long, day: Calendar, hour: Int) {
        val at = Calendar.getInstance().apply { timeInMillis = ms }
        assertEquals(listOf(day[Calendar.YEAR], day[Calendar.DAY_OF_YEAR], hour, 0, 0),
            listOf(at[Calendar.YEAR], at[Calendar.DAY_OF_YEAR], at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], at[Calendar.SECOND]))
    }
}

/*
 * Posts the daily reminder notification when its alarm broadcast arrives, then records in default
 * shared preferences when the next one is due. Tapping the notification opens PreLoadActivity with
 * a shouldOpenPlayer extra, copied from TempMemory after that flag is forced to true.
 * DeviceBootReceiver reads the stored nextNotifyTime when it picks the alarm time after a reboot.
 */
package com.cyronix.app.Notification.ReminderNotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import com.cyronix.app.Acitivities.PreLoadActivity
import com.cyronix.app.R
import com.torvirel.base.GlobalValues.TempMemory
import java.util.Calendar
import java.util.Objects

// this is where the daily notifications originate from
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val lSettings = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(context)).edit()
        TempMemory.shouldOpenPlayer = true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val myIntent = Intent(context, PreLoadActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP brings an existing PreLoadActivity to the top of its task and
        // clears what sits above it, instead of stacking a second copy.
        myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The extra is always true here, because the flag was set just above.
        myIntent.putExtra("shouldOpenPlayer", TempMemory.shouldOpenPlayer)
        val pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0)
        val id = "default"
        val description = "Cyronix Reminder"

        // Notification channels exist only from Android O. Creating the channel on every alarm
        // makes sure it is there before notify, and an existing id is not duplicated.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(id, description, importance)
            mChannel.description = description
            manager.createNotificationChannel(mChannel)
        }

        // The builder uses the channel id "default" created above. Versions before O ignore it.
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, id)
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.ic_notification_logo)
            .setTicker("{You were listening to some podcasts! Click to continue where you left off}")
            .setContentTitle(context.getString(R.string.string_reminder_notification_title))
            .setContentText(context.getString(R.string.string_reminder_notification_text))
            .setContentInfo("INFO").setContentIntent(pendingIntent)
        // The fixed id 1 means each day's reminder replaces the previous one if it is still
        // showing.
        manager.notify(1, builder.build())

        // This will put nextNotifyTime one day in the future
        val tomorrow = Calendar.getInstance()
        tomorrow.add(Calendar.DATE, 1)
        lSettings.putLong("nextNotifyTime", tomorrow.timeInMillis)
        // apply writes in the background, so onReceive returns without waiting for the disk.
        lSettings.apply()
    }
}

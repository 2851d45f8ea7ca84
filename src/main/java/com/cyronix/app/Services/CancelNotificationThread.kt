/*
 * Runs on its own thread to clear playback notifications. When a notification generator exists and
 * the play queue is empty, it cancels that notification and resets the player. It then cancels the
 * notification with a fixed ID through the system NotificationManager. Any Throwable is swallowed,
 * and the Looper prepared at the start is quit and drained in finally.
 */
package com.cyronix.app.Services

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine

class CancelNotificationThread (private val exitService: ExitService) : Thread() {
    override fun run() {
        // Prepares a Looper so code needing one can run on this new thread. The loop in finally
        // then runs any pending messages and returns.
        Looper .prepare()
        try {
            if (AudioPlayerV2Engine.notificationGenerator != null && AudioPlayerV2Engine.episodesToPlay.isEmpty()) {
                if (exitService.application.applicationContext != null) {
                    AudioPlayerV2Engine.notificationGenerator!!.cancelNotification(exitService.application.applicationContext)
                    AudioPlayerV2Engine.resetPlayer()
                }
            }
            // This lookup and cancel run even when the player branch above is skipped, so every
            // run that gets this far clears the fixed-ID notification.
            val mNotificationManager = exitService.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    ?: throw NullPointerException("null cannot be cast to non-null type android.app.NotificationManager")
            mNotificationManager.cancel(2509996)
        } catch (e: Throwable) {

        } finally {
            Looper.myLooper()?.quitSafely()
            Looper.loop()
        }
    }
}

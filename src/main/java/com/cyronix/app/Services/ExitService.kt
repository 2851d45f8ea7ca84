/*
 * Saves playback state and session data and shuts the player down when the user removes the app's
 * task. onCreate installs a handler that starts CancelNotificationThread if its thread later
 * throws an uncaught exception. onTaskRemoved then runs the exit steps in order: the final
 * analytic, session entries, the last-played episode, app language, analytics session end,
 * notification teardown, memory clearing and a widget refresh. After that, the service stops
 * itself.
 */
package com.cyronix.app.Services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.Notification.NotificationService
import com.cyronix.app.Widget.CyronixWidget
import com.flurry.android.FlurryAgent
import com.torvirel.apis.APIsV2.APIHelper
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.ObjectType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import io.realm.RealmList
import io.realm.RealmModel

/**
 * Saves the playback state and session data and cleans up when the app's task is removed.
 */

class ExitService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        Log.i("CyronixExitService", "Service Launched!")
        cancelNotification()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        var endPlayLength = 0

        val userAnalyticsEpisode = RealmManager.Get.Episodes.getAnalyticsEpisodes()
        // The final analytic for the current episode is written only when analytics are on, stored
        // analytics episodes exist and currentIndex points into the queue. A timed notification is
        // then scheduled if the home activity's context is still held.
        if (AudioPlayerV2Engine.shouldPostAnalytics && userAnalyticsEpisode.isNotEmpty()) {

            if (AudioPlayerV2Engine.episodesToPlay != null && AudioPlayerV2Engine.episodesToPlay.isNotEmpty() && AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {

                AudioPlayerV2Engine.updateOrCreateAnalytic(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID,
                        null, null, null, true)

                try {
                    if (HomeActivity.thisContext != null) {
                        Helper.createTimedNotification(HomeActivity.thisContext!!)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }

        // Each session entry is saved with the API key for its user; entries are skipped while no
        // subscriptions playlist is loaded. A curation resets it in memory, so the one the user's
        // data left in TempMemory is put back first. The last saved session is cleared once.
        if (APIMemoryV2.currentSessionData != null && APIMemoryV2.currentSessionData!!.isNotEmpty()) {
            if (APIMemoryV2.userSubscriptionsPlaylist == null) (TempMemory.subscriptionPlaylist as Playlist?)?.let { Helper.setMemoryPlaylist(it) }
            RealmManager.Clear.clearSession()
            APIMemoryV2.currentSessionData!!.forEach {

                val userID = it.second.second
                val APIKey = APIHelper.getKey(userID)
                val userSubscriptionsPlaylist = APIMemoryV2.userSubscriptionsPlaylist
                if (userSubscriptionsPlaylist != null)
                    RealmManager.Set.UserPreferences.saveSession(it, APIKey, userID, userSubscriptionsPlaylist)
            }
        }



        // Clears the stored last-played entries and deletes the previous last-played episode
        // before the current one is marked, so the current episode takes its place.
        if (AudioPlayerV2Engine.episodesToPlay.isNotEmpty() && AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
            RealmManager.Clear.clearItemType(ObjectType.episode.ordinal, DirectoryType.lastPlayedEpisode.ordinal)
            if (RealmManager.Get.Episodes.lastPlayedEpisode.size > 0) {
                val lastPlayedEpisode = RealmManager.Get.Episodes.lastPlayedEpisode.first() as Episode
                if (lastPlayedEpisode != null)
                    RealmManager.Delete.Episodes.deleteLastPlayedEpisode(lastPlayedEpisode)
            }

            AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].directoryType = DirectoryType.lastPlayedEpisode.ordinal
            // Worked example: a position of 600000 ms gives 600 s. With 4 skips and a duration of
            // 1800, the ratio is (600 - 60) / 1800 = 0.3. The duration check avoids dividing by
            // zero.
            endPlayLength = AudioPlayerV2Engine.theExoPlayer.currentPosition.toInt() / 1000
            val episodeDuration = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeDuration
            // Each skip accounts for 15 seconds of the played length.
            if (episodeDuration.toDouble() > 0)
                AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodePlayRatio = ((endPlayLength - AudioPlayerV2Engine.numberOfSkips * 15) / episodeDuration.toDouble())

            // Saving the updated episode stores it under the last-played directory type set above.
            RealmManager.Set.saveItem(RealmList<RealmModel>(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]))

        }

        if (TempMemory.chosenLanguage != "")
            RealmManager.Set.UserPreferences.saveAppLanguage(TempMemory.chosenLanguage)


        FlurryAgent.onEndSession(this)

        // Cancels the player notification and sends NotificationService its stopforeground action.
        // Any exception from starting that service is ignored.
        if (AudioPlayerV2Engine.notificationGenerator != null) {
            AudioPlayerV2Engine.notificationGenerator!!.cancelNotification(this)
            try {
                val notificationServiceIntent = Intent(this, NotificationService::class.java)
                notificationServiceIntent.action = "com.cyronix.app.stopforeground"
                startService(notificationServiceIntent)
            } catch (e: Exception) {

            }

        }

        // Runs after the saves above, which read APIMemoryV2 and the player state. A failure here
        // is only logged, and the remaining shutdown steps still run.
        try {
            Helper.clearMemory()
            APIMemoryV2.currentSessionData.clear()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // Stops the analytics timer and tells the widget to update before the service stops
        // itself.
        AudioPlayerV2Engine.killAnalyticsTimer()
        CyronixWidget.sendAction(CyronixWidget.updateWidgetTag, this)
        Log.i("[Cyronix]", "Stuff were managed don't worry :)")
        stopSelf()
    }


    /**
     * Wraps the current thread's uncaught exception handler. On a crash, CancelNotificationThread
     * is started and the previous handler, when there is one, still receives the exception. Each
     * call adds another layer around whatever handler is already installed.
     */
    fun cancelNotification() {
        val previousHandler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
            CancelNotificationThread(this).start()
            previousHandler?.uncaughtException(thread, throwable)
        }
    }



}

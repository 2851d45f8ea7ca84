/*
 * Runs as a started, unbound service that carries out the playback notification's actions on the
 * shared state of AudioPlayerV2Engine. Each start intent first puts the service in the foreground
 * with the current notification, if one exists, and then dispatches on the intent action. That
 * action may toggle playback, seek, move through the episodesToPlay queue, or shut playback down.
 * Before the queue changes or playback stops, the code records per-episode analytics through
 * updateOrCreateAnalytic.
 */
package com.cyronix.app.Notification

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.currentActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.currentIndex
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.episodesToPlay
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.isIndexInEpisodeArray
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.notificationGenerator
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.numberOfSkips
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.playFromUrl
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.resetPlayer
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.shouldPostAnalytics
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.theExoPlayer
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.updateNotification
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.updateOrCreateAnalytic
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.cache.CacheV2.RealmManager

class NotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Cancels notification id 1, not the 2509996 foreground notification, when the app's task is
     * swiped away.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(1)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Throws on a null intent; the START_REDELIVER_INTENT return asks the system to redeliver
        // the last intent rather than restart the service with null.
        val action = intent!!.action
        Log.i("onStartCommand", "action=$action")
        if (notificationGenerator != null) {
            notificationGenerator?.let {
                it.notification?.let {
                    // Promoted to the foreground only when a notification has already been built;
                    // otherwise the action still runs.
                    startForeground(2509996, notificationGenerator!!.notification)
                }
            }
        }
        when (action) {
            "com.cyronix.app.stopforeground" -> try {
                stopForeground(true)
                stopSelf()
            } catch (e: Exception) {
            }
            "com.cyronix.app.play" -> {
                handlePausePlay()
                try {
                    // Refreshes the on-screen player only when the current activity is
                    // AudioPlayerV2, so the screen matches the new play state.
                    currentActivity?.let {
                        if (it is AudioPlayerV2) {
                            it.updateUI()
                        }
                    }
                } catch (e: Exception) {
                }
            }
            "com.cyronix.app.next" -> if (currentIndex < episodesToPlay.size - 1) {
                handlePreviousNext(currentIndex + 1)
            }
            "com.cyronix.app.previous" -> if (currentIndex > 0) {
                handlePreviousNext(currentIndex - 1)
            }
            "com.cyronix.app.seek.forward" -> handleSeekForwards()
            "com.cyronix.app.seek.backward" -> handleSeekBackwards()
            "com.cyronix.app.delete" -> {
                val realmEpisodeDurationListener = RealmManager.Get.Episodes.getAnalyticsEpisodes()
                // Analytics are sent, and the player reset, only when posting is enabled and
                // cached analytics episodes exist; otherwise only the service and notification are
                // stopped.
                if (shouldPostAnalytics && realmEpisodeDurationListener.isNotEmpty()) {
                    if (episodesToPlay != null && episodesToPlay.isNotEmpty()) {
                        if (currentIndex <= episodesToPlay.lastIndex && isIndexInEpisodeArray(
                                currentIndex
                            )
                        ) {
                            // The true final argument marks the current episode's record as it is
                            // being closed out.
                            updateOrCreateAnalytic(
                                episodesToPlay[currentIndex].episodeID,
                                null,
                                null,
                                null,
                                true
                            )
                        }
                    }
                    // The callback's list parameter shadows the outer one; each episode the
                    // callback returns is written back through RealmManager.Public.setObject.
                    APICallsV2.Post.sendUserAnalytics { isAnalyticsUpdated, message, responseCode, realmEpisodeDurationListener ->
                        realmEpisodeDurationListener?.let {
                            for (episode in it) {
                                RealmManager.Public.setObject(episode)
                            }
                        }
                    }
                    // Runs right after the request is started, not after the callback, so the
                    // queue is cleared right away.
                    resetPlayer()
                    episodesToPlay.clear()
                }
                stopForeground(true)
                stopSelf()
                val notificationManager =
                    applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(2509996)
            }
        }
        return START_REDELIVER_INTENT
    }

    private fun handlePausePlay() {
        if (notificationGenerator != null) {
            // Flips playWhenReady and the notification's button state together; with no
            // notification generator, nothing changes.
            if (theExoPlayer.playWhenReady) {
                notificationGenerator!!.pauseNotificaton()
                theExoPlayer.playWhenReady = false
            } else {
                notificationGenerator!!.playNotification()
                theExoPlayer.playWhenReady = true
            }
        }
    }

    private fun handleSeekForwards() {
        // Jumps 15 seconds ahead and counts the skip.
        theExoPlayer.seekTo(theExoPlayer.currentPosition + 15000)
        numberOfSkips++
    }

    private fun handleSeekBackwards() {
        // Clamped at the start: from 9000 ms the player seeks to 0, not -6000.
        if (theExoPlayer.currentPosition >= 15000) {
            theExoPlayer.seekTo(theExoPlayer.currentPosition - 15000)
        } else {
            theExoPlayer.seekTo(0)
        }
        // The backward seek undoes one forward skip, but the count never goes below 0.
        if (numberOfSkips <= 1) {
            numberOfSkips = 0
        } else {
            numberOfSkips--
        }
    }

    private fun handlePreviousNext(newIndex: Int) {
        // Only a forward move records the outgoing episode, passing 1 as the second argument;
        // moving back records nothing for it.
        if (newIndex > currentIndex) {
            if (isIndexInEpisodeArray(currentIndex)) {
                updateOrCreateAnalytic(
                    episodesToPlay[currentIndex].episodeID,
                    1,
                    null,
                    null,
                    false
                )
            }
        }
        // The index is set before the notification and playback calls, which take no index of
        // their own.
        currentIndex = newIndex
        notificationGenerator!!.showBigContentMusicPlayer(applicationContext)
        playFromUrl()
        // Starts or updates the analytics record for the newly selected episode after playback
        // begins.
        if (isIndexInEpisodeArray(currentIndex)) {
            updateOrCreateAnalytic(
                episodesToPlay[currentIndex].episodeID,
                null,
                null,
                null,
                false
            )
        }
        updateNotification(applicationContext)
    }
}

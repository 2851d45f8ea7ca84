package com.cyronix.app.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import java.util.Timer
import java.util.TimerTask

/**
 * Works from AudioManager's current mode, not from the intent's contents, so any broadcast this
 * receiver gets is treated as a call-state change.
 */
class CallService : BroadcastReceiver() {

    /**
     * The timer and counter are instance fields, so they carry over only between broadcasts
     * handled by this same instance.
     */
    var theTimer: Timer? = null
    var callTime = 0

    private companion object {
        // Set only when this receiver paused a player that was playing.
        var pausedForCall = false
    }

    override fun onReceive(context: Context, intent: Intent) {

        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val mode = audio.mode

        Log.i("CyronixCallService", mode.toString())

        if (AudioManager.MODE_IN_CALL == mode) {

            // A call is dialing, active or on hold
            Log.i("CyronixCallService", "User answered")

            // Start a counter to know how many seconds the user was on the phone
            startTimer()

            // Pause player
            if (AudioPlayerV2Engine.theExoPlayer.playWhenReady) pausedForCall = true
            AudioPlayerV2Engine.theExoPlayer.playWhenReady = false

        } else if (AudioManager.MODE_IN_COMMUNICATION == mode) {

            // A VoIP call is ongoing
            Log.i("CyronixCallService", "User answered")

            // Pause player
            if (AudioPlayerV2Engine.theExoPlayer.playWhenReady) pausedForCall = true
            AudioPlayerV2Engine.theExoPlayer.playWhenReady = false

            // Start a counter to know how many seconds the user was on the phone
            startTimer()

        } else if (AudioManager.MODE_RINGTONE == mode) {

            // The phone is ringing
            Log.i("CyronixCallService", "Phone is ringing")

        } else {

            // Call dropped

            Log.i("CyronixCallService", "Call dropped")

            // Stop counter used to know call length
            stopTimer()

            // Resume player
            if (pausedForCall) {
                AudioPlayerV2Engine.theExoPlayer.playWhenReady = true
                pausedForCall = false
            }

            Log.i("CyronixCallService", callTime.toString())

            // was call more than 60 seconds?
            if (callTime > 60) {

                compensateForLostTime()

            }

        }

    }

    fun compensateForLostTime() {

        val timeGoal = APIMemoryV2.curationRequestedDuration

        val analyticsEpsisodes = RealmManager.Get.Episodes.getAnalyticsEpisodes()


        for (e in analyticsEpsisodes) {

            // update analytics
            if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
                // Runs once for each analytics episode, always for the current index rather than
                // for e.
                AudioPlayerV2Engine.updateOrCreateAnalytic(
                    (AudioPlayerV2Engine.episodesToPlay.get(
                        AudioPlayerV2Engine.currentIndex
                    ) as Episode).episodeID, null, null, null, false
                )

                val playRatio = e.episodePlayRatio

                // indexOf(e) relies on positions in analyticsEpsisodes matching positions in
                // episodesToPlay.
                val remainingTime = (AudioPlayerV2Engine.episodesToPlay.get(
                    analyticsEpsisodes.indexOf(e)
                )  as Episode).episodeDuration
            }
        }

        // Outside the isIndexInEpisodeArray check, so currentIndex must be a valid index here.
        val currentDuration = (AudioPlayerV2Engine.episodesToPlay.get(
            AudioPlayerV2Engine.currentIndex
        ) as Episode).episodeDuration
    }

    fun startTimer() {

        // This never starts a second timer, and it never counts when curationRequestedDuration is
        // 0 or less. callTime is reset only when a new timer starts.
        if (theTimer == null && APIMemoryV2.curationRequestedDuration > 0) {
            callTime = 0
            theTimer = Timer()
            theTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own thread, not the main thread.
                    callTime++
                }
            }, 1000, 1000)
        }
    }

    fun stopTimer() {

        // Does nothing when no timer is running, so repeated idle-mode broadcasts leave callTime
        // as it is.
        if (theTimer != null) {
            theTimer!!.cancel()
            theTimer = null
            Log.i("CyronixCallService", "Call length: $callTime seconds")
        }
    }
}

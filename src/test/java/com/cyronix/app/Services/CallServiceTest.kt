/*
 * Checks, under Robolectric, how playback reacts to phone state. Each step sets the AudioManager
 * mode and broadcasts ACTION_PHONE_STATE_CHANGED, then waits on AppRun.settle and reads the
 * engine's ExoPlayer playWhenReady. A call pauses playback and its end resumes it, but a pause the
 * user made before the call is kept afterwards.
 */
package com.cyronix.app.Services

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.telephony.TelephonyManager
import android.view.View
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Test
import com.cyronix.app.R
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    @Before fun setUp() = AppRun.reset()

    @Test
    fun aCallPausesPlaybackAndItsEndResumesIt() {
        val player = AudioPlayerV2Test.playFromHome()
        val app = RuntimeEnvironment.getApplication()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The mode is set before the broadcast because the pause or resume follows the mode in
        // place when the broadcast arrives, as the ringtone step shows.
        fun phoneState(mode: Int) {
            audio.mode = mode
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        }
        // Ringing alone does not pause; answering (or a VoIP call) does, and the call's end resumes.
        phoneState(AudioManager.MODE_RINGTONE)
        AppRun.settle(1)
        assertTrue(AudioPlayerV2Engine.theExoPlayer.playWhenReady)
        phoneState(AudioManager.MODE_IN_CALL)
        assertTrue(AppRun.settle { !AudioPlayerV2Engine.theExoPlayer.playWhenReady })
        phoneState(AudioManager.MODE_NORMAL)
        assertTrue(AppRun.settle { AudioPlayerV2Engine.theExoPlayer.playWhenReady })
        // Playback the user paused before a call stays paused after it.
        player.findViewById<View>(R.id.playButton).performClick()
        phoneState(AudioManager.MODE_IN_CALL)
        AppRun.settle(1)
        phoneState(AudioManager.MODE_NORMAL)
        // settle with a condition reports whether it became true within the wait; false here means
        // playback stayed paused after the call.
        assertTrue(!AppRun.settle(1) { AudioPlayerV2Engine.theExoPlayer.playWhenReady })
        player.findViewById<View>(R.id.playButton).performClick()
        phoneState(AudioManager.MODE_IN_COMMUNICATION)
        assertTrue(AppRun.settle { !AudioPlayerV2Engine.theExoPlayer.playWhenReady })
    }
}

/*
 * Checks, under Robolectric, that the home screen's mini player reflects and drives the shared
 * AudioPlayerV2Engine once the user backs out of the full player. Playback starts through
 * AudioPlayerV2Test.playFromHome, the back press returns to HomeActivity, whose resume is then
 * driven by hand, and the mini player's play, rewind, title and close controls are tried in turn.
 * Each is checked against the engine's ExoPlayer, its queue or the next started intent, and the
 * last step waits for the listening to reach the server's user history.
 */
package com.cyronix.app.AudioPlayerV2

import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.AppRun
import com.cyronix.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniAudioPlayerV2Test {
    @Before fun setUp() = AppRun.reset()

    @Test
    fun theHomeMiniPlayerControlsTheEngineAndItsCloseUploadsTheListening() {
        val player = AudioPlayerV2Test.playFromHome()
        val engine = AudioPlayerV2Engine
        // Kept now because the close below empties the queue this comes from.
        val episode = engine.episodesToPlay[0]
        player.onBackPressed()
        val home = HomeActivity.homeActivityInstance!!
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home)
        val mini = home.findViewById<View>(R.id.playerLayout)
        assertEquals(View.VISIBLE, mini.visibility)
        assertEquals(episode.episodeName, mini.findViewById<TextView>(R.id.itemTitle).text.toString())

        mini.findViewById<View>(R.id.playButton).performClick()
        assertTrue(!engine.theExoPlayer.playWhenReady)
        // A second click on the same button resumes, so the button toggles playWhenReady.
        mini.findViewById<View>(R.id.playButton).performClick()
        assertTrue(engine.theExoPlayer.playWhenReady)
        engine.theExoPlayer.seekTo(3000)
        mini.findViewById<View>(R.id.rewindButton).performClick()
        assertEquals(0, engine.theExoPlayer.currentPosition)

        mini.findViewById<View>(R.id.itemTitle).performClick()
        assertEquals(AudioPlayerV2::class.java.name, AppRun.nextStarted()!!.component!!.className)

        engine.theExoPlayer.seekTo(2000)
        AppRun.settle(1)
        mini.findViewById<View>(R.id.closeButton).performClick()
        assertEquals(View.GONE, mini.visibility)
        assertTrue(engine.episodesToPlay.isEmpty())
        // The upload completes after the close returns, so settle polls the server until a history
        // entry appears.
        assertTrue(AppRun.settle { AudioPlayerV2Test.serverUser().getJSONObject("user_history").getJSONArray("episodes").length() > 0 })
        assertEquals(episode.episodeID, AudioPlayerV2Test.serverUser().getJSONObject("user_history").getJSONArray("episodes").getJSONObject(0).getInt("id"))
    }
}

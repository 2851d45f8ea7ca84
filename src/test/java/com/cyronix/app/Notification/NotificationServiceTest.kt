/*
 * Drives NotificationService as the player's foreground notification under Robolectric. After
 * playback starts from home, the test takes the start-foreground intent the app sent, runs the
 * service with it, and checks that the big content view names the first queued episode. It then
 * sends each notification action to onStartCommand in turn and reads the engine's play state,
 * index, skip count and position. It ends with delete, which empties the queue, stops the service,
 * removes the notification and uploads the listening.
 */
package com.cyronix.app.Notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Test
import com.cyronix.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    @Before fun setUp() = AppRun.reset()

    @Test
    fun theForegroundNotificationShowsTheEpisodeAndItsButtonsActOnTheEngine() {
        AudioPlayerV2Test.playFromHome()
        val engine = AudioPlayerV2Engine
        // A copy, so the first two episodes stay at hand for comparison while the engine moves
        // through its list.
        val queue = ArrayList(engine.episodesToPlay)
        val app = RuntimeEnvironment.getApplication()
        // Drains started services until the one carrying STARTFOREGROUND_ACTION; first throws if
        // the sequence ends before it is found.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.action == NotificationGenerator.STARTFOREGROUND_ACTION }
        assertEquals(NotificationService::class.java.name, start.component!!.className)
        val controller = Robolectric.buildService(NotificationService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(AppRun.settle { manager.getNotification(NotificationGenerator.NOTIFICATION_ID_BIG_CONTENT) != null })
        // Inflates the big content RemoteViews into a throwaway FrameLayout to read the title the
        // notification shows.
        val shown = manager.getNotification(NotificationGenerator.NOTIFICATION_ID_BIG_CONTENT).bigContentView.apply(app, FrameLayout(app))
        assertEquals(queue[0].episodeName, shown.findViewById<TextView>(R.id.status_bar_title_name).text.toString())

        fun press(action: String) { service.onStartCommand(Intent(app, NotificationService::class.java).setAction(action), 0, 2) }
        // The play action toggles, so the expected state is the opposite of the one read before
        // the press.
        val playing = engine.theExoPlayer.playWhenReady
        press(NotificationGenerator.NOTIFY_PLAY)
        assertEquals(!playing, engine.theExoPlayer.playWhenReady)
        press(NotificationGenerator.NOTIFY_NEXT)
        assertEquals(1, engine.currentIndex)
        assertEquals(queue[1].episodeMP3Url, AudioPlayerV2Test.playingUrl())
        press(NotificationGenerator.NOTIFY_PREVIOUS)
        assertEquals(0, engine.currentIndex)
        // Worked numbers: from 1000 ms, seek forward lands on 16000 ms and counts one skip; seek
        // backward returns to 1000 ms and brings the count back to 0.
        engine.theExoPlayer.seekTo(1000)
        press(NotificationGenerator.NOTIFY_SEEK_FORWARD)
        assertEquals(1, engine.numberOfSkips)
        assertEquals(16000, engine.theExoPlayer.currentPosition)
        press(NotificationGenerator.NOTIFY_SEEK_BACKWARD)
        assertEquals(0, engine.numberOfSkips)
        assertEquals(1000, engine.theExoPlayer.currentPosition)

        press(NotificationGenerator.NOTIFY_DELETE)
        assertTrue(engine.episodesToPlay.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(manager.getNotification(NotificationGenerator.NOTIFICATION_ID_BIG_CONTENT) == null)
        assertTrue(AppRun.settle { AudioPlayerV2Test.serverUser().getJSONObject("user_history").getJSONArray("episodes").length() > 0 })
    }
}

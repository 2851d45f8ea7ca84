/*
 * Checks that removing the app's task through ExitService stores the playing session and that the
 * next launch brings it back paused. The test plays an episode from home, seeks to 2000 ms, taps
 * the play button, then calls onTaskRemoved on a newly built service. It checks the saved episode
 * and play ratio, an analytics end-trip count, a scheduled AlarmReceiver alarm, stored
 * SessionOrder rows and an emptied queue. It then launches again and checks the restored player
 * and mini player.
 */
package com.cyronix.app.Services

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Test
import com.cyronix.app.R
import com.cyronix.app.Notification.ReminderNotification.AlarmReceiver
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.SessionOrder
import io.realm.Realm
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
class ExitServiceTest {
    /**
     * Clears app state before the test so no earlier queue or saved episode shows up in the
     * assertions.
     */
    @Before fun setUp() = AppRun.reset()

    @Test
    fun removingTheTaskSavesTheSessionAndTheNextStartResumesItPaused() {
        val player = AudioPlayerV2Test.playFromHome()
        val engine = AudioPlayerV2Engine
        val episode = engine.episodesToPlay[0]
        engine.theExoPlayer.seekTo(2000)
        player.findViewById<View>(R.id.playButton).performClick()
        AppRun.settle(2)

        // Android calls onTaskRemoved when the user removes the app's task; here the test calls it
        // directly with a null intent.
        Robolectric.buildService(ExitService::class.java).create().get().onTaskRemoved(null)
        val saved = RealmManager.Get.Episodes.lastPlayedEpisode.single()
        assertEquals(episode.episodeID, saved.episodeID)
        // The ratio is the position in seconds over the duration: 2000 ms is 2 s, so a 100-unit
        // duration gives 0.02, within a 1e-9 tolerance.
        assertEquals(2.0 / episode.episodeDuration, saved.episodePlayRatio, 1e-9)
        assertEquals(1, RealmManager.Get.Episodes.getAnalyticsEpisodes().single().episodeEndTrip)
        // If no alarm was scheduled the !! throws, so the test fails here.
        val alarm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        // The alarm's PendingIntent has to wrap an intent aimed at AlarmReceiver.
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(Realm.getDefaultInstance().where(SessionOrder::class.java).findAll().isNotEmpty())
        // Task removal must also empty the in-memory queue, so the relaunch below can only get the
        // episode from what was stored.
        assertTrue(engine.episodesToPlay.isEmpty())

        // The next start restores the episode paused at the saved position, in the mini player.
        AppRun.launch()
        val home = HomeActivity.homeActivityInstance!!
        assertEquals(episode.episodeID, engine.episodesToPlay.single().episodeID)
        assertTrue(!engine.theExoPlayer.playWhenReady)
        // Restoring has to seek back to the same 2000 ms that was saved above.
        assertEquals(2000, engine.theExoPlayer.currentPosition)
        assertEquals(episode.episodeName, home.findViewById<View>(R.id.playerLayout).findViewById<TextView>(R.id.itemTitle).text.toString())
    }
}

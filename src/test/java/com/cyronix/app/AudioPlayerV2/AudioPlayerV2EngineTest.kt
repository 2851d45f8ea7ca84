/*
 * Checks two kinds of state that AudioPlayerV2Engine keeps across a playback session, each
 * starting from AppRun.reset and a player opened by AudioPlayerV2Test.playFromHome. The analytics
 * test sets 1.25 speed, seeks to 2 s, pauses and shares. It then waits for the per-second timer to
 * update the episode's analytics row and plays again from home, which uploads the rows and brings
 * back the server's history and the listening total. The sleep-timer test starts the first choice
 * and ends it from the menu's last item, checking that playback carries on. It then lets a second
 * timer run out, which empties the queue and returns the app home.
 */
package com.cyronix.app.AudioPlayerV2

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.AppSettings
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the engine keeps for a session: its listening analytics and its sleep timer. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerV2EngineTest {
    private val engine get() = AudioPlayerV2Engine

    @Before fun setUp() = AppRun.reset()

    @Test
    fun theListeningOfAnEpisodeIsKeptSavedAndUploadedWithTheNextPlay() {
        val player = AudioPlayerV2Test.playFromHome()
        val episode = engine.episodesToPlay[0]
        player.findViewById<View>(R.id.speedButton).performClick()
        engine.theExoPlayer.seekTo(2000)
        player.findViewById<View>(R.id.playButton).performClick()
        // Paused at 2000 ms, the ratio is 2 s over the duration in seconds: 2/400 = 0.005 for a
        // 400 s episode.
        val ratio = 2.0 / episode.episodeDuration
        fun row() = RealmManager.Get.Episodes.getAnalyticsEpisodes().firstOrNull { it.episodeID == episode.episodeID }
        // The one-second analytics timer keeps the row of the playing episode up to date.
        assertTrue(AppRun.settle { row()?.episodePlayRatio == ratio })
        // One tap of the speed button took playback from normal to 1.25, and the row records that
        // speed.
        assertEquals(1.25, row()!!.episodePlayBackSpeed, 0.0)
        player.findViewById<View>(R.id.shareButton).performClick()
        assertEquals(1, row()!!.episodeUserShare)

        // The next play button uploads the rows; the server's history comes back into the cache.
        player.onBackPressed()
        AudioPlayerV2Test.clickFirst(HomeActivity.homeActivityInstance!!.window.decorView, R.id.playBtn)
        assertTrue(AppRun.settle { RealmManager.Get.Episodes.historyEpisodes.any { it.episodeID == episode.episodeID } })
        val sent = AudioPlayerV2Test.serverUser().getJSONObject("user_history")
        assertEquals(ratio, sent.getJSONArray("episodes").getJSONObject(0).getDouble("ratio_played"), 1e-9)
        // The listening total equals the 2 s position the episode was paused at.
        assertEquals(2.0, Realm.getDefaultInstance().where(AppSettings::class.java).findFirst()!!.totalListenTime, 1e-6)
    }

    @Test
    fun theSleepTimerEndsTheSessionAndEndingItCancelsIt() {
        val player = AudioPlayerV2Test.playFromHome()
        val episode = engine.episodesToPlay[0]
        sleepMenu(player).getChildAt(0).performClick()
        assertTrue(!engine.isSleepTimeCancelled)
        val left = player.findViewById<TextView>(R.id.sleepTimeLeft)
        assertTrue(AppRun.settle { left.text.startsWith("04:5") })
        assertEquals(View.VISIBLE, left.visibility)

        // "End timer" is offered while it runs; ending it stops the countdown.
        val menu = sleepMenu(player)
        // While a timer runs the menu has six rows, and index 5, the last, is the end-timer
        // choice.
        assertEquals(6, menu.childCount)
        menu.getChildAt(5).performClick()
        assertTrue(AppRun.settle { left.visibility == View.GONE })
        // Six minutes of looper time goes past the five-minute countdown, so the queue still
        // holding the same episode shows the cancelled timer did nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertEquals(episode.episodeID, engine.episodesToPlay[0].episodeID)

        sleepMenu(player).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        // This timer is left to run its full five minutes: the queue empties, the home player bar
        // hides and HomeActivity is started.
        assertTrue(engine.episodesToPlay.isEmpty())
        assertEquals(View.GONE, HomeActivity.homeActivityInstance!!.findViewById<View>(R.id.playerLayout).visibility)
        assertEquals(HomeActivity::class.java.name, AppRun.nextStarted()!!.component!!.className)
        assertTrue(AppRun.settle { AudioPlayerV2Test.serverUser().getJSONObject("user_history").getJSONArray("episodes").let { h -> (0 until h.length()).any { h.getJSONObject(it).getInt("id") == episode.episodeID } } })
    }

    /** Opens the player's sleep-timer menu and returns its list of choices. */
    private fun sleepMenu(player: Activity): RecyclerView {
        player.findViewById<View>(R.id.sleepTimerButton).performClick()
        // The button starts a menu activity by intent rather than showing a dialog, so the menu is
        // built from the recorded intent. The short settle lets its list lay out its rows.
        val menu = AppRun.start<Activity>(AppRun.nextStarted()!!)
        val list = menu.findViewById<RecyclerView>(R.id.advancedMenuRecyclerView)
        AppRun.settle(1)
        return list
    }
}

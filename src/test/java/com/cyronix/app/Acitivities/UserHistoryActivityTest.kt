/*
 * Drives UserHistoryActivity the way a user reaches it, from the profile screen of HomeActivity,
 * with accounts signed up on the server the tests run against. history taps the history layer,
 * builds the activity that tap starts and waits two seconds for its data. rows and names read the
 * list's visible rows, and play taps a row's play button and reports the player's position in
 * whole seconds. The tests cover a history filled from GET /users, the session's played episode
 * moving to the front, resuming halfway, the empty state's button back home, and a finished
 * episode starting over.
 */
package com.cyronix.app.Acitivities

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.R
import com.cyronix.app.UserRun
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UserHistoryActivityTest {
    @Before fun setUp() = AppRun.reset()

    private fun history(home: Activity): Activity {
        home.findViewById<View>(R.id.historyEpisodeLayer).performClick()
        // setup runs create, start and resume, and the two-second settle lets the activity's
        // requests answer before any row is read.
        return Robolectric.buildActivity(UserHistoryActivity::class.java, AppRun.nextStarted()).setup().get().also { AppRun.settle(2) }
    }

    private fun rows(history: Activity) = history.findViewById<RecyclerView>(R.id.historyEpisodeRecyclerView).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun names(history: Activity) = rows(history).map { it.findViewById<TextView>(R.id.episodeNameTextView).text.toString() }

    /** Plays the row of the named episode; returns the second the player was sent to. */
    private fun play(history: Activity, name: String): Long {
        rows(history).first { it.findViewById<TextView>(R.id.episodeNameTextView).text == name }.findViewById<View>(R.id.playImgBtn).performClick()
        // ExoPlayer reports milliseconds, so dividing by 1000 truncates to whole seconds: 1500 ms
        // reads as 1.
        return AudioPlayerV2Engine.theExoPlayer.currentPosition / 1000
    }

    @Test
    fun showsTheServersHistoryThenTheSessionFirstAndResumes() {
        AppRun.signIn()
        UserRun.listened(1040 to 0.5, 2026 to 1.0)
        val served = UserRun.api("GET", "/users").getJSONObject("user_history").getJSONArray("episodes")
        val (newest, half) = (0..1).map { served.getJSONObject(it) }
        val home = UserRun.profile()
        // No cached history: GET /users fills it and this visit shows it, newest first.
        val first = history(home)
        assertEquals(listOf(newest.getString("name"), half.getString("name")), names(first))
        // The episode listened to ratio 0.5 resumes at half its duration: a 300 s episode gives
        // 150.
        assertEquals((half.getInt("duration") * 0.5).toLong(), play(first, half.getString("name")))
        assertTrue(AppRun.follow(first) is AudioPlayerV2)
        // What was played this session (once the player has counted it) comes first, once.
        assertTrue(AppRun.settle { RealmManager.Get.Episodes.getAnalyticsEpisodes().isNotEmpty() })
        assertEquals(listOf(half.getString("name"), newest.getString("name")), names(history(home)))
    }

    @Test
    fun emptyGoesHomeAndAFinishedEpisodeStartsOver() {
        AppRun.signIn()
        val home = UserRun.profile()
        val empty = history(home)
        assertTrue(names(empty).isEmpty())
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyView).visibility)
        empty.findViewById<View>(R.id.goToPlaylistBtn).performClick()
        assertEquals(HomeActivity::class.java.name, AppRun.nextStarted()!!.component!!.className)
        assertTrue(TempMemory.shouldReloadUntimePlaylist)
        UserRun.listened(2026 to 1.0)
        val done = history(home)
        // Listened to ratio 1.0, the single row plays from 0 instead of from its end.
        assertEquals(0L, play(done, names(done).single()))
    }
}

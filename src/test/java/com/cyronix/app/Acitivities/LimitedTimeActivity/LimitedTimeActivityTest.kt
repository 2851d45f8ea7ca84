/*
 * Drives the limited-time screen end to end. The test signs in, launches the home screen, touches
 * the home item button to reach SecondaryActivity, and opens the limited-time screen from that
 * hub. It then checks that the duration cells, the ring and the time text agree with each other.
 * The helpers read the current screen: cell finds a cell by its minutes, lit lists the highlighted
 * cells, shown reads the time text, and play presses Go. opened waits for PlaylistV2Activity and
 * returns the playlists handed over through InterAppDataContainer. The minutes chosen reach
 * APIMemoryV2.curationRequestedDuration as seconds.
 */
package com.cyronix.app.Acitivities.LimitedTimeActivity

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.LimitedTimeActivity.Adapters.LimitedTimeAdapter
import com.cyronix.app.Acitivities.PlaylistActivity.PlaylistV2Activity
import com.cyronix.app.Acitivities.SecondaryActivity
import com.cyronix.app.AppRun
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Playlist
import io.feeeei.circleseekbar.CircleSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The limited-time screen of the timed-options hub: minutes chosen on the ring or the cells, curated as seconds. */
@RunWith(RobolectricTestRunner::class)
class LimitedTimeActivityTest {
    /**
     * Reassigned each time the screen is opened again, so every helper reads the newest instance
     * and not one that has been finished.
     */
    private lateinit var screen: LimitedTimeActivity
    /**
     * A getter, so the list is looked up on the current screen at every call rather than held from
     * an earlier instance.
     */
    private val cells get() = screen.findViewById<RecyclerView>(R.id.limitedTimeRecyclerView)

    /**
     * The chosen value lives in static fields and in a shared container that outlive an activity,
     * so they are cleared before every test to keep a previous test's choice from showing as lit.
     */
    @Before
    fun reset() {
        AppRun.reset()
        // 30 minutes is the value the first lit() check and the reopened screen are expected to
        // show.
        LimitedTimeActivity.chosenTime = 30
        LimitedTimeAdapter.currentChosenValue = ""
        InterAppDataContainer.instance.clear()
    }

    /**
     * Flattens the view tree depth first, with each parent before its children; a view that is not
     * a ViewGroup yields only itself.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Searches only the children the RecyclerView has laid out, and first throws
     * NoSuchElementException if no cell shows those minutes.
     */
    private fun cell(minutes: String) = (0 until cells.childCount).map { cells.getChildAt(it) }.first { it.findViewById<TextView>(R.id.durationTextView).text == minutes }

    /** The minutes of the cells drawn as chosen. */
    private fun lit() = (0 until cells.childCount).map { cells.getChildAt(it) }
        .filter { shadowOf(it.background).createdFromResId == R.drawable.location_rounded_color_corner }
        .map { it.findViewById<TextView>(R.id.durationTextView).text.toString() }

    /**
     * The formatted duration text, compared against Helper.formatTimeText for the same minutes.
     */
    private fun shown() = screen.findViewById<TextView>(R.id.timeTextView).text.toString()

    /**
     * Finds the first Button labelled "Go" anywhere in the window and clicks it; it throws if no
     * such button exists.
     */
    private fun play() = all(screen.window.decorView).first { it is Button && it.text == "Go" }.performClick()

    /** The playlists PlaylistV2Activity was opened with. */
    @Suppress("UNCHECKED_CAST")
    private fun opened(): ArrayList<Playlist> {
        // Filled inside the settle lambda, because nextStarted consumes the intent it returns.
        var next: Intent? = null
        // Polls until the screen has started an activity; the assert fails if none appears.
        assertTrue(AppRun.settle { next = AppRun.nextStarted(); next != null })
        assertEquals(PlaylistV2Activity::class.java.name, next!!.component!!.className)
        // The playlists come from the shared container under KEY_PLAYLIST, not from the intent,
        // which is why the container must be cleared between runs.
        return InterAppDataContainer.instance.getExtra(KEY_PLAYLIST) as ArrayList<Playlist>
    }

    @Test
    fun theRingAndTheCellsStayInStepAndPlayCuratesForTheChosenSecondsEveryTime() {
        AppRun.signIn()
        val home = AppRun.launch()
        var button: View? = null
        // The button is polled for until it is shown, because the home feed fills in after launch.
        AppRun.settle { button = all(home.window.decorView).firstOrNull { it.id == R.id.homeItemBtn && it.isShown }; button != null }
        // The button gets a real DOWN then UP touch pair at (1, 1) instead of performClick, so its
        // touch handling runs.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) button!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        val hub = AppRun.start<SecondaryActivity>(AppRun.nextStarted()!!)
        hub.findViewById<View>(R.id.limitedTimeButton).performClick()
        screen = AppRun.start(AppRun.nextStarted()!!)
        // The first four cells, in order, offer 15, 30, 45 and 60 minutes.
        assertEquals(listOf("15", "30", "45", "60"), (0 until 4).map { cells.getChildAt(it).findViewById<TextView>(R.id.durationTextView).text.toString() })
        assertEquals(listOf("30"), lit())

        cell("60").performClick()
        // Lets the posted updates run before the highlight and the text are read.
        AppRun.settle(1)
        assertEquals(listOf("60"), lit())
        assertEquals(Helper.formatTimeText(60, screen), shown())

        // A quarter turn of the ring is 35 of its 140 steps: 45 minutes.
        val ring = screen.findViewById<CircleSeekBar>(R.id.limitedTimeSeekbar)
        // The touch lands on the ring's right-middle point, at x = width and y = height / 2.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ring.width.toFloat(), ring.height / 2f, 0))
        AppRun.settle(1)
        // Moving the ring also moves the highlight from the 60 cell to the 45 cell.
        assertEquals(listOf("45"), lit())
        assertEquals(Helper.formatTimeText(45, screen), shown())

        play()
        val playlists = opened()
        // 45 minutes × 60 = 2700 seconds.
        assertEquals(2700, APIMemoryV2.curationRequestedDuration)
        // Each playlist lasts between 1 and 2700 seconds, so none is empty or longer than the
        // choice.
        assertTrue(playlists.isNotEmpty() && playlists.all { it.playlistDuration in 1..2700 })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.spinnerLayer).visibility)

        // Back on the screen, the same choice is sent again.
        InterAppDataContainer.instance.clear()
        // The container was cleared first, so this opened() cannot return the playlists from the
        // previous run.
        play()
        assertTrue(opened().isNotEmpty())
        assertEquals(2700, APIMemoryV2.curationRequestedDuration)

        // Left and opened again, the screen starts at 30 minutes, and Go curates for those.
        screen.onBackPressed()
        // The hub is still alive after back, so its button opens a fresh limited-time screen.
        hub.findViewById<View>(R.id.limitedTimeButton).performClick()
        screen = AppRun.start(AppRun.nextStarted()!!)
        assertEquals(listOf("30"), lit())
        play()
        assertTrue(opened().isNotEmpty())
        // 30 minutes × 60 = 1800 seconds, so the 45-minute choice did not carry over to the new
        // screen.
        assertEquals(1800, APIMemoryV2.curationRequestedDuration)
    }
}

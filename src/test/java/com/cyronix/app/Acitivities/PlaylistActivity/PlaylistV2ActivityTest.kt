/*
 * Tests PlaylistV2Activity in its two modes. Opened from the home row's arrow, it lists the static
 * playlists under an "All" tab and one tab for each category, and a row opens ProvidersActivity
 * with that playlist. Opened from LimitedTimeActivity's fab, it hides the tabs, names the curated
 * duration in its title and shows each result's length. Playing such a playlist queues episodes
 * that fit in that time. shownRows waits for the current page's list to fill. The player is reset
 * after each test so it cannot carry into the next one.
 */
package com.cyronix.app.Acitivities.PlaylistActivity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.LimitedTimeActivity.LimitedTimeActivity
import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.HomeTaps
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Playlist
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistV2ActivityTest {
    @Before
    fun setUp() = AppRun.reset()

    @After
    fun stopThePlayer() = AudioPlayerV2Engine.resetPlayer()

    /** The playlist rows of the page the pager shows. */
    private fun shownRows(screen: PlaylistV2Activity): RecyclerView {
        // A lambda, so each poll fetches the page again; the fragment and its view may not exist
        // yet, hence the null-safe chain.
        val page = { screen.fragmentAdapter?.getPage(screen.viewPager!!.currentItem)?.view?.findViewById<RecyclerView>(R.id.playlistRecycleView) }
        AppRun.settle { (page()?.childCount ?: 0) > 0 }
        // Throws if the page never filled while settling.
        return page()!!
    }

    @Test
    fun theStaticPlaylistsArrowListsThemInCategoryTabsAndARowOpensThePlaylist() {
        val home = HomeTaps.home()
        HomeTaps.row(home, home.getString(R.string.curated_by_podio_team)).findViewById<View>(R.id.arrowImgView).performClick()
        val screen = AppRun.start<PlaylistV2Activity>(HomeTaps.next())
        val all = APIDataHandler.Read.readStaticPlaylistsFromMemory()!!
        // One more index than there are playlists is probed, and mapNotNull drops the tabs that do
        // not exist.
        val tabs = (0 until all.size + 1).mapNotNull { screen.viewPagerTab!!.getTabAt(it)?.findViewById<TextView>(R.id.custom_tab_text)?.text?.toString() }
        // "All" comes first, then each category name once, in sorted order.
        assertEquals(listOf(screen.getString(R.string.string_all)) + all.map { it.playlistParentCategoryName }.distinct().sorted(), tabs)
        assertTrue(!screen.findViewById<View>(R.id.timedLayout).isShown)

        val rows = shownRows(screen)
        // The first page lists every static playlist, in the order they are held in memory.
        assertEquals(all.size, rows.adapter!!.itemCount)
        assertEquals(all[0].playlistTitle, rows.getChildAt(0).findViewById<TextView>(R.id.playlist_name).text)
        HomeTaps.tap(rows.getChildAt(0))
        assertEquals(ProvidersActivity::class.java.name, HomeTaps.next().component!!.className)
        // The tapped playlist is passed on through InterAppDataContainer, not through the intent.
        assertEquals(all[0].playlistID, (InterAppDataContainer.instance.getExtra(KEY_PLAYLIST) as Playlist).playlistID)
    }

    @Test
    fun timedResultsShowTheirDurationAndPlayCuratesWithinIt() {
        HomeTaps.home()
        val timed = AppRun.start<LimitedTimeActivity>(Intent(RuntimeEnvironment.getApplication(), LimitedTimeActivity::class.java))
        // The fab is pressed directly with no time chosen, so the request is 1800 seconds, which
        // is 30 minutes.
        timed.onFabClick(View(timed))
        val screen = AppRun.start<PlaylistV2Activity>(HomeTaps.next())
        assertEquals(1800, APIMemoryV2.curationRequestedDuration)
        assertEquals(screen.getString(R.string.podcasts_curated_for) + " " + Helper.formatTimeText(30, screen), screen.findViewById<TextView>(R.id.mainTitle).text)
        // The category tabs are hidden in timed mode.
        assertTrue(!screen.viewPagerTab!!.isShown)

        val rows = shownRows(screen)
        // The first result shows 1800 seconds formatted as hours, minutes and seconds.
        assertEquals(Helper.secondsToHoursMinutesSeconds(1800, screen), rows.getChildAt(0).findViewById<TextView>(R.id.playlist_duration).text)
        HomeTaps.tap(rows.getChildAt(0))
        val playlist = AppRun.start<ProvidersActivity>(HomeTaps.next())
        // The playlist screen shows an approximate duration prefixed with "~ ".
        assertEquals("~ " + Helper.formatTimeText(30, playlist), playlist.findViewById<TextView>(R.id.durationTextView).text)
        playlist.onPlayClick(playlist.playBtn)
        // Takes the player's intent so that it does not linger for later lookups.
        HomeTaps.next()
        val episodes = AudioPlayerV2Engine.episodesToPlay
        // The queued episodes add up to no more than the 1800 seconds asked for.
        assertTrue(episodes.isNotEmpty() && episodes.sumOf { it.episodeDuration } <= 1800)
        screen.onBackPressed()
        // Leaving the results sets the requested duration back to -1.
        assertEquals(-1, APIMemoryV2.curationRequestedDuration)
    }
}

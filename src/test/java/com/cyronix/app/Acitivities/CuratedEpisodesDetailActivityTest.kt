/*
 * Walks the curated episodes screen opened from the home row "For Test". It checks that bringing
 * rows 9 and 19 into view loads further pages, that the first ten rows match the personal episodes
 * held in memory, and that no name repeats. It then checks that tapping row 12, its options button
 * and its play button each pass that same episode on. Playing queues the whole shown list with
 * index 12 as current, and starts the audio player.
 */
package com.cyronix.app.Acitivities

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.at
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.list
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.row
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.tap
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.cache.CacheV2.Tables.Episode
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CuratedEpisodesDetailActivityTest {
    @Before fun setUp() = AppRun.reset()

    @Test
    fun theCuratedListPagesOnOpensPlaysAndOffersTheMenuFromTheTappedEpisode() {
        val home = HomeKit.home()
        tap(at(list(row(home, "For Test")), 0))
        val screen = AppRun.start<CuratedEpisodesDetailActivity>(AppRun.nextStarted()!!)
        val episodes = screen.findViewById<RecyclerView>(R.id.episodeRecyclerView)
        // Read right after the screen opens, so this is the first page as it sits in memory.
        val firstPage = APIDataHandler.Read.readPersonalEpisodesFromMemory().map { it.episodeName }
        // Bringing the tenth row into view must make the list grow to at least 20 rows, and row 19
        // then to at least 30.
        at(episodes, 9)
        assertTrue(AppRun.settle { episodes.adapter!!.itemCount >= 20 })
        at(episodes, 19)
        assertTrue(AppRun.settle { episodes.adapter!!.itemCount >= 30 })
        val names = (0 until episodes.adapter!!.itemCount).map { at(episodes, it).findViewById<TextView>(R.id.nameTextView).text.toString() }
        // Later pages are appended after the first, so the first ten rows keep the first page's
        // order.
        assertEquals(firstPage, names.take(10))
        // No episode appears twice across the pages.
        assertEquals(names.distinct(), names)
        tap(at(episodes, 12))
        assertEquals(names[12], AppRun.nextStarted()!!.getParcelableExtra<Episode>("episodeChosen")!!.episodeName)
        tap(at(episodes, 12).findViewById(R.id.optionsImageBtn))
        val menu = AppRun.nextStarted()!!
        assertEquals(AdvancedMenuActivity::class.java.name, menu.component!!.className)
        assertEquals(names[12], menu.getParcelableExtra<Episode>("episodeChosen")!!.episodeName)
        at(episodes, 12).findViewById<View>(R.id.playImgBtn).performClick()
        // The queue starts with the screen's whole list, so currentIndex 12 points at the tapped
        // row and not at a position within one page.
        assertEquals(names, AudioPlayerV2Engine.episodesToPlay.map { it.episodeName }.take(names.size))
        assertEquals(12, AudioPlayerV2Engine.currentIndex)
        assertEquals(AudioPlayerV2::class.java.name, AppRun.nextStarted()!!.component!!.className)
    }
}

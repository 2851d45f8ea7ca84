/*
 * Tests the category page. It opens from the last item of a home row, lists the category's
 * podcasts, loads the next page once row 9 is bound and appends it after the first 10. The second
 * test counts the adapter's insert notifications to check that the page is announced where it
 * lands, and that an empty page ends the paging.
 */
package com.cyronix.app.Acitivities.SelectedCategoryActivity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.at
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.list
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.row
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.tap
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.AppRun
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.selectedCategoryKey
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.cache.CacheV2.Tables.Podcast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SelectedCategoryActivityTest {
    @Before fun setUp() = AppRun.reset()

    @Test
    fun theCategoryPageListsItsPodcastsAndLoadsTheNextPageWhereItBelongs() {
        val home = HomeKit.home()
        // The categories in memory were filled when home loaded.
        val category = APIDataHandler.Read.readCategoriesFromMemory().first()
        val firstPage = category.categoryPodcasts.map { it.podcastName }
        val seeAll = list(row(home, category.categoryName))
        // The last item of the row's list is the entry that opens the full category page.
        tap(at(seeAll, seeAll.adapter!!.itemCount - 1))
        val page = AppRun.start<SelectedCategoryActivity>(AppRun.nextStarted()!!)
        assertEquals(category.categoryName, page.findViewById<TextView>(R.id.categoryTitle).text)
        val podcasts = page.findViewById<RecyclerView>(R.id.categoryRecyclerView)
        // The first page in memory holds exactly 10 podcasts.
        assertEquals(10, firstPage.size)
        // Reaching row 9, the last of the first page, makes the page ask for more.
        at(podcasts, 9)
        assertTrue(AppRun.settle { podcasts.adapter!!.itemCount > 10 })
        val names = (0 until podcasts.adapter!!.itemCount).map { at(podcasts, it).findViewById<TextView>(R.id.providerTitleTextView).text.toString() }
        // Order is kept: the first 10 rows match the in-memory order.
        assertEquals(firstPage, names.take(10))
        // No podcast repeats across pages.
        assertEquals(names.distinct(), names)
        // Row 11 comes from the second page; tapping it must open that podcast's detail screen.
        HomeKit.tap(at(podcasts, 11))
        assertEquals(names[11], AppRun.nextStarted()!!.getParcelableExtra<Podcast>(KEY_PROVIDER)!!.podcastName)
    }

    @Test
    fun aNextPageIsAnnouncedWhereItLandsAndAnEmptyPageEndsThePaging() {
        HomeKit.home()
        val category = APIDataHandler.Read.readCategoriesFromMemory().first()
        // Opened directly with the category as an extra, skipping the home UI.
        val page = AppRun.start<SelectedCategoryActivity>(Intent(RuntimeEnvironment.getApplication(), SelectedCategoryActivity::class.java).putExtra(selectedCategoryKey, category))
        val podcasts = page.findViewById<RecyclerView>(R.id.categoryRecyclerView)
        val progress = page.findViewById<View>(R.id.progressBar)
        val inserted = ArrayList<Pair<Int, Int>>()
        podcasts.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Zero-count inserts are ignored, so an empty page adds nothing to the record.
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { if (itemCount > 0) inserted.add(positionStart to itemCount) }
        })
        at(podcasts, 9)
        assertTrue(AppRun.settle { podcasts.adapter!!.itemCount > 10 })
        val total = podcasts.adapter!!.itemCount
        // Exactly one insert: at 10, for total minus 10 items. For example, with 17 podcasts in
        // all it is (10, 7).
        assertEquals(listOf(10 to total - 10), inserted)
        // the category has fewer than 20 podcasts, so the page after is empty
        at(podcasts, total - 1)
        // Once the empty page answers, the progress view is gone.
        assertTrue(AppRun.settle { progress.visibility == View.GONE })
        // binding the last row again asks for nothing more (the stand-in answers nothing while its
        // lock is held, so a request would still show the progress view)
        synchronized(AppRun.server) {
            // notifyDataSetChanged rebinds the rows, so the last row binds a second time.
            podcasts.adapter!!.notifyDataSetChanged()
            at(podcasts, total - 1)
            assertEquals(View.GONE, progress.visibility)
        }
        // Still the single insert from the second page.
        assertEquals(listOf(10 to total - 10), inserted)
    }
}

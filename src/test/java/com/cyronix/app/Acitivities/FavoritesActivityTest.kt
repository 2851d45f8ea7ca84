/*
 * Robolectric tests for the favourites screen, opened through the profile's favourites entry.
 * favourites() builds the activity from the Intent the profile started and returns its controller,
 * so a test can pause and resume the screen to make it reload. rows() and names() read only the
 * laid-out rows. One test checks that the screen stays empty, with its call to action, until the
 * cache holds the server's favourites; the other that downloading a favourite keeps a single row.
 */
package com.cyronix.app.Acitivities

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.cyronix.app.UserRun
import com.torvirel.cache.CacheV2.RealmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FavoritesActivityTest {
    @Before fun setUp() = AppRun.reset()

    private fun favourites(): ActivityController<FavoritesActivity> {
        UserRun.profile().findViewById<View>(R.id.favoriteEpisodeLayer).performClick()
        // Built with a controller rather than AppRun.start, so that pause() and resume() stay
        // available. One settle step lets the first rows bind.
        return Robolectric.buildActivity(FavoritesActivity::class.java, AppRun.nextStarted()).setup().also { AppRun.settle(1) }
    }

    private fun rows(list: FavoritesActivity) = list.findViewById<RecyclerView>(R.id.episodesRecycleView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun names(list: FavoritesActivity) = rows(list).map { it.findViewById<TextView>(R.id.nameTextView).text.toString() }

    @Test
    fun emptyUntilTheServersFavouritesAreCachedThenListed() {
        AppRun.signIn()
        // No sync here, so the cache starts empty even though the server has two favourites.
        UserRun.favourite(1040, 2026)
        val screen = favourites()
        val list = screen.get()
        assertTrue(names(list).isEmpty())
        // The empty state shows favText, and the call to action below opens the home screen.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.favText).visibility)
        list.findViewById<View>(R.id.ctaLayout).performClick()
        assertEquals(HomeActivity::class.java.name, AppRun.nextStarted()!!.component!!.className)
        // GET /users refilled the cache: the list shows them when the screen comes back.
        assertTrue(AppRun.settle { RealmManager.Get.Episodes.getFavoritedEpisodes().size == 2 })
        screen.pause().resume()
        AppRun.settle(1)
        // Compares as sets because no order is asserted. The size check that follows catches a
        // duplicate that the set would hide.
        assertEquals(RealmManager.Get.Episodes.getFavoritedEpisodes().map { it.episodeName }.toSet(), names(list).toSet())
        assertEquals(2, names(list).size)
    }

    @Test
    fun downloadingAFavouriteKeepsItListedOnce() {
        AppRun.signIn()
        UserRun.favourite(1040)
        UserRun.sync()
        val screen = favourites()
        val list = screen.get()
        rows(list).single().performLongClick()
        AppRun.settle(1)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's texts are passed as the failure message, so a failing run shows what the
        // dialog offered.
        AppRun.texts(list).let { assertTrue(it.toString(), it.containsAll(listOf("Download", "Share"))) }
        val choices = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        (0 until choices.childCount).map { choices.getChildAt(it) }.first { it.findViewById<TextView>(R.id.cyronixItemTextView).text == "Download" }.performClick()
        // The download leaves one downloads row whose file is named after the episode id,
        // "1040.wav".
        assertEquals("1040.wav", RealmManager.Get.Episodes.getDownloadsEpisodes().single().downloadFileName)
        screen.pause().resume()
        AppRun.settle(1)
        // After reloading, the episode is both a favourite and a download but still one row.
        assertEquals(1, names(list).size)
    }
}

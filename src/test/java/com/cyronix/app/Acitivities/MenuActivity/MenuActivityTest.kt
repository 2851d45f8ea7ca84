/*
 * Tests the BottomSheetDialog menus. The helpers always read the latest dialog and its
 * menuRecyclerView rows. With no user, the path from SplashActivity stops on PreLoadActivity and
 * shows a two-language sheet that cannot be dismissed; picking a language signs in a guest. A
 * request interceptor makes the guest login fail and counts its calls, to check that the sheet
 * returns and the login is not retried. The last test builds an episode menu with
 * MenuActivity.updateRecyclerView on the home screen. It likes the episode and checks that the
 * same sheet's row then reads "liked".
 */
package com.cyronix.app.Acitivities.MenuActivity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.PreLoadActivity
import com.cyronix.app.Acitivities.SplashActivity
import com.cyronix.app.AppRun
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.MenuOption
import com.cyronix.app.HomeTaps
import com.cyronix.app.R
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {
    @Before
    fun setUp() = AppRun.reset()

    /**
     * Casts whatever dialog was shown last, so it must be called after the sheet has been opened.
     */
    private fun sheet() = ShadowDialog.getLatestDialog() as BottomSheetDialog
    private fun rows(sheet: BottomSheetDialog): RecyclerView = sheet.findViewById(R.id.menuRecyclerView)!!
    /**
     * Reads only the rows the RecyclerView has laid out, so callers settle first.
     */
    private fun labels(sheet: BottomSheetDialog) = (0 until rows(sheet).childCount).map { rows(sheet).getChildAt(it).findViewById<TextView>(R.id.itemTitle).text.toString() }

    @Test
    fun withNoUserTheLanguageSheetStaysUpUntilALanguageSignsInAGuest() {
        // With no user, the chain that starts at SplashActivity must end on PreLoadActivity.
        val preload = AppRun.follow(AppRun.start(Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)), 3)
        assertEquals(PreLoadActivity::class.java, preload.javaClass)
        val sheet = sheet()
        AppRun.settle(1)
        // Two language rows, English first and the second written in Arabic.
        assertEquals(listOf("English", "العربية"), labels(sheet))
        // The sheet cannot be swiped away, and back leaves it up, so a language must be picked.
        assertTrue(!sheet.behavior.isHideable)
        sheet.onBackPressed()
        assertTrue(sheet.isShowing)
        rows(sheet).getChildAt(0).performClick()
        assertTrue(!sheet.isShowing)
        // Waits until the app is in guest mode and has stored credentials.
        assertTrue(AppRun.settle { TempMemory.isGuest && RealmManager.Get.UserPreferences.userCredentials != null })
    }

    @Test
    fun aFailedGuestLoginShowsTheLanguageSheetAgainAndAsksNoMore() {
        // The server answers the guest login with its JSON "not found" error.
        val logins = AtomicInteger()
        // Only the "/login" path is rewritten and counted; every other request passes through
        // unchanged.
        FuelManager.instance.addRequestInterceptor { next -> { r: Request -> if (r.url.path == "/login") { logins.incrementAndGet(); r.url = URL(r.url, "/login/gone") }; next(r) } }
        try {
            AppRun.follow(AppRun.start(Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)), 3)
            AppRun.settle(1)
            rows(sheet()).getChildAt(0).performClick()
            // Polls until the failed login brings the sheet back up.
            assertTrue(AppRun.settle(5) { sheet().isShowing })
            AppRun.settle(2)
            // The extra settle gives any retry time to run; the count staying at 1 shows that no
            // second login was made.
            assertEquals(1, logins.get())
        } finally {
            // The interceptor is removed even if an assertion fails, so later tests reach the
            // normal login path.
            FuelManager.instance.removeAllRequestInterceptors()
        }
    }

    @Test
    fun anEpisodeMenuInTheSheetRebuildsInTheSheetsOwnList() {
        val home = HomeTaps.home()
        // Takes the session data entry whose type is personalEpisode and uses the first episode of
        // its list.
        val episode = APIMemoryV2.currentSessionData.first { it.second.second == HomeViewDataType.personalEpisode }.let { (it.first as List<*>)[0] as Episode }
        val like = home.getString(R.string.like)
        // position -1 and the home feed are passed in, but the test checks the rows of the sheet's
        // own list.
        MenuActivity.updateRecyclerView(listOf(like), listOf(MenuOption.like), home, home.findViewById<View>(R.id.homeFragmentRecyclerView), givenEpisode = episode, position = -1)
        val sheet = sheet()
        AppRun.settle(1)
        rows(sheet).getChildAt(0).performClick()
        // Choosing an option closes the sheet.
        assertTrue(!sheet.isShowing)
        // The like action stores the episode as a favorite.
        assertTrue(RealmManager.SpecialOperations.getIfFavorited(episode.episodeID))
        sheet.show()
        AppRun.settle(1)
        // When the same sheet is shown again, its first row reads "liked" instead of "like".
        assertEquals(home.getString(R.string.liked), labels(sheet)[0])
        assertEquals(HomeActivity::class.java, home.javaClass)
    }
}

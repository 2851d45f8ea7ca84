package com.cyronix.app.Acitivities

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.OnboardingFragment.OnboardingFragment
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.Services.ExitService
import com.cyronix.app.UserRun
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import server.StandInServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val locale = Locale.getDefault()

    @Before
    fun setUp() = AppRun.reset()

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        TempMemory.chosenLanguage = "English"
    }

    /** Taps a row of the language sheet PreLoadActivity shows on a first start, and follows the app. */
    private fun chooseLanguage(row: Int): Activity {
        val preLoad = AppRun.launch()
        assertTrue(AppRun.texts(preLoad).containsAll(listOf("Welcome to Cyronix", "English", "العربية")))
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.menuRecyclerView).getChildAt(row).performClick()
        return AppRun.follow(preLoad)
    }

    private fun sections() = APIMemoryV2.currentSessionData.map { it.second.second }

    /** The saved kinds of home rows in memory, in order, each with its category or its item count. */
    private fun savedRows() = APIMemoryV2.currentSessionData.filter { it.second.second in listOf(HomeViewDataType.personalEpisode,
        HomeViewDataType.staticPlaylist, HomeViewDataType.userhistory, HomeViewDataType.category) }
        .map { (data, type) -> "${type.second} ${(data as? Category)?.categoryID ?: (data as List<*>).size}" }

    /** How many home curations (POST /curations) the stand-in server has answered: it numbers each one. */
    private fun curations() = StandInServer::class.java.getDeclaredField("nextRequest").apply { isAccessible = true }.getInt(AppRun.server)

    /** Starts the app up to PreLoadActivity and returns what that opened at once (no network answer awaited). */
    private fun openedAtOnce(): String? {
        APIMemoryV2.curationRequest = null
        AppRun.start<SplashActivity>(Intent().setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java))
        AppRun.start<PreLoadActivity>(AppRun.nextStarted()!!)
        assertNull(APIMemoryV2.curationRequest)
        return AppRun.nextStarted()?.component?.className
    }

    @Test
    fun englishLogsInAsGuestAndReachesTheHomeFeed() {
        // The app is in Arabic (its stored setting) and no user is stored yet.
        Realm.getDefaultInstance().executeTransaction { it.copyToRealm(AppSettings().apply { updateLanguage("Arabic") }) }
        val home = chooseLanguage(0) as HomeActivity
        assertTrue(TempMemory.isGuest)
        assertEquals(0, Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst()!!.userID)
        assertTrue(home.fragmentArray[2] is OnboardingFragment)
        assertTrue(sections().contains(HomeViewDataType.registerForm))
        assertEquals("English", TempMemory.chosenLanguage)
        assertEquals("en", Locale.getDefault().language)
    }

    @Test
    fun arabicSwitchesTheLocaleAndTheContentLanguage() {
        assertTrue(chooseLanguage(1) is HomeActivity)
        // The recreated PreLoadActivity reads the stored setting back, so the login must keep it.
        assertEquals("Arabic", TempMemory.chosenLanguage)
        assertEquals("ar", Locale.getDefault().language)
        val settings = Realm.getDefaultInstance().where(AppSettings::class.java).findFirst()!!
        assertEquals("Arabic", settings.selectedAppLanguage)
        assertEquals(2, settings.currentUserPodcastLanguage) // signed up with fa-lang: ar
    }

    @Test
    fun aStoredUserUploadsListeningThenIsCuratedOrGoesStraightHome() {
        AppRun.signIn()
        UserRun.listened(1001 to 0.5)
        RealmManager.Set.saveItem(RealmList(Episode().apply { episodeID = 1005; episodePlayRatio = 0.5; directoryType = DirectoryType.analytics.ordinal }))
        val curated = curations()
        assertTrue(AppRun.launch() is HomeActivity)
        assertTrue(curations() > curated) // nothing saved: the start curates
        assertTrue(AppRun.settle { RealmManager.Get.Episodes.historyEpisodes.any { it.episodeID == 1005 } })
        assertTrue(sections().containsAll(listOf(HomeViewDataType.carousel, HomeViewDataType.staticPlaylist, HomeViewDataType.category)))

        RealmManager.Clear.clearItemType(0, DirectoryType.analytics.ordinal)
        assertEquals(HomeActivity::class.java.name, openedAtOnce())

        // The exit handler saves the session's rows, also when a curation left no subscriptions
        // playlist in memory. A cold start (memory as a new process has it, cache kept) goes
        // straight home with those rows, in their order, without curating.
        val rows = savedRows()
        val carousel = APIDataHandler.Read.readDailyEpisodesFromMemory().map { it.episodeID }
        assertTrue(sections().contains(HomeViewDataType.userhistory))
        APIMemoryV2.userSubscriptionsPlaylist = null
        Robolectric.buildService(ExitService::class.java).create().get().onTaskRemoved(null)
        TempMemory.subscriptionPlaylist = null
        TempMemory.shouldReloadUntimePlaylist = false
        val before = curations()
        val home = AppRun.launch() as HomeActivity
        assertEquals(before, curations())
        assertEquals(rows, savedRows())
        assertEquals(carousel, APIDataHandler.Read.readDailyEpisodesFromMemory().map { it.episodeID })
        assertEquals(rows.size + 1, home.findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).adapter!!.itemCount)
    }
}

/*
 * Exercises HomeActivity under Robolectric: switching bottom tabs, the back button, the hand-offs
 * the splash screen makes from a launch intent, and the offer to restore downloads after a login.
 * Every test starts from AppRun.reset(), and tearDown clears the APIMemoryV2 statics these tests
 * set so they do not carry into the next test. The download tests share
 * homeAfterLoginWithDownloads, which stores downloads on the server account and logs in again so
 * hasDownloads is set before home opens. The dialog is then answered, and the
 * DownloadEpisodeService intents Robolectric recorded are checked.
 */
package com.cyronix.app.Acitivities.HomePageActivities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.ProfileFragment.ProfileFragment
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.account
import com.cyronix.app.Acitivities.*
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.CustomClasses.*
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadEpisodeService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torvirel.apis.APIsV2.*
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = AppRun.reset()

    @After fun tearDown() {
        APIMemoryV2.universalCuratedPlaylist = null
        APIMemoryV2.universalCuratedPodcastEpisodes = ArrayList()
        APIMemoryV2.hasDownloads = false
    }

    @Test
    fun theTabsSwitchBackReturnsHomeTwoBacksLeaveAndThePushTokenIsRegistered() {
        val email = AppRun.signIn()
        val home = AppRun.launch() as HomeActivity
        val tabs = home.findViewById<BottomNavigationView>(R.id.tabBar)
        // Index 2 of the fragment array is the profile tab; index 1 is search.
        assertTrue(home.fragmentArray[2] is ProfileFragment)
        // Launching home must register a push token on the server account for this email.
        assertTrue(AppRun.settle { account(email).pushTokens.isNotEmpty() })
        tabs.selectedItemId = R.id.tab_search
        AppRun.settle(1)
        assertTrue(home.fragmentArray[1].isVisible && !home.fragmentArray[0].isVisible)
        tabs.selectedItemId = R.id.tab_profile
        AppRun.settle(1)
        assertTrue(home.fragmentArray[2].isVisible)
        // Back from a non-home tab selects the home tab instead of leaving.
        home.onBackPressed()
        AppRun.settle(1)
        assertEquals(R.id.tab_home, tabs.selectedItemId)
        assertTrue(home.fragmentArray[0].isVisible && !home.fragmentArray[2].isVisible)
        // Two backs 6 s apart only warn; two within 5 s leave.
        home.onBackPressed()
        assertTrue(AppRun.texts(home).contains("Press back again to exit"))
        // Advances the main looper's clock by 6 seconds so the warning from the first back press
        // lapses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        home.onBackPressed()
        assertFalse(shadowOf(home).isTaskMovedToBack)
        home.onBackPressed()
        assertTrue(shadowOf(home).isTaskMovedToBack)
    }

    /** Starts each screen in turn from the launch intent until the app asks for the target; returns that request. */
    private fun reach(intent: Intent, target: Class<*>): Intent {
        // Begins at SplashActivity while keeping the intent's action, data and extras.
        var next = intent.setClass(app, SplashActivity::class.java)
        while (next.component!!.className != target.name) {
            AppRun.start<Activity>(next)
            var started: Intent? = null
            // Fails with the current screen's name if it starts nothing. The loop stops before
            // starting the target and returns its intent.
            assertTrue("no screen after " + next.component!!.className, AppRun.settle { started = AppRun.nextStarted(); started != null })
            next = started!!
        }
        return next
    }

    @Test
    fun startUpHandOffsOpenThePlayerAPlaylistOrAPodcastsEpisodes() {
        AppRun.signIn()
        // The shouldOpenPlayer extra must lead through the start-up screens to the player.
        reach(Intent(Intent.ACTION_MAIN).putExtra("shouldOpenPlayer", true), AudioPlayerV2::class.java)
        reach(Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/shared-playlists/id/3/type/1")), ProvidersActivity::class.java)
        // The shared playlist is handed over through InterAppDataContainer as the same object held
        // in APIMemoryV2, checked by identity.
        assertTrue(InterAppDataContainer.instance.getExtra(KEY_PLAYLIST) === APIMemoryV2.universalCuratedPlaylist)
        // Cleared so the playlist from the first link is not still set when the podcast link is
        // followed.
        APIMemoryV2.universalCuratedPlaylist = null
        val podcast = reach(Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/shared-podcasts/id/2/type/1")), ProviderDetailActivity::class.java)
        @Suppress("UNCHECKED_CAST")
        val episodes = podcast.getSerializableExtra("episodeChosen") as ArrayList<Episode>
        // Every episode handed over must belong to podcast 2, the id in the shared link.
        assertTrue(episodes.isNotEmpty() && episodes.all { it.episodePodcast!!.podcastID == 2 })
    }

    /** Signs in, gives the account two downloads on the server, logs in again as LoginActivity does and opens home. */
    private fun homeAfterLoginWithDownloads(): Pair<HomeActivity, List<Episode>> {
        val email = AppRun.signIn()
        AppRun.launch()
        val downloads = APIDataHandler.Read.readPersonalEpisodesFromMemory().take(2)
        var done = false
        // PUT stores the two episode IDs as the account's downloads on the server.
        APICallsV2.General.accessUserData(FuelCallMethod.Put, downloadedEpisodes = ArrayList(downloads.map { it.episodeID })) { _, _, _, _ -> done = true }
        assertTrue(AppRun.settle { done })
        done = false
        // Logs in again with the same password hash and saves each returned part to Realm; the
        // assert below requires this to set hasDownloads.
        APICallsV2.Post.loginUser(email = email, hashedPassword = Helper.md5("Secret123")) { _, _, _, parts -> parts?.forEach { RealmManager.Public.setObject(it) }; done = true }
        assertTrue(AppRun.settle { done } && APIMemoryV2.hasDownloads)
        val home = AppRun.start<HomeActivity>(Intent(app, HomeActivity::class.java))
        // Home shows the previous-downloads offer once hasDownloads is set.
        assertTrue(AppRun.texts(home).contains(app.getString(R.string.previous_downloads)))
        return home to downloads
    }

    /** The downloads the app asked for so far. */
    private fun downloadsStarted() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component!!.className == DownloadEpisodeService::class.java.name }.toList()

    /**
     * Clicks a button in the most recently shown dialog.
     */
    private fun answer(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun yesToTheOfferedDownloadsFetchesThemAndDownloadsEachMissingFile() {
        // From Android 10 the app's own folder needs no storage permission.
        val (home, downloads) = homeAfterLoginWithDownloads()
        val folder = File(app.getExternalFilesDir(null), "Downloads").apply { mkdirs() }
        // The file for downloads[1] is created under its URL's last path segment, so only
        // downloads[0] should be fetched.
        File(folder, Uri.parse(downloads[1].episodeMP3Url).lastPathSegment!!).writeText("already here")
        answer(R.id.yesBtn)
        var started = listOf<Intent>()
        assertTrue(AppRun.settle { started = downloadsStarted(); started.isNotEmpty() })
        // Exactly one service start, for the missing episode.
        assertEquals(listOf(downloads[0].episodeID), started.map { it.getIntExtra("episodeID", 0) })
        assertFalse(APIMemoryV2.hasDownloads)
        // The already-present file is reported in a message.
        assertTrue(AppRun.texts(home).contains(app.getString(R.string.file_already_exists)))
    }

    @Test
    fun noClearsTheOffer() {
        homeAfterLoginWithDownloads()
        answer(R.id.noBtn)
        // Refusing also clears the flag and starts no download.
        assertFalse(APIMemoryV2.hasDownloads)
        assertTrue(downloadsStarted().isEmpty())
    }
}

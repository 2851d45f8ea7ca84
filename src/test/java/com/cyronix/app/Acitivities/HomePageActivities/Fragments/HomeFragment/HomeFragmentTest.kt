/*
 * Drives the home feed under Robolectric: each test builds a HomeActivity through HomeKit or
 * AppRun, acts on its header, rows and buttons with HomeKit's helpers, then checks the Intent that
 * AppRun recorded as started next, the queue in AudioPlayerV2Engine, or what ended up in Realm and
 * APIMemoryV2. Curation and network work run asynchronously, so tests wait with AppRun.settle
 * before asserting. setUp resets AppRun before every test, and tearDown clears process-wide
 * settings that a test may change. Private members that have no public hook, the refresh listener
 * and a header's timer, are reached by reflection.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.HomeFragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cyronix.app.Acitivities.*
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.HeadersAndFooters.HomeHeaderItemAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.HomeActivityAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters.*
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.OnboardingFragment.OnboardingFragment
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.account
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.at
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.header
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.list
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.row
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.rows
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.tap
import com.cyronix.app.Acitivities.PlaylistActivity.PlaylistV2Activity
import com.cyronix.app.Acitivities.SelectedCategoryActivity.SelectedCategoryActivity
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.*
import com.cyronix.app.R
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.cache.CacheV2.Tables.*
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.net.URL
import java.util.Timer
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    /**
     * The Robolectric application, used here only to turn string resources into the row titles
     * that row() looks up.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = AppRun.reset()

    @After fun tearDown() {
        // Both are global: premiumEnabled is a static flag, and an interceptor left on
        // FuelManager.instance would keep rewriting requests in later tests.
        DeveloperOptions.premiumEnabled = false
        FuelManager.instance.removeAllRequestInterceptors()
    }

    /**
     * Each call takes one recorded Intent, so calls must follow the order of the taps; the !!
     * fails the test with a NullPointerException when a tap started nothing.
     */
    private fun opened(): Intent = AppRun.nextStarted()!!

    /**
     * Compares the engine's queue with the whole row by episode IDs, in order, checks which index
     * is current, and takes one started Intent, which must be the player screen.
     */
    private fun assertQueued(queue: List<Episode>, index: Int) {
        assertEquals(queue.map { it.episodeID }, AudioPlayerV2Engine.episodesToPlay.map { it.episodeID })
        assertEquals(index, AudioPlayerV2Engine.currentIndex)
        assertEquals(AudioPlayerV2::class.java.name, opened().component!!.className)
    }

    /** Pulls the feed down, as SwipeRefreshLayout reports it to its listener. */
    private fun refresh(home: HomeActivity) {
        // Reflection reads SwipeRefreshLayout's private mListener and calls onRefresh directly,
        // the same call a finished pull leads to, without simulating touches.
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun theFeedBuildsItsRowsInSchemaOrderAndEachRowOpensItsScreen() {
        val home = HomeKit.home()
        // For each outer row this gets the adapter class of its inner list, or of the header when
        // the row has no homeItemRecyclerView; the last row's inner list has no adapter, so its
        // entry is null.
        val types = (0 until rows(home).adapter!!.itemCount).map {
            (at(rows(home), it).findViewById<RecyclerView?>(R.id.homeItemRecyclerView) ?: header(home)).adapter?.javaClass }
        val categories = APIDataHandler.Read.readCategoriesFromMemory()
        // Expected order: header, big rectangle, small rectangle, one small square row per cached
        // category, another small rectangle, then the adapter-less row.
        assertEquals(listOf(HomeHeaderItemAdapter::class.java, BigRectangleAdapter::class.java, SmallRectangleAdapter::class.java) +
            categories.map { SmallSquareAdapter::class.java } + listOf(SmallRectangleAdapter::class.java, null), types)
        val carousel = APIDataHandler.Read.readDailyEpisodesFromMemory()
        tap(at(header(home), 1))
        // The carousel item at index 1 must open with the cached daily episode at the same index
        // as its "episodeChosen" extra.
        assertEquals(carousel[1].episodeID, opened().getParcelableExtra<Episode>("episodeChosen")!!.episodeID)
        tap(at(list(row(home, "For Test")), 0))
        assertEquals(CuratedEpisodesDetailActivity::class.java.name, opened().component!!.className)
        val playlists = list(row(home, app.getString(R.string.curated_by_podio_team)))
        tap(at(playlists, 2))
        assertEquals(ProvidersActivity::class.java.name, opened().component!!.className)
        // The === check requires the cached playlist object itself to be handed over through
        // InterAppDataContainer.
        assertTrue(InterAppDataContainer.instance.getExtra(KEY_PLAYLIST) === APIDataHandler.Read.readStaticPlaylistsFromMemory()[2])
        tap(at(playlists, 6))
        // Index 6 in this row hands over the whole cached list of static playlists rather than a
        // single playlist.
        assertEquals(PlaylistV2Activity::class.java.name, opened().component!!.className)
        assertEquals(APIDataHandler.Read.readStaticPlaylistsFromMemory(), InterAppDataContainer.instance.getExtra(KEY_PLAYLIST))
        val podcasts = list(row(home, categories[1].categoryName))
        tap(at(podcasts, 3))
        var next = opened()
        assertEquals(ProviderDetailActivity::class.java.name, next.component!!.className)
        // In a category row the podcast at index 3 opens its detail screen, and index 6 opens the
        // category itself.
        assertEquals(categories[1].categoryPodcasts[3]!!.podcastID, next.getParcelableExtra<Podcast>(KEY_PROVIDER)!!.podcastID)
        tap(at(podcasts, 6))
        next = opened()
        assertEquals(SelectedCategoryActivity::class.java.name, next.component!!.className)
        assertEquals(categories[1].categoryID, next.getParcelableExtra<Category>(selectedCategoryKey)!!.categoryID)
    }

    @Test
    fun playButtonsQueueTheirRows() {
        val home = HomeKit.home()
        at(header(home), 2).findViewById<View>(R.id.playBtn).performClick()
        // The header's play button at index 2 queues every daily episode and starts at index 2.
        assertQueued(APIDataHandler.Read.readDailyEpisodesFromMemory(), 2)
        at(list(row(home, "For Test")), 0).findViewById<View>(R.id.playButton).performClick()
        assertQueued(APIDataHandler.Read.readPersonalEpisodesFromMemory(), 0)
        val live = at(list(row(home, app.getString(R.string.live_podcasts))), 0)
        tap(live.findViewById(R.id.playBtn))
        // A live tile queues exactly one episode, whose name matches the tile's text, and shows
        // the player bar.
        assertEquals(listOf(live.findViewById<TextView>(R.id.textView).text), AudioPlayerV2Engine.episodesToPlay.map { it.episodeName })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.playerLayout).visibility)
    }

    @Test
    fun continueListeningResumesWhereEachEpisodeStopped() {
        AppRun.signIn()
        // Each pair is an episode ID and the fraction listened; the asserts below show that the
        // 0.5 episode resumes at half its duration.
        HomeKit.listened(2001 to 1.0, 1001 to 0.5)
        val home = HomeKit.home()
        val history = list(row(home, app.getString(R.string.string_continue_listening)))
        assertEquals(2, history.adapter!!.itemCount)
        // The history row's episodes are read from the session entry tagged userhistory, in the
        // order the row shows them.
        val (halfway, finished) = (APIMemoryV2.currentSessionData.first { it.second.second == HomeViewDataType.userhistory }.first as ArrayList<*>).map { it as Episode }
        // A finished episode starts over, and it is the tapped one that is loaded.
        at(history, 1).performClick()
        assertQueued(listOf(halfway, finished), 1)
        // Only the URL paths are compared: the media item loaded must be the tapped episode's MP3.
        assertEquals(URL(finished.episodeMP3Url).path, AudioPlayerV2Engine.theExoPlayer.currentMediaItem!!.localConfiguration!!.uri.path)
        // Another row's play leaves this row's episodes alone.
        at(list(row(home, "For Test")), 0).findViewById<View>(R.id.playButton).performClick()
        assertEquals(2, history.adapter!!.itemCount)
        // Discards the player Intent from the "For Test" play so the next assertQueued reads the
        // one from the history tap.
        AppRun.nextStarted()
        at(history, 0).performClick()
        assertQueued(listOf(halfway, finished), 0)
        // ExoPlayer reports milliseconds, hence / 1000: an episode with episodeDuration 1800 must
        // resume at 900.
        assertEquals((halfway.episodeDuration * 0.5).toLong(), AudioPlayerV2Engine.theExoPlayer.currentPosition / 1000)
    }

    @Test
    fun aHeaderCoverWithNoDominantSwatchLeavesItsBackgroundAsItIs() {
        // What a success consumer throws reaches RxJavaPlugins, whose default crashes the app.
        val errors = ArrayList<Throwable>()
        // Collects errors instead of letting the default handler rethrow them.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            val home = HomeKit.home()
            // Episode 2001's stand-in cover is plain brown (#70594b), a colour Palette's default filter drops.
            APIDataHandler.Read.readDailyEpisodesFromMemory()[0].apply { episodeImageUrl = episodeImageUrl.replaceAfterLast('/', "2001") }
            // Cleared so that only logs from the rebind below count.
            ShadowLog.clear()
            // Rebinding the first header item loads episode 2001's changed cover again.
            header(home).adapter!!.notifyItemChanged(0)
            // A log under the "CyronixNotification" tag is taken as the sign that the cover's
            // handling finished; after that no error may have reached RxJavaPlugins.
            assertTrue(AppRun.settle { ShadowLog.getLogsForTag("CyronixNotification").isNotEmpty() })
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            // Restores the default handler even when an assert fails, so later tests are
            // unaffected.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun aRowBoundWhereContinueListeningWasLosesItsTitleTap() {
        AppRun.signIn()
        // Three half-listened episodes make the continue listening row appear.
        HomeKit.listened(1001 to 0.5, 1040 to 0.5, 2026 to 0.5)
        val home = HomeKit.home()
        val forTest = rows(home).getChildAdapterPosition(row(home, "For Test"))
        val history = rows(home).getChildViewHolder(row(home, app.getString(R.string.string_continue_listening)))
        // The history row's holder, recycled for the "For Test" row, whose title opens nothing.
        (rows(home).adapter as HomeActivityAdapter).onBindViewHolder(history, forTest)
        // After the rebind the title must start nothing, so no Intent is recorded.
        tap(history.itemView.findViewById(R.id.homeItemTitle))
        assertNull(AppRun.nextStarted())
    }

    @Test
    fun aNewCurationEndsTheOldHeadersTimer() {
        val home = HomeKit.home()
        // The header's holder is taken before the refresh, so it belongs to the old curation.
        val header = rows(home).getChildViewHolder(at(rows(home), 0))
        val adapter = rows(home).adapter
        refresh(home)
        // The refresh is finished once a new adapter replaces the old one.
        assertTrue(AppRun.settle { rows(home).adapter !== adapter })
        val timer = header.javaClass.getDeclaredField("timer").apply { isAccessible = true }.get(header) as Timer
        // A cancelled timer takes no more tasks.
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 60000L) }
    }

    @Test
    fun guestsGetTheRegisterBannerAndPremiumShowsOnlyWhenEnabled() {
        val guest = HomeKit.home(guest = true)
        // For guests the third tab is the onboarding fragment.
        assertTrue(guest.fragmentArray[2] is OnboardingFragment)
        val banner = at(list(row(guest, app.getString(R.string.become_podeor))), 0)
        banner.findViewById<View>(R.id.signinButton).performClick()
        // Sign in opens a screen with isHomeLogin set; sign up opens OnboardingActivity with
        // isHomeRegister set.
        assertTrue(opened().getBooleanExtra("isHomeLogin", false))
        banner.findViewById<View>(R.id.signupButton).performClick()
        val next = opened()
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("isHomeRegister", false))
        AppRun.reset()
        val home = HomeKit.home()
        // While premium is off, the last row's inner list gets no adapter.
        assertNull(list(at(rows(home), rows(home).adapter!!.itemCount - 1)).adapter)
        DeveloperOptions.premiumEnabled = true
        // The request ID is kept so the wait below can tell when a new curation has arrived;
        // settle(1) then lets the rows bind.
        val request = APIMemoryV2.curationRequestID
        refresh(home)
        assertTrue(AppRun.settle { APIMemoryV2.curationRequestID != request })
        AppRun.settle(1)
        assertTrue(list(row(home, app.getString(R.string.more_torvirel))).adapter is BigBannerAdapter)
    }

    @Test
    fun aFailedCurationShowsTheErrorLayoutWhoseTryAgainCuratesAgain() {
        AppRun.signIn()
        // The server answers the home curation with its JSON "not found" error.
        FuelManager.instance.addRequestInterceptor { next -> { r: Request -> if (r.url.path == "/curations") r.url = URL(r.url, "/curations/gone"); next(r) } }
        val home = AppRun.launch() as HomeActivity
        val error = home.findViewById<View>(R.id.errorLayout)
        assertTrue(AppRun.settle { error.visibility == View.VISIBLE })
        // Removed before the retry so that Try again reaches the real curation.
        FuelManager.instance.removeAllRequestInterceptors()
        error.findViewById<View>(R.id.tryAgainBtn).performClick()
        // More than two rows means a curated feed was built again.
        assertTrue(AppRun.settle { rows(home).adapter!!.itemCount > 2 })
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun anExpiredSessionLogsOutToPreLoadActivity() {
        val home = HomeKit.home()
        // The stored token is changed inside a transaction, the only place Realm lets a managed
        // object be written.
        Realm.getDefaultInstance().executeTransaction { it.where(UserInfoDB::class.java).findFirst()!!.accessToken = "expired" }
        refresh(home)
        // The JDK's HttpURLConnection drops the body of a 401 answer to a streamed POST (Android keeps it), so the
        // app's second reading of that body fails here only, after the logout it tests.
        runCatching { AppRun.settle { Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst() == null } }
        assertNull(Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst())
        assertEquals(PreLoadActivity::class.java.name, opened().component!!.className)
    }

    @Test
    fun theLanguageToggleSwitchesTheContentLanguageAndTheFeedFollows() {
        val email = AppRun.signIn()
        val home = HomeKit.home()
        val personal = APIDataHandler.Read.readPersonalEpisodesFromMemory().map { it.episodeID }
        assertEquals("En", at(rows(home), 0).findViewById<TextView>(R.id.toggleText).text)
        at(rows(home), 0).findViewById<View>(R.id.toggleView).performClick()
        // A change in the cached personal episodes shows the feed was fetched again for the other
        // language.
        assertTrue(AppRun.settle { APIDataHandler.Read.readPersonalEpisodesFromMemory().map { it.episodeID } != personal })
        AppRun.settle(1)
        // The new language value must be saved on the server account and in the local AppSettings,
        // and the toggle's label follows it.
        assertEquals(2, account(email).language)
        assertEquals(2, Realm.getDefaultInstance().where(AppSettings::class.java).findFirst()!!.currentUserPodcastLanguage)
        assertEquals("Ar", at(rows(home), 0).findViewById<TextView>(R.id.toggleText).text)
    }
}

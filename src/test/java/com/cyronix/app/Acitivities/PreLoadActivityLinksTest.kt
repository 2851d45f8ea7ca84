/*
 * open builds a chain of activities from one link. It starts SplashActivity with an ACTION_VIEW
 * intent, then starts each intent the app asks for until an instance of the target class is on
 * top, failing with the last activity's name if nothing further starts. The whole chain is
 * returned, so tests can check the middle steps: seen[1] is where the oh_oh banner and the
 * server's message appear, and type-one links pass through HomeActivity at seen[2]. The Mixpanel
 * events list is read before and after a link to find the event it logged.
 */
package com.cyronix.app.Acitivities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.cache.CacheV2.Tables.Episode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Links into the app: a VIEW intent reaches SplashActivity, PreLoadActivity.handleDeepLink asks the server and routes. */
@RunWith(RobolectricTestRunner::class)
class PreLoadActivityLinksTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the current list; tests note its size first and index the new
     * event from there.
     */
    private val events get() = MixpanelAPI.getInstance(app, CyronixKeys.mixpanelKey).events

    @Before
    fun before() {
        AppRun.reset()
    }

    /** Opens the link as Android does for the VIEW filter and starts each activity the app asks for until one of [last] is up. */
    private fun open(link: String, last: Class<*>): List<Activity> {
        // The link is the intent's data, the way Android delivers a link that matches the VIEW
        // filter.
        val seen = arrayListOf<Activity>(AppRun.start(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SplashActivity::class.java)))
        // isInstance also accepts a subclass of the target.
        while (!last.isInstance(seen.last())) {
            var next: Intent? = null
            assertTrue("stopped at ${seen.last()}", AppRun.settle { next = AppRun.nextStarted(); next != null })
            seen += AppRun.start<Activity>(next!!)
        }
        return seen
    }

    /**
     * True when the activity shows the oh_oh text anywhere.
     */
    private fun banner(activity: Activity) = AppRun.texts(activity).contains(app.getString(R.string.oh_oh))

    @Test
    fun anEpisodeLinkPlaysItAndShowsHomeWithTheMiniPlayer() {
        AppRun.signIn()
        val before = events.size
        // The episode with ID 1003 is queued, home is told to start the player, and
        // AppRun.nextStarted then returns AudioPlayerV2.
        val seen = open("https://share.example/episodes/id/1003", HomeActivity::class.java)
        val home = seen.last()
        assertEquals(listOf(1003), AudioPlayerV2Engine.episodesToPlay.map { it.episodeID })
        assertTrue(home.intent.getBooleanExtra("shouldStartPlayer", false))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.playerLayout).visibility)
        assertEquals(AudioPlayerV2::class.java.name, AppRun.nextStarted()!!.component!!.className)
        // A known episode raises no error banner.
        assertFalse(banner(seen[1]))
        assertEquals("User entered universal link", events[before].name)
        // The event records the full link under "Link".
        assertEquals("https://share.example/episodes/id/1003", events[before].properties!!.getString("Link"))
    }

    @Test
    fun aTypeOneLinkOpensThePodcastsEpisodesOrThePlaylistThroughHome() {
        AppRun.signIn()
        val podcast = open("https://podcast.example/shared-podcasts/id/2/type/1", ProviderDetailActivity::class.java)
        // After type /1 the chain goes through HomeActivity before the podcast's detail screen.
        assertTrue(podcast[2] is HomeActivity)
        assertFalse(banner(podcast[1]))
        val shown = podcast.last().intent.getParcelableArrayListExtra<Episode>("episodeChosen")!!
        // Every episode handed to the detail screen belongs to podcast 2.
        assertTrue(shown.isNotEmpty() && shown.all { it.episodePodcast!!.podcastID == 2 })
        assertTrue(AppRun.texts(podcast.last()).contains("The World Desk"))

        // A type-one playlist link also goes through home, then ends on ProvidersActivity.
        val playlist = open("https://share.example/shared-playlists/id/1/type/1", ProvidersActivity::class.java)
        assertTrue(playlist[2] is HomeActivity)
        assertTrue(AppRun.texts(playlist.last()).contains("Start your day"))
    }

    @Test
    fun anUnknownItemShowsTheServersMessageAndStillReachesHome() {
        AppRun.signIn()
        val seen = open("https://share.example/episodes/id/999999", HomeActivity::class.java)
        // An unknown ID shows the banner with the server's text on seen[1], and the chain still
        // ends at home.
        assertTrue(AppRun.texts(seen[1]).containsAll(listOf(app.getString(R.string.oh_oh), "This episode is no longer available")))
    }

    @Test
    fun aLinkBeforeAnyUserShowsTheLanguageChoiceAndAShortLinkGoesHome() {
        // Without a user, the chain stops at PreLoadActivity, which offers the language choice and
        // starts nothing more.
        val seen = open("https://share.example/episodes/id/1003", PreLoadActivity::class.java)
        AppRun.settle(2)
        assertTrue(AppRun.texts(seen.last()).containsAll(listOf("English", "العربية")))
        assertEquals(null, AppRun.nextStarted())

        AppRun.signIn()
        // The link has no "/id/" segment; it still reaches home, but home gets no
        // shouldStartPlayer extra.
        val short = open("https://share.example/episodes/1003", HomeActivity::class.java)
        assertFalse(short.last().intent.hasExtra("shouldStartPlayer"))
    }
}

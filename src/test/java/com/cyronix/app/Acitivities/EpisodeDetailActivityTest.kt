/*
 * Robolectric tests for the episode detail screen. It is opened from the home screen's featured
 * row, or directly by an Intent carrying "episodeChosen" together with "isSearch" or
 * "providerChosen". The tests check the shown fields against the parcelled episode, and what the
 * play, share and see-all handlers start or queue. They also check that play uploads a stored
 * listen, that search terms are highlighted, and that a podcast list is queued at the chosen
 * index. The handlers are called directly with a throwaway View. AudioPlayerV2Engine's queue and
 * index are reached through the class, so they are reset after every test.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.HomeTaps
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Podcast
import io.realm.RealmList
import io.realm.RealmModel
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpisodeDetailActivityTest {
    @Before
    fun setUp() = AppRun.reset()

    /**
     * Without this reset, episodesToPlay and currentIndex left by one test could satisfy a later
     * test's assertions.
     */
    @After
    fun stopThePlayer() = AudioPlayerV2Engine.resetPlayer()

    @Test
    fun aFeaturedEpisodeShowsItsDetailsAndPlayUploadsThePendingListensThenPlaysIt() {
        val home = HomeTaps.home()
        val list = home.findViewById<RecyclerView>(R.id.homeFragmentRecyclerView)
        // Taps the first item of the first home row's inner list, which opens the detail screen.
        list.getChildAt(0).findViewById<RecyclerView>(R.id.itemRecylerView).getChildAt(0).performClick()
        val screen = AppRun.start<EpisodeDetailActivity>(HomeTaps.next())
        val episode = screen.intent.getParcelableExtra<Episode>("episodeChosen")!!
        assertEquals(episode.episodeName, screen.findViewById<TextView>(R.id.episodeTitle).text)
        // The expected text formats episodeDuration / 60. For example, 1800 gives 30.
        assertEquals(Helper.formatTimeText(episode.episodeDuration / 60, screen), screen.findViewById<TextView>(R.id.playTime).text)
        assertEquals(Helper.findDateDifference(episode.episodePostDate, screen), screen.findViewById<TextView>(R.id.postDateTextView).text)
        assertEquals(episode.episodeDescription, screen.findViewById<TextView>(R.id.expandable_text).text.toString())

        // A listen the player stored earlier and has not sent yet.
        val listened = episode.episodeID - 1
        // Stored as an analytics row with the current curation id and a 0.5 play ratio: a listen
        // not yet sent.
        RealmManager.Set.saveItem(RealmList<RealmModel>(Episode().apply {
            episodeID = listened; episodeCurationID = APIMemoryV2.curationRequestID!!
            episodePlayRatio = 0.5; directoryType = DirectoryType.analytics.ordinal
        }))
        screen.onPlayClick(View(screen))
        assertEquals(AudioPlayerV2::class.java.name, HomeTaps.next().component!!.className)
        assertEquals(listOf(episode.episodeID), AudioPlayerV2Engine.episodesToPlay.map { it.episodeID })
        // Waits until the user-history curation contains the stored listen, showing that pressing
        // play uploaded it.
        assertTrue(AppRun.settle { HomeTaps.curated(HomeViewDataType.userhistory).any { (it as Episode).episodeID == listened } })

        screen.onShareClick(View(screen))
        val menu = HomeTaps.next()
        assertEquals(AdvancedMenuActivity::class.java.name, menu.component!!.className)
        // Share opens the advanced menu with the same episode under the same "episodeChosen" key.
        assertEquals(episode.episodeID, menu.getParcelableExtra<Episode>("episodeChosen")!!.episodeID)
        screen.onSeeAllClick(View(screen))
        val podcast = HomeTaps.next()
        assertEquals(ProviderDetailActivity::class.java.name, podcast.component!!.className)
        // See-all opens the podcast screen for the episode's own podcast, passed as
        // "providerChosen".
        assertEquals(episode.episodePodcast!!.podcastID, podcast.getParcelableExtra<Podcast>("providerChosen")!!.podcastID)
    }

    @Test
    fun fromSearchTheTermIsHighlightedInTheDescription() {
        HomeTaps.home()
        var found: Episode? = null
        // The fourth callback argument is the episode list, and the first result becomes the
        // screen's episode. The callback can arrive later, hence the settle below.
        APICallsV2.Get.searchFor("studio", null, 0) { _, _, _, episodes, _, _ -> found = episodes!!.first() }
        assertTrue(AppRun.settle { found != null })
        val screen = AppRun.start<EpisodeDetailActivity>(Intent(RuntimeEnvironment.getApplication(), EpisodeDetailActivity::class.java)
            .putExtra("episodeChosen", found).putExtra("isSearch", true))
        // With "isSearch" true the description is Spanned. single() requires exactly one
        // TextAppearanceSpan, and the spanned text is lowercased before comparing, so the match
        // may differ in case.
        val text = screen.findViewById<TextView>(R.id.expandable_text).text as Spanned
        val span = text.getSpans(0, text.length, TextAppearanceSpan::class.java).single()
        assertEquals("studio", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().lowercase())
    }

    @Test
    fun playFromAPodcastsListQueuesTheWholeListAtTheChosenEpisode() {
        HomeTaps.home()
        var found: ArrayList<Episode>? = null
        // Fetches page 1 of podcast 16's episodes. The settle below waits for the callback.
        APICallsV2.Post.curateTimeless(podcastID = 16, page = 1) { _, _, _, episodes -> found = episodes }
        assertTrue(AppRun.settle { found != null })
        // As ProviderEpisodeAdapter opens it: the tapped episode and the podcast's whole list.
        val three = ArrayList(found!!.take(3))
        val screen = AppRun.start<EpisodeDetailActivity>(Intent(RuntimeEnvironment.getApplication(), EpisodeDetailActivity::class.java)
            .putExtra("episodeChosen", three[1]).putParcelableArrayListExtra("providerChosen", three))
        screen.onPlayClick(View(screen))
        assertEquals(three.map { it.episodeID }, AudioPlayerV2Engine.episodesToPlay.map { it.episodeID })
        // The queue holds all three episodes and starts at index 1, the chosen one.
        assertEquals(1, AudioPlayerV2Engine.currentIndex)
    }
}

/*
 * Robolectric tests drive the podcast detail screen that opens from the home screen's "Technology"
 * tile. They check its episode paging, duration sort, follow toggle, menu and guest handling. Each
 * test resets shared app state, opens the screen, then polls with AppRun.settle until the
 * adapter's episode list reaches the expected size before it acts. Follow results are checked on
 * the server side through subscribed, which refreshes the curated custom playlist before reading
 * APIMemoryV2's subscriptions playlist. The tests also set the TempMemory and APIMemoryV2
 * singletons directly to switch between guest and first-follow cases.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.Adapters.ProviderEpisodeAdapter
import com.cyronix.app.AppRun
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.HomeTaps
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.Podcast
import mehdi.sakout.fancybuttons.FancyButton
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderDetailActivityTest {
    @Before
    fun setUp() = AppRun.reset()

    /**
     * Reads the list from the adapter's mProviderEpisode rather than from laid-out rows, so it
     * counts every loaded episode. The cast throws if the recycler holds any other adapter type.
     */
    private fun episodes(screen: ProviderDetailActivity) =
        (screen.findViewById<RecyclerView>(R.id.episodesRecycleView).adapter as ProviderEpisodeAdapter).mProviderEpisode

    /** The podcasts of the user's subscriptions playlist, as the server now curates it. */
    private fun subscribed() = HomeTaps.curated(HomeViewDataType.customPlaylist).let { APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.map { it.podcastID } }

    /**
     * Starts from a fresh home screen each time and returns the typed detail activity that the
     * tile starts.
     */
    private fun openPodcast(): ProviderDetailActivity = HomeTaps.openTile(HomeTaps.home(), "Technology")

    @Test
    fun aPodcastTileShowsItsEpisodesAndPagesInMoreOnScrolling() {
        val screen = openPodcast()
        val podcast = screen.intent.getParcelableExtra<Podcast>(KEY_PROVIDER)!!
        // The first page holds exactly 10 episodes. assertTrue fails if settle gives back false
        // because the count never got there.
        assertTrue(AppRun.settle { episodes(screen).size == 10 })
        assertEquals(podcast.podcastName, screen.findViewById<TextView>(R.id.providerTitleTextView).text)
        // Every episode must belong to the podcast passed in KEY_PROVIDER, so no other podcast's
        // episodes are mixed in.
        assertTrue(episodes(screen).all { it.episodePodcast!!.podcastID == podcast.podcastID })
        // Position 9 is the last row of the first page, and binding it is what asks for the next
        // page.
        screen.findViewById<RecyclerView>(R.id.episodesRecycleView).scrollToPosition(9)
        // Each bound last row asks for the next page, so more than one page may arrive at once.
        assertTrue(AppRun.settle { episodes(screen).size >= 20 })
        // Overlapping page requests must not repeat an episode: the ID count equals the list size
        // only when all IDs are distinct.
        assertEquals(episodes(screen).size, episodes(screen).map { it.episodeID }.distinct().size)
    }

    @Test
    fun sortOrdersByDurationAndBackFollowAndUnfollowReachTheServerAndTheMenuOpens() {
        val screen = openPodcast()
        assertTrue(AppRun.settle { episodes(screen).size == 10 })
        // The first tap sorts ascending by duration and the second tap descending. The durations
        // are captured after the first tap, so the second check compares the same set reversed.
        val sort = screen.findViewById<ImageButton>(R.id.sortButton)
        sort.performClick()
        val durations = episodes(screen).map { it.episodeDuration }
        assertEquals(durations.sorted(), durations)
        sort.performClick()
        assertEquals(durations.sortedDescending(), episodes(screen).map { it.episodeDuration })

        val podcast = screen.intent.getParcelableExtra<Podcast>(KEY_PROVIDER)!!
        val follow = screen.findViewById<FancyButton>(R.id.followBtn)
        // After reset the podcast is not followed, so the button starts on the follow label.
        assertEquals(screen.getString(R.string.string_follow), follow.text.toString())
        follow.performClick()
        assertEquals(screen.getString(R.string.string_following), follow.text.toString())
        assertTrue(AppRun.settle { podcast.podcastID in subscribed() })
        // Unfollowing calls the click handler directly with the button as the view, which toggles
        // the label back.
        screen.onSubscribeClick(follow)
        assertEquals(screen.getString(R.string.string_follow), follow.text.toString())
        assertTrue(AppRun.settle { podcast.podcastID !in subscribed() })

        // The menu handler takes any view. The next started intent must target
        // AdvancedMenuActivity and carry the same podcast.
        screen.menuBtnClick(follow)
        val menu = HomeTaps.next()
        assertEquals(AdvancedMenuActivity::class.java.name, menu.component!!.className)
        assertEquals(podcast.podcastID, menu.getParcelableExtra<Podcast>(KEY_PROVIDER)!!.podcastID)
    }

    @Test
    fun aGuestIsToldToSignUpAndAFirstFollowCreatesTheSubscriptions() {
        val screen = openPodcast()
        val podcast = screen.intent.getParcelableExtra<Podcast>(KEY_PROVIDER)!!
        // The guest flag is set after the screen opened, so the check happens at click time rather
        // than at startup.
        TempMemory.isGuest = true
        screen.onSubscribeClick(View(screen))
        assertTrue(AppRun.texts(screen).contains(screen.getString(R.string.string_message_guest)))
        // A guest's tap sends nothing, so the server's subscriptions stay empty.
        assertEquals(emptyList<Int>(), subscribed())

        TempMemory.isGuest = false
        // With no cached subscriptions playlist, this follow is the first one and must create that
        // playlist on the server.
        APIMemoryV2.userSubscriptionsPlaylist = null
        screen.onSubscribeClick(View(screen))
        assertTrue(AppRun.settle { podcast.podcastID in subscribed() })
    }

    @Test
    fun aPageIsAnnouncedWhereItLandsAndASearchPageHidesTheProgressView() {
        val screen = openPodcast()
        assertTrue(AppRun.settle { episodes(screen).size == 10 })
        // Records each inserted range as (start, count) so the test can see where a page lands.
        val inserted = ArrayList<Pair<Int, Int>>()
        screen.findViewById<RecyclerView>(R.id.episodesRecycleView).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted.add(positionStart to itemCount) }
        })
        screen.findViewById<RecyclerView>(R.id.episodesRecycleView).scrollToPosition(9)
        assertTrue(AppRun.settle { inserted.isNotEmpty() })
        // The second page arrives as a range insert at position 10 with 10 items, for example rows
        // 10 to 19, not as a full refresh.
        assertEquals(10 to 10, inserted.first())

        // opened from a recent search, the screen pages through the search instead
        val searched = AppRun.start<ProviderDetailActivity>(Intent(screen.intent).putExtra("isSearch", true))
        // The copy opened with isSearch still shows a first page of 10.
        assertTrue(AppRun.settle { episodes(searched).size == 10 })
        val progress = searched.findViewById<View>(R.id.progressBar)
        searched.findViewById<RecyclerView>(R.id.episodesRecycleView).scrollToPosition(9)
        // Lets the paging request triggered by the scroll run before the progress view is read.
        AppRun.settle(3)
        // After a search page loads, the progress view must not be left visible.
        assertNotEquals(View.VISIBLE, progress.visibility)
    }
}

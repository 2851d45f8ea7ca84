/*
 * Drives the search tab of the home screen under Robolectric. Each test signs in through AppRun,
 * launches HomeActivity and selects the search tab, then works only through the SearchFragment's
 * views. For queries of three or more characters, type() waits until the static viewPager holds a
 * new adapter and the spinner is hidden, so the assertions read a finished result. Result pages
 * are read back by index: 0 episodes, 1 podcasts, 2 playlists and 3 downloads when present. Opened
 * screens are checked through the intents AppRun reports, and recent searches are checked both in
 * the idle page's footer and in the Realm cache.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment

import android.content.Intent
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.MotionEvent
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.EpisodeDetailActivity
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.Adapters.CategoriesAdapter
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.SelectedCategoryActivity.SelectedCategoryActivity
import com.cyronix.app.Adapters.ProviderEpisodeAdapter
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.selectedCategoryKey
import com.cyronix.app.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Podcast
import io.realm.RealmList
import io.realm.RealmModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private lateinit var home: HomeActivity
    /**
     * A getter, not a stored value, so every access reads element 1 of the activity's current
     * fragment array, which the search tab shows.
     */
    private val fragment get() = home.fragmentArray[1] as SearchFragment

    @Before fun reset() = AppRun.reset()

    /** Signs in, starts the app and taps the search tab in the bottom navigation. */
    private fun openSearchTab(beforeLaunch: () -> Unit = {}) {
        AppRun.signIn()
        // The hook runs after sign-in but before launch, so anything it stores, such as downloaded
        // episodes, is already in place when the fragment first loads.
        beforeLaunch()
        home = AppRun.launch() as HomeActivity
        // Setting selectedItemId acts like a tap on the bar item, which brings fragment 1 into
        // view.
        home.findViewById<BottomNavigationView>(R.id.tabBar).selectedItemId = R.id.tab_search
        AppRun.settle(1)
    }

    /**
     * requireView throws while the fragment has no view, so this only works after openSearchTab.
     */
    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    /** Types the text into the search box and, for a search, waits for its answer to replace the tabs. */
    private fun type(text: String) {
        // Kept so the wait below can tell a freshly delivered result from the adapter already
        // showing.
        val before = SearchFragment.viewPager!!.adapter
        // With submit set to false only the text changes, so any search comes from the fragment's
        // reaction to text changes, not from a submit.
        view<SearchView>(R.id.searchView).setQuery(text, false)
        // Only for text longer than two characters is a new non-null adapter required. "   "
        // (three blanks) also waits, so even a refused search must install a fresh adapter, which
        // then has no pages. "" and "th" get just the one settle below.
        if (text.length > 2) assertTrue(AppRun.settle { SearchFragment.viewPager!!.adapter.let { it != null && it !== before } &&
            view<View>(R.id.loaderSpinner).visibility == View.GONE })
        AppRun.settle(1)
    }

    /**
     * A null adapter and an adapter with zero pages both give an empty list here.
     */
    private fun tabs(): List<String> = SearchFragment.viewPager!!.adapter?.let { a -> (0 until a.count).map { a.getPageTitle(it).toString() } } ?: emptyList()

    /**
     * getPage returns the fragment the pager adapter made for that index; requireView throws if
     * that page has no view yet.
     */
    private fun page(i: Int): View = (SearchFragment.viewPager!!.adapter as FragmentStatePagerItemAdapter).getPage(i).requireView()

    private fun list(i: Int, id: Int): RecyclerView = page(i).findViewById(id)

    /**
     * Comparing these ordered ID lists is how the tests notice an appended page or a refiltered
     * search.
     */
    private fun episodeIDs() = (list(0, R.id.episodesRecyclerView).adapter as ProviderEpisodeAdapter).mProviderEpisode.map { it.episodeID }

    @Test
    fun typingSearchesShowsTheResultTabsAndPagesOnTheLastEpisode() {
        openSearchTab()
        type("the")
        assertEquals(listOf("Episodes", "Podcasts", "Playlists"), tabs())
        val episodes = list(0, R.id.episodesRecyclerView)
        val adapter = episodes.adapter as ProviderEpisodeAdapter
        // One search page holds 10 episodes; the paging step below expects exactly one more page
        // of 10.
        assertEquals(10, adapter.itemCount)
        assertTrue(list(1, R.id.searchPodcastsRecyclerView).adapter!!.itemCount > 0)
        assertTrue(list(2, R.id.searchPlaylistRecyclerView).adapter!!.itemCount > 0)

        // the search term is highlighted where it first occurs in the row's texts
        val row = episodes.findViewHolderForAdapterPosition(0)!!.itemView
        val texts = listOf(R.id.nameTextView, R.id.episodeDescriptionTextView).map { row.findViewById<TextView>(it).text }
        assertTrue(texts.any { "the" in it.toString().lowercase() })
        for (text in texts) {
            val at = text.toString().lowercase().indexOf("the")
            // Each text must carry exactly one TextAppearanceSpan, starting at the first
            // case-insensitive match, or none when the term is absent. For "The Weather" that is a
            // span at 0 only, not at 7. Plain text that is not Spanned counts as no spans.
            assertEquals(if (at < 0) emptyList() else listOf(at), (text as? Spanned)?.let { t -> t.getSpans(0, t.length, TextAppearanceSpan::class.java).map { t.getSpanStart(it) } } ?: emptyList<Int>())
        }

        // reaching the last row asks for page 2 and appends it
        val firstPage = episodeIDs()
        // Bringing the last of the 10 rows into view is what triggers the request for page 2.
        episodes.scrollToPosition(9)
        // The same adapter instance must reach 20, so page 2 is appended, not swapped in.
        assertTrue(AppRun.settle { adapter.itemCount == 20 })
        // Rows 10 to 19 must share no ID with page 1, which shows that a second page was fetched
        // rather than the first again.
        assertTrue(adapter.mProviderEpisode.drop(10).none { it.episodeID in firstPage })

        // two characters cancel a search still on its way and clear the tabs (the stand-in answers
        // nothing while its lock is held, so the search is surely in flight)
        synchronized(AppRun.server) {
            // "them" starts a search whose answer is held back while the lock is held. "th" then
            // arrives while that search is pending.
            view<SearchView>(R.id.searchView).setQuery("them", false)
            view<SearchView>(R.id.searchView).setQuery("th", false)
        }
        // After the lock is released the held answer can arrive; the null adapter below shows it
        // was dropped rather than shown.
        AppRun.settle(2)
        assertNull(SearchFragment.viewPager!!.adapter)
        assertEquals(View.GONE, view<View>(R.id.loaderSpinner).visibility)
        assertEquals(View.GONE, view<View>(R.id.filterRecyclerView).visibility)

        // an empty box brings back the categories and disables the close button
        type("")
        // type("") does no wait, so the categories must be back after a single settle.
        assertTrue(view<RecyclerView>(R.id.categoriesRecyclerView).adapter is CategoriesAdapter)
        // The close button is a platform-internal view, so its id is looked up by name with
        // getIdentifier.
        val close = view<SearchView>(R.id.searchView).findViewById<ImageView>(home.resources.getIdentifier("android:id/search_close_btn", null, null))
        assertFalse(close.isEnabled)
    }

    @Test
    fun aSearchThatFindsNothingShowsEmptyTabsAndARefusedSearchShowsNone() {
        openSearchTab()
        // All three tabs still appear for a query with no hits, each page showing its errorLayout
        // instead of rows.
        type("zzqx")
        assertEquals(listOf("Episodes", "Podcasts", "Playlists"), tabs())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), (0..2).map { page(it).findViewById<View>(R.id.errorLayout).visibility })
        // blanks only: the server answers with an error status, so no lists and no tabs
        type("   ")
        assertEquals(emptyList<String>(), tabs())
    }

    @Test
    fun aFilterChipRepeatsTheSearchWithinItsCategoryAndAllSearchesEverything() {
        openSearchTab()
        type("the")
        val chips = view<RecyclerView>(R.id.filterRecyclerView)
        assertEquals(View.VISIBLE, chips.visibility)
        // Only laid-out children are read, so names may be shorter than the adapter; the
        // comparison below trims the expected list to that size.
        val names = (0 until chips.childCount).map { chips.getChildAt(it).findViewById<TextView>(R.id.choiceBtn).text.toString() }
        val session = APIDataHandler.Read.readCategoriesFromMemory().map { it.categoryName }
        // One chip per session category plus a leading "All" chip; for example, 7 categories give
        // 8 items.
        assertEquals(session.size + 1, chips.adapter!!.itemCount)
        assertEquals((listOf(home.getString(R.string.string_all)) + session).take(names.size), names)
        // At least three chips must be on screen for the tap on position 2 below.
        assertTrue(names.size > 2)
        val everything = episodeIDs()

        // The results are checked against the fragment's category at the same index as the tapped
        // chip.
        val category = fragment.categoriesArrayList[2]
        chips.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.choiceBtn).performClick()
        assertTrue(AppRun.settle { episodeIDs() != everything })
        val pods = server.Catalogue.load().pods
        // Each result's catalogue entry is found at episodeID / 1000 (so 2017 maps to 2), and that
        // entry's categories must contain the chosen category; the list must also be non-empty.
        assertTrue(episodeIDs().isNotEmpty() && episodeIDs().all { category.categoryID in pods.getValue(it / 1000).cats })

        chips.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.choiceBtn).performClick()
        // "All" must restore exactly the unfiltered list, in the same order.
        assertTrue(AppRun.settle { episodeIDs() == everything })
    }

    private fun touch(v: View) {
        // Down then up at (1, 1), both with time 0. Used for views that react to touch events;
        // performClick dispatches no MotionEvent.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
    }

    /**
     * Fails unless the next started intent AppRun reports targets the given class, so checks must
     * follow the taps in the order they happened.
     */
    private fun opened(type: Class<*>): Intent = AppRun.nextStarted()!!.also { assertEquals(type.name, it.component!!.className) }

    /** The recent searches list in the footer of the idle page, after the categories. */
    private fun recent(): RecyclerView {
        val categories = view<RecyclerView>(R.id.categoriesRecyclerView)
        // The recent searches row is the last item of the categories list, so it is scrolled into
        // view to get a bound view holder before its inner list is read.
        categories.scrollToPosition(categories.adapter!!.itemCount - 1)
        AppRun.settle(1)
        return categories.findViewHolderForAdapterPosition(categories.adapter!!.itemCount - 1)!!.itemView.findViewById(R.id.homeItemRecyclerView)
    }

    /**
     * Reads only laid-out children, in screen order.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.itemTitle).text.toString() }

    @Test
    fun theIdlePageOpensCategoriesAndRecordsOpenedResultsAsRecentSearches() {
        openSearchTab()
        // the session's categories, two per row; a tile opens its category
        val categories = APIDataHandler.Read.readCategoriesFromMemory()
        val row = view<RecyclerView>(R.id.categoriesRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        // Row 0 holds categories 0 and 1, left then right.
        assertEquals(categories.take(2).map { it.categoryName }, listOf(R.id.leftTextView, R.id.rightTextView).map { row.findViewById<TextView>(it).text.toString() })
        touch(row.findViewById(R.id.rightTextView))
        // Touching the right tile must open SelectedCategoryActivity for category 1.
        assertEquals(categories[1].categoryID, opened(SelectedCategoryActivity::class.java).getParcelableExtra<Category>(selectedCategoryKey)!!.categoryID)
        // Opening a category does not count as a recent search.
        assertEquals(0, recent().adapter!!.itemCount)

        // opening an episode and then a podcast from the results records both
        type("the")
        val episode = (list(0, R.id.episodesRecyclerView).adapter as ProviderEpisodeAdapter).mProviderEpisode[1]
        list(0, R.id.episodesRecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val episodeIntent = opened(EpisodeDetailActivity::class.java)
        assertEquals(episode.episodeID, episodeIntent.getParcelableExtra<Episode>("episodeChosen")!!.episodeID)
        // Episodes opened from results carry isSearch set to true.
        assertTrue(episodeIntent.getBooleanExtra("isSearch", false))
        // The podcasts page is made current before its list is read and touched.
        SearchFragment.viewPager!!.currentItem = 1
        AppRun.settle(1)
        touch(list(1, R.id.searchPodcastsRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.firstProviderImageView))
        val podcast = opened(ProviderDetailActivity::class.java).getParcelableExtra<Podcast>(KEY_PROVIDER)!!
        // Both opens are stored in UserPreferences in the order they happened, episode then
        // podcast, each as a type string and a result ID.
        assertEquals(listOf("episode" to episode.episodeID, "podcast" to podcast.podcastID),
            RealmManager.Get.UserPreferences.getSearchResults().map { it.searchType to it.searchResultID })
        // Each opened result is also cached in its own table.
        assertEquals(listOf(episode.episodeID), RealmManager.Get.Episodes.getSearchEpisodes().map { it.episodeID })
        assertEquals(listOf(podcast.podcastID), RealmManager.Get.Podcasts.getSearchPodcasts().map { it.podcastID })

        // back on the idle page: newest first, each opens again, and delete forgets it
        type("")
        val recent = recent()
        // The idle page lists them newest first, so the podcast opened last comes first.
        assertEquals(listOf(podcast.podcastName, episode.episodeName), titles(recent))
        recent.getChildAt(1).performClick()
        assertEquals(episode.episodeID, opened(EpisodeDetailActivity::class.java).getParcelableExtra<Episode>("episodeChosen")!!.episodeID)
        recent.getChildAt(0).performClick()
        assertEquals(podcast.podcastID, opened(ProviderDetailActivity::class.java).getParcelableExtra<Podcast>(KEY_PROVIDER)!!.podcastID)
        // Deleting row 0 removes the podcast.
        recent.getChildAt(0).findViewById<View>(R.id.deleteBtn).performClick()
        AppRun.settle(1)
        // recent() is called again to read the footer as bound after the delete.
        assertEquals(listOf(episode.episodeName), titles(recent()))
        assertEquals(listOf("episode"), RealmManager.Get.UserPreferences.getSearchResults().map { it.searchType })
        // The delete clears both the preference entry and the cached podcast, while the episode's
        // entries stay.
        assertTrue(RealmManager.Get.Podcasts.getSearchPodcasts().isEmpty())
    }

    /**
     * The folder under the app's external files directory, the same one HomeActivityTest fills.
     */
    private val downloads get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Downloads")

    /**
     * What a finished download leaves: the audio file in the app's Downloads folder, named as the
     * app guesses it from the episode's URL, and the episode's cache row in the downloads directory.
     */
    private fun downloaded(episode: Episode, withFile: Boolean) {
        val name = URLUtil.guessFileName(episode.episodeMP3Url, null, null)
        // Only the file's existence is checked, not its bytes.
        if (withFile) File(downloads.apply { mkdirs() }, name).writeBytes(ByteArray(64))
        // Saved to Realm as a copy of the searched episode carrying the file name, with
        // directoryType set to the downloads ordinal.
        RealmManager.Set.saveItem(RealmList<RealmModel>(Episode(episode, null, name).apply { directoryType = DirectoryType.downloads.ordinal }))
    }

    @Test
    fun downloadedEpisodesMatchingTheQueryShowInADownloadsTabAndPlayFromTheFile() {
        lateinit var kept: Episode
        openSearchTab {
            var found: ArrayList<Episode>? = null
            // The search runs directly through the API before launch, so the test knows which
            // episodes "Deep Dive" returns.
            APICallsV2.Get.searchFor("Deep Dive", null, 1) { _, _, _, episodes, _, _ -> found = episodes }
            assertTrue(AppRun.settle { found != null })
            kept = found!![0]
            downloaded(kept, withFile = true)
            downloaded(found!![1], withFile = false) // a row whose file is gone is no download
        }
        type("Deep Dive")
        // A matching local download adds a fourth tab.
        assertEquals(listOf("Episodes", "Podcasts", "Playlists", "Downloads"), tabs())
        SearchFragment.viewPager!!.currentItem = 3
        AppRun.settle(1)
        val list = list(3, R.id.searchDownloadsRecyclerView)
        // Only the episode whose file exists is listed; the row without a file is left out.
        assertEquals(listOf(kept.episodeID), (list.adapter as ProviderEpisodeAdapter).mProviderEpisode.map { it.episodeID })
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.playImgBtn).performClick()
        // Play queues the episode with its URL replaced by the absolute path of the local file.
        assertEquals(listOf(File(downloads, URLUtil.guessFileName(kept.episodeMP3Url, null, null)).absolutePath), AudioPlayerV2Engine.episodesToPlay.map { it.episodeMP3Url })

        // no local match, no Downloads tab
        type("Morning Brief")
        assertEquals(listOf("Episodes", "Podcasts", "Playlists"), tabs())
    }
}

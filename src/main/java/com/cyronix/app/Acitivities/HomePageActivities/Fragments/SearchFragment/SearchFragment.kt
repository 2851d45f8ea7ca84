/*
 * Runs a search screen: each query change longer than two characters starts a remote search and a
 * scan of downloaded episodes, and the results become a tabbed pager of episodes, podcasts and
 * playlists. When local downloads also match, a second adapter with an extra downloads tab is
 * built, and setUpPager picks between the two through chosenAdapter. Shorter queries cancel the
 * pending request, remove the pager and tabs, and show the category list again. The pager and the
 * downloaded matches sit in the companion, shared by every instance. callSearch dereferences
 * viewPager, so onViewCreated or onResume must have set it first.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.Adapters.CategoriesAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.Adapters.SearchResultsAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SubFragments.SearchDownloadsFragment
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SubFragments.SearchEpisodesFragment
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SubFragments.SearchPlaylistFragment
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SubFragments.SearchPodcastsFragment
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.R
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode

class SearchFragment : Fragment() {

    /**
     * Holds only the remote result tabs; secondaryAdapter holds the same pages plus a downloads
     * tab, and chosenAdapter records which of the two setUpPager last attached.
     */
    private var mainAdapter: FragmentStatePagerItemAdapter? = null
    private var secondaryAdapter: FragmentStatePagerItemAdapter? = null
    var chosenAdapter: FragmentStatePagerItemAdapter? = null

    private lateinit var closeButton: ImageView

    var categoriesArrayList : ArrayList<Category> = arrayListOf()
    var selectedCategory : Category? = null
    /**
     * Index of the tab whose label is bold; reset to 0 whenever the tab set is rebuilt, so it
     * always points at an existing tab.
     */
    private var lastTabPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
        }

        // Clearing the fullscreen flag on the host window lets the status bar show while this
        // screen is open.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // The fragment must be placed in a container; a null container throws here.
        container!!.clearDisappearingChildren()

        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        FlurryFunctions.sendFlurryEvent(requireContext(), "[Android] Search")

        viewPager = view.findViewById(R.id.searchViewPager)
        val searchView = requireView().findViewById<SearchView>(R.id.searchView)

        // SearchView has no accessor for its close button, so the platform id is looked up by
        // name.
        val closeButtonID =
            searchView.context.resources.getIdentifier("android:id/search_close_btn", null, null)
        closeButton = searchView.findViewById<ImageView>(closeButtonID)
        // Setting an empty query with submit true fires onQueryTextChange with "", which runs
        // callSearch, reloads the categories and disables this button.
        closeButton.setOnClickListener {
            requireView().findViewById<SearchView>(R.id.searchView).setQuery("", true)
            APIMemoryV2.searchTerm = ""
        }

        // Tapping the first child expands the search field.
        searchView.getChildAt(0).setOnClickListener {
            requireView().findViewById<SearchView>(R.id.searchView).onActionViewExpanded()
        }

        // Returning true consumes the close event, so the SearchView stays expanded.
        searchView.setOnCloseListener { true }

        val viewPagerTab = requireView().findViewById<SmartTabLayout>(R.id.searchViewPagerTab)
        viewPagerTab.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            // Called repeatedly during a swipe. Each call sets the previous tab back to the
            // regular font and the tab at position to bold. For example, after settling on tab 1
            // coming from tab 0, tab 0 becomes regular and tab 1 becomes bold.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val dynamicSizeTabBar_last = requireView().findViewById(R.id.searchViewPagerTab) as SmartTabLayout

                // lastTabPosition must be below the current tab count, which is why the search
                // callback resets it to 0.
                val tabTextView_last = dynamicSizeTabBar_last.getTabAt(lastTabPosition).findViewById(R.id.custom_tab_text) as TextView
                tabTextView_last.typeface = Typeface.createFromAsset(resources.assets, "fonts/poppins.ttf")

                val dynamicSizeTabBar_new = requireView().findViewById(R.id.searchViewPagerTab) as SmartTabLayout

                val tabTextView_new = dynamicSizeTabBar_new.getTabAt(position).findViewById(R.id.custom_tab_text) as TextView
                tabTextView_new.typeface = Typeface.createFromAsset(resources.assets, "fonts/poppins_bold.ttf")

                lastTabPosition = position
            }

            override fun onPageSelected(position: Int) {}
        })

        if (viewPager != null) {
            viewPager!!.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

                override fun onPageScrollStateChanged(state: Int) { }

                // The event is chosen by the selected tab's title.
                override fun onPageSelected(position: Int) {
                    mainAdapter!!.getPage(position)
                    val fragment : Fragment = getItem(position)
                    val title = viewPager?.adapter?.getPageTitle(position)?.toString()

                    if(title == getString(R.string.string_episodes)) {
                        FlurryFunctions.sendFlurryEvent(requireContext(), "[Android] Search Episodes")
                    } else if(title == getString(R.string.string_podcasts)) {
                        FlurryFunctions.sendFlurryEvent(requireContext(), "[Android] Search Podcasts")
                    } else if(title == getString(R.string.string_playlists)) {
                        FlurryFunctions.sendFlurryEvent(requireContext(), "[Android] Search Playlists")
                    }

                    mainAdapter!!.notifyDataSetChanged()
                }
            })
        }

        val searchView2 = requireView().findViewById<SearchView>(R.id.searchView)
        searchView2.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke reaches callSearch, which decides by itself whether to search or
                // to clear.
                callSearch(newText)

                val filterList = requireView().findViewById<RecyclerView>(R.id.filterRecyclerView)
                // Uses the same threshold as callSearch: "ab" hides the filter list and "abc"
                // shows it.
                if (newText != "" && newText.length > 2) {
                    filterList!!.visibility    = View.VISIBLE
                } else {
                    filterList!!.visibility = View.GONE
                }

                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting only hides the keyboard, because the search already runs on each text
                // change.
                Helper.hideSoftKeyboard(activity!!)
                return true
            }
        })

        // Fills the category list on first display, before any query is typed.
        loadCache()
    }

    override fun onResume() {
        super.onResume()
        // Points the shared pager back at this fragment's view, since another instance may have
        // replaced it.
        viewPager = requireView().findViewById(R.id.searchViewPager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the shared reference only when it still points at this view's pager, so a pager
        // that belongs to another instance is kept.
        if (viewPager === view?.findViewById<ViewPager>(R.id.searchViewPager)) viewPager = null
    }

    /**
     * Search terms longer than two characters trigger both searches and rebuild the tabs. Shorter
     * terms reset the pager and adapters. An empty term also reloads the categories and hides the
     * close button.
     */
    fun callSearch(searchTerm : String) {
        val termLength = searchTerm.length

        if(termLength > 2) {
            val loader = requireView().findViewById<LottieAnimationView>(R.id.loaderSpinner)
            loader.visibility = View.VISIBLE

            // Starts refilling the shared downloaded-episode list before the remote request. The
            // downloads tab decision below reads whatever the list holds when the response
            // arrives.
            findInDownloads(searchTerm)

            // Asks for page 1 of results, filtered by the selected category when one is set. Only
            // the last three values of the callback are used.
            APICallsV2.Get.searchFor(searchTerm, selectedCategory, 1) {
                _, _, _, episodesArrayList, podcastsArrayList, playlistsArrayList ->

                activity?.runOnUiThread {
                    // A response that arrives after this fragment's view is destroyed is dropped.
                    if (view == null) return@runOnUiThread

                    requireView().findViewById<LottieAnimationView>(R.id.loaderSpinner).visibility = View.GONE
                    lastTabPosition = 0

                    val pages = FragmentPagerItems.with(requireActivity()).create()

                    // A null list leaves its tab out, so the tab order stays episodes, podcasts,
                    // playlists, but the indices shift when one is missing.
                    if (episodesArrayList != null) {
                        pages.add(
                            FragmentPagerItem.of(
                                getString(R.string.string_episodes),
                                SearchEpisodesFragment::class.java,
                                SearchEpisodesFragment.newInstance(episodesArrayList).arguments
                            )
                        )
                    }

                    if (podcastsArrayList != null) {
                        pages.add(
                            FragmentPagerItem.of(
                                getString(R.string.string_podcasts),
                                SearchPodcastsFragment::class.java,
                                SearchPodcastsFragment.newInstance(podcastsArrayList).arguments
                            )
                        )
                    }

                    if (playlistsArrayList != null) {
                        pages.add(
                            FragmentPagerItem.of(
                                getString(R.string.string_playlists),
                                SearchPlaylistFragment::class.java,
                                SearchPlaylistFragment.newInstance(playlistsArrayList).arguments
                            )
                        )
                    }

                    // `mainAdapter` never holds the downloads tab.
                    mainAdapter = FragmentStatePagerItemAdapter(childFragmentManager, pages)

                    // The new adapter differs from the previous chosenAdapter, so the
                    // setUpPager(false) call below attaches it again and records it.
                    viewPager!!.adapter =  mainAdapter
                    // Keeps up to two pages on each side of the current one alive, which covers
                    // every result tab.
                    viewPager!!.offscreenPageLimit = 2

                    requireView().findViewById<SmartTabLayout>(R.id.searchViewPagerTab).setBackgroundColor(Color.parseColor("#2d2f3d"))

                    val viewPagerTab = requireView().findViewById<SmartTabLayout>(R.id.searchViewPagerTab)
                    viewPagerTab.setViewPager(viewPager!!)

                    // Copies the result pages and adds the downloads tab after them. The downloads
                    // page is created with no result list in its arguments.
                    if(downloadedEpisodes.isNotEmpty()) {
                        val downloadPages = FragmentPagerItems.with(requireActivity()).create()
                        downloadPages.addAll(pages)
                        downloadPages.add(
                            FragmentPagerItem.of(
                                getString(R.string.downloads),
                                SearchDownloadsFragment::class.java,
                                SearchDownloadsFragment.newInstance().arguments
                            )
                        )
                        // Wraps a copy of the page list with the downloads tab added.
                        secondaryAdapter = FragmentStatePagerItemAdapter(childFragmentManager, downloadPages)
                        setUpPager(true)
                    } else {
                        setUpPager(false)
                    }
                }
            }
        } else {
            // Cancels any search request still held in APIMemoryV2 before the results UI is torn
            // down.
            if (APIMemoryV2.searchRequest != null) {
                APIMemoryV2.searchRequest!!.tryCancel(true)
            }

            requireView().findViewById<LottieAnimationView>(R.id.loaderSpinner).visibility = View.GONE
            // Requires viewPager to be set; the adapter and tabs are detached so no stale results
            // stay visible.
            viewPager!!.adapter =  null
            mainAdapter = null
            secondaryAdapter = null
            chosenAdapter = null
            requireView().findViewById<SmartTabLayout>(R.id.searchViewPagerTab).setViewPager(null)
            requireView().findViewById<SmartTabLayout>(R.id.searchViewPagerTab).setBackgroundColor(Color.TRANSPARENT)

            // For example, "" reloads the categories and hides the close button, while "a" keeps
            // the close button visible and enabled.
            if (searchTerm.isEmpty()) {
                loadCache()

                closeButton.setImageDrawable(null)
                closeButton.isEnabled = false
            } else {
                closeButton.setImageResource(R.mipmap.ic_search_close)
                closeButton.isEnabled = true
            }

            // `mainAdapter` is cleared above, so earlier results are not reattached.
            mainAdapter?.let{
                setUpPager( false)
            }
        }
    }

    /**
     * Builds the category list from categoriesArrayList, which callers fill. Index 0 and any
     * category with ID 0 are skipped, and an empty or single-item list gives an empty adapter.
     */
    fun loadCache() {
        val searchCategories = ArrayList<Category>()
        // The first category is left out of the list
        for (i in 1 until categoriesArrayList.size) {
            val cat = categoriesArrayList[i]
            if(cat.categoryID != 0) {
                searchCategories.add(cat)
            }
        }

        val recyclerAdapter = CategoriesAdapter(searchCategories, this)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.categoriesRecyclerView)

        recyclerView.adapter = recyclerAdapter
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The view cache is sized to the full category count, so every row can stay cached.
        recyclerView.setItemViewCacheSize(categoriesArrayList.size)

        requireView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter!!.notifyDataSetChanged()

        // The bottom margin is 180 while the player engine has queued episodes; when the queue is
        // null or empty it is 10.
        val playingEpisodes = AudioPlayerV2Engine.episodesToPlay
        if(playingEpisodes != null) {
            if (playingEpisodes.isNotEmpty()) {
                Helper.setMargins(
                    requireView().findViewById(R.id.categoriesRecyclerView),
                    0,
                    10,
                    0,
                    180
                )
            } else {
                Helper.setMargins(
                    requireView().findViewById(R.id.categoriesRecyclerView),
                    0,
                    10,
                    0,
                    10
                )
            }
        } else {
            Helper.setMargins(
                requireView().findViewById(R.id.categoriesRecyclerView),
                0,
                10,
                0,
                10
            )
        }

        requireView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter!!.notifyDataSetChanged()
    }

    /**
     * Reads the stored search results from Realm in reverse order and puts them into a new
     * adapter. It then signals a removal at position on that adapter.
     */
    fun loadSearchResults(position : Int) {
        val array = RealmManager.Get.UserPreferences.getSearchResults().reversed()

        val recyclerViewAdapter = SearchResultsAdapter(array, this)
        val recyclerV = requireView().findViewById<RecyclerView>(R.id.homeItemRecyclerView)

        recyclerV.adapter = recyclerViewAdapter
        recyclerV.layoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.homeItemRecyclerView).adapter!!.notifyItemRemoved(position)
    }

    /**
     * Attaches mainAdapter or secondaryAdapter only when the requested one differs from
     * chosenAdapter, so repeated calls with the same flag do nothing. Both branches re-link the
     * tab strip and hide the loader.
     */
    fun setUpPager(isDownloads : Boolean) {
        if(!isDownloads && chosenAdapter != mainAdapter) {
            chosenAdapter = mainAdapter
            viewPager!!.adapter = chosenAdapter!!
            viewPager!!.offscreenPageLimit = 2

            val tabLayout = requireView().findViewById<SmartTabLayout>(R.id.searchViewPagerTab)
            tabLayout.setViewPager(viewPager!!)

            requireView().findViewById<LottieAnimationView>(R.id.loaderSpinner).visibility = View.GONE
        } else if(isDownloads && chosenAdapter != secondaryAdapter) {
            chosenAdapter = secondaryAdapter
            viewPager!!.adapter = chosenAdapter!!
            viewPager!!.offscreenPageLimit = 2

            val tabLayout = requireView().findViewById<SmartTabLayout>(R.id.searchViewPagerTab)
            tabLayout.setViewPager(viewPager!!)

            requireView().findViewById<LottieAnimationView>(R.id.loaderSpinner).visibility = View.GONE
        }
    }

    /**
     * Maps a tab index to a new empty page: 0 gives episodes, 1 gives podcasts, and any other
     * value gives playlists.
     */
    fun getItem(i : Int) : Fragment {
        return when (i) {
            0 -> SearchEpisodesFragment()
            1 -> SearchPodcastsFragment()
            else -> SearchPlaylistFragment()
        }
    }

    /**
     * Clears the shared match list, then scans Downloads.downloadedEpisodes from the getFiles
     * callback. The match is case-sensitive on author, description or name, so "Tech" matches
     * "Tech Talk" but not "tech talk". An episode already in the list is not added again.
     */
    fun findInDownloads(searchTerm : String) {
        //Search in Downloads!
        SearchFragment.downloadedEpisodes.clear()
        Downloads.getFiles() {
            for(download in Downloads.downloadedEpisodes) {
                if((download.episodeAuthor.contains(searchTerm) || download.episodeDescription.contains(searchTerm) || download.episodeName.contains(searchTerm))) {
                    if(!SearchFragment.downloadedEpisodes.contains(download))
                        SearchFragment.downloadedEpisodes.add(download)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every instance and kept in the companion; set to the pager of the fragment last
         * created or resumed, and cleared when that fragment's view is destroyed.
         */
        var viewPager: ViewPager? = null
        /**
         * Downloaded episodes matching the latest term, shared by every instance; refilled by
         * findInDownloads and checked when results arrive.
         */
        var downloadedEpisodes : ArrayList<Episode> = arrayListOf()

        /**
         * Attaches an empty arguments bundle, so onCreate finds arguments present but reads
         * nothing from them.
         */
        @JvmStatic
        fun newInstance(): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Shows the home feed in a RecyclerView and refreshes it from the server. onViewCreated builds the
 * list straight away from the cached APIMemoryV2.currentSessionData and the daily episodes.
 * curateMainData fetches new content, stores it back into APIMemoryV2.currentSessionData and
 * rebuilds the adapter and layout manager on the UI thread. A fetch runs on the first layout at
 * start-up, on swipe-to-refresh, on the retry button, and when TempMemory flags ask for it. A
 * "401" status logs the user out and restarts at PreLoadActivity.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.HomeFragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.HomeActivityAdapter
import com.cyronix.app.Acitivities.PreLoadActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.NotifyingLinearLayoutManager
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.Episode

class HomeFragment : Fragment() {

    var lastPressedPosition = 0

    // Data
    var currentData = arrayListOf<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>()
    /**
     * Daily episodes handed to the adapter next to currentData; both are replaced together on
     * every rebuild.
     */
    var carouselEpisodes = arrayListOf<Episode>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind a transparent status bar: the translucent flag is cleared, the
        // window draws the system bar background, and layout extends fullscreen under it.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        requireActivity().window.statusBarColor = Color.TRANSPARENT
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_home, container, false)
        // The !! makes a non-null parent container a precondition; clearDisappearingChildren drops
        // views in that container that are still animating out.
        container!!.clearDisappearingChildren()
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read In Data
        val recyclerView: RecyclerView = requireView().findViewById(R.id.homeFragmentRecyclerView)
        recyclerView.setHasFixedSize(true)

        // The second call takes the result of the first, so the list passed to the adapter has
        // been through readSessionDataWithout with both customPlaylist and carousel.
        currentData = APIDataHandler.Read.readSessionDataWithout(HomeViewDataType.customPlaylist, APIMemoryV2.currentSessionData)
        currentData = APIDataHandler.Read.readSessionDataWithout(HomeViewDataType.carousel, currentData)

        carouselEpisodes = APIDataHandler.Read.readDailyEpisodesFromMemory()
        // The player view is looked up in the host activity, not in this fragment, so the
        // activity's layout must contain R.id.playerLayout.
        val adapter = HomeActivityAdapter(currentData, carouselEpisodes, getActivity() as Activity, requireActivity().findViewById(R.id.playerLayout))
        requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).adapter = adapter

        val linearLayoutManager = NotifyingLinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).layoutManager =  linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).itemAnimator = null
        // The pool for view type 0 is sized to the row count, for example 8 rows allow up to 8
        // spare holders of that type.
        requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).recycledViewPool.setMaxRecycledViews(0, currentData.size)

        // The callback fires after this manager completes a layout pass; the
        // TempMemory.initialStartUp flag limits the fetch to the first pass after start-up.
        linearLayoutManager.setMCallback(object: NotifyingLinearLayoutManager.OnLayoutCompleteCallback{
            override fun onLayoutComplete() {
                if (TempMemory.initialStartUp) {
                    // Enforced that this is only run upon start up initially
                    TempMemory.initialStartUp = false
                    curateMainData()
                }
            }
        })

        // Update Adapter
        requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).adapter!!.notifyDataSetChanged()

        // Handle Error Layout
        requireView().findViewById<View>(R.id.errorLayout).findViewById<Button>(R.id.tryAgainBtn).setOnClickListener {
            // Retry reruns the same fetch, which hides the error layout again if it succeeds.
            curateMainData()
        }

        // Refresh SetUp
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeResources(
            R.color.blueAlternative,
            R.color.blueAlternative,
            R.color.blueAlternative,
            R.color.blueAlternative
        )

        // Swipe To Refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.setOnRefreshListener {
            // The spinner is set on explicitly before the fetch; every branch of curateMainData's
            // callback switches it off again.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setRefreshing(true)
            curateMainData()
        }

        // curateMainData returns before its request finishes, so the flag is cleared at once, not
        // when new data arrives.
        if (TempMemory.shouldRefreshHomePage) {
            curateMainData()
            TempMemory.shouldRefreshHomePage = false
        }

    }

    /**
     * Returns true on every call; curateMainData only logs and stops the spinner when this returns
     * false.
     */
    fun setUpIntegrityLayer(): Boolean {
        return true
    }

    fun curateMainData() {
        // The full-screen loader shows only when no content is cached (null, empty or a single
        // entry); otherwise the old list stays visible while fetching.
        if (APIMemoryV2.currentSessionData.isNullOrEmpty() || APIMemoryV2.currentSessionData.size == 1) {
            requireView().findViewById<LottieAnimationView>(R.id.loaderView).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.errorLayout).visibility = View.GONE
        }
        // UI work inside the callback goes through runOnUiThread, so view changes run on the main
        // thread whichever thread delivers the result.
        APICallsV2.Post.curateMainDataDynamically { success, status, message, currentSessionCuratedContent ->
            if (getActivity() != null) {
                if (status == "401") {
                    requireActivity().runOnUiThread {
                        // Checked again because the fragment can be detached between posting the
                        // runnable and running it.
                        if (!isAdded || getView() == null) return@runOnUiThread
                        createMessage(requireActivity(), requireContext().getString(R.string.oh_oh), requireContext().getString(R.string.string_log_out))
                        Helper.logUserOut()
                        Helper.disconnectFromFacebook()
                        // NEW_TASK with CLEAR_TASK clears the existing task, so back does not
                        // return to the home screen.
                        startActivity(Intent(requireContext(), PreLoadActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.isRefreshing = false
                    }
                } else {
                    requireActivity().runOnUiThread {
                        if (!isAdded || getView() == null) return@runOnUiThread
                        requireView().findViewById<LottieAnimationView>(R.id.loaderView).visibility = View.GONE
                        try {
                            // A null result keeps the previous session data, so the list is
                            // rebuilt from what was already cached.
                            if (currentSessionCuratedContent != null) {
                                APIMemoryV2.currentSessionData = currentSessionCuratedContent
                            }

                            currentData = APIDataHandler.Read.readSessionDataWithout(HomeViewDataType.customPlaylist, APIMemoryV2.currentSessionData)
                            currentData = APIDataHandler.Read.readSessionDataWithout(HomeViewDataType.carousel, currentData)
                            carouselEpisodes = APIDataHandler.Read.readDailyEpisodesFromMemory()
                            // A fresh adapter and layout manager are made on each refresh; the new
                            // manager gets no completion callback, so the start-up hook is not
                            // reattached.
                            val adapter = HomeActivityAdapter(currentData, carouselEpisodes, getActivity() as Activity, requireActivity().findViewById(R.id.playerLayout))
                            requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).adapter = adapter
                            requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).setHasFixedSize(true)

                            // Layout Manager
                            val linLayoutManager = NotifyingLinearLayoutManager(requireContext())
                            requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).layoutManager = linLayoutManager

                            requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).itemAnimator = null

                            requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView)!!.adapter!!.notifyDataSetChanged()
                            requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).recycledViewPool.setMaxRecycledViews(0, currentData.size)

                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.isRefreshing = false
                            requireView().findViewById<View>(R.id.errorLayout).visibility = View.GONE
                        } catch (ist: IndexOutOfBoundsException) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                            requireView().findViewById<View>(R.id.errorLayout).visibility = View.VISIBLE
                        }

                        // Checked after the rebuild: null, empty or single-entry session data,
                        // such as a size of 1, shows the error layout even when the try block
                        // succeeded.
                        if (APIMemoryV2.currentSessionData != null && !APIMemoryV2.currentSessionData.isNullOrEmpty() && APIMemoryV2.currentSessionData.size != 1) {
                            if (!setUpIntegrityLayer()) {
                                Log.i("[Cyronix]", "Integrity Failed on Home!")
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setRefreshing(false)
                            }
                        } else {
                            requireView().findViewById<View>(R.id.errorLayout).visibility = View.VISIBLE
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.isRefreshing = false
                        }

                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is not reset here, so every resume fetches again while it stays true.
        if (TempMemory.shouldReloadUntimePlaylist) {
            curateMainData()
        }
        if (AudioPlayerV2Engine.episodesToPlay.isNotEmpty()) {
            // Adds 180 px of bottom padding while the player queue has episodes, so the last rows
            // can scroll above the player bar; this file does not set it back.
            requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).setPadding(0,0,0, 180)
        }
    }
    companion object {
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment HomeFragment.
         */
        @JvmStatic
        fun newInstance() =
            HomeFragment().apply {
                // The arguments bundle is empty; onCreate reads it but uses nothing from it.
                arguments = Bundle().apply {
                }
            }
    }
}

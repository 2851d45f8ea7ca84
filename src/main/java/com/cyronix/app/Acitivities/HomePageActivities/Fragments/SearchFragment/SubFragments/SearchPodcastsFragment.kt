/*
 * Lists podcast search results passed in through fragment arguments. newInstance stores the list
 * under searchPodcastsKey, and onCreate reads it back into currentPodcasts. onViewCreated calls
 * loadProviders and then adds bottom padding when the player queue has entries. loadProviders
 * shows the error layout for an empty list; otherwise it attaches a search-mode ProvidersAdapter
 * with a fresh vertical layout manager. Both steps read the fragment's view, so loadProviders must
 * run only while that view exists.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SubFragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Adapters.ProvidersAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.searchPodcastsKey
import com.cyronix.app.R
import com.torvirel.cache.CacheV2.Tables.Podcast

/**
 * A simple [Fragment] subclass.
 */
class SearchPodcastsFragment : Fragment() {

    /**
     * Set only in onCreate from arguments; without them it stays uninitialized and loadProviders
     * throws.
     */
    lateinit var currentPodcasts : ArrayList<Podcast>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if the Bundle holds no list under searchPodcastsKey.
            currentPodcasts = it.getParcelableArrayList(searchPodcastsKey)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_podcasts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadProviders()
        // Bottom padding of 180 pixels is set only while AudioPlayerV2Engine.episodesToPlay has
        // entries; exceptions from the lookup are swallowed.
        if(AudioPlayerV2Engine.episodesToPlay.isNotEmpty()){
            try {
                view.findViewById<RecyclerView>(R.id.searchPodcastsRecyclerView).setPadding(0, 0, 0, 180)
            } catch (_: Exception) {
            }
        }
    }

    fun loadProviders(){
        Log.i("CyronixSearch", "Loading Providers View")
        // An empty list only shows errorLayout and leaves any earlier adapter in place.
        if(currentPodcasts.isEmpty()){
            view?.findViewById<View>(R.id.errorLayout)!!.visibility = View.VISIBLE
        } else {
            view?.findViewById<View>(R.id.errorLayout)!!.visibility = View.GONE
            // The adapter gets actAsSearch set to true, the two other positional flags set to
            // false, and the string "Search" as its last argument.
            val podcastAdapter = ProvidersAdapter(currentPodcasts, false, actAsSearch = true, false, "Search")

            // Clearing the pool stops view holders from an earlier adapter being reused with this
            // one.
            view?.findViewById<RecyclerView>(R.id.searchPodcastsRecyclerView)!!.recycledViewPool.clear()
            view?.findViewById<RecyclerView>(R.id.searchPodcastsRecyclerView)!!.adapter = podcastAdapter

            view?.findViewById<RecyclerView>(R.id.searchPodcastsRecyclerView)!!.layoutManager = LinearLayoutManager(
                context)
            view?.findViewById<RecyclerView>(R.id.searchPodcastsRecyclerView)!!
                .adapter!!.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param currentPodcasts list of podcasts to load.
         * @return A new instance of fragment SearchPodcastsFragment.
         */
        @JvmStatic
        fun newInstance(currentPodcasts: ArrayList<Podcast>) =
            SearchPodcastsFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(searchPodcastsKey, currentPodcasts)
                }
            }
    }
}

/*
 * Lists episode search results passed in through fragment arguments. newInstance stores the list
 * in a Bundle under searchEpisodesKey, and onCreate copies it into currentEpisodes. onViewCreated
 * hands that copy to loadEpisodes and then adds bottom padding when the player queue is not empty.
 * loadEpisodes either shows the error layout for an empty list or builds a search-mode
 * ProviderEpisodeAdapter, clears recycled views and attaches a new vertical layout manager. It
 * needs the fragment's view, so it may only run while that view exists.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SubFragments

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Adapters.ProviderEpisodeAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.searchEpisodesKey
import com.cyronix.app.R
import com.torvirel.cache.CacheV2.Tables.Episode

/**
 * A simple [Fragment] subclass.
 */
class SearchEpisodesFragment : Fragment() {

    /**
     * Holds a copy of the argument list. When no arguments were set it stays empty, and
     * loadEpisodes then shows the error layout.
     */
    private val currentEpisodes = ArrayList<Episode>()
    private lateinit var episodes : ArrayList<Episode>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if arguments exist but hold no list under searchEpisodesKey.
            episodes = it.getParcelableArrayList(searchEpisodesKey)!!
            for (episode in episodes){
                currentEpisodes.add(episode)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_episodes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadEpisodes(currentEpisodes)

        if(AudioPlayerV2Engine.episodesToPlay.isNotEmpty()){
            // Any exception from finding or padding the list is swallowed, so a failure here
            // leaves the list unpadded without stopping the screen from showing.
            try {
                view.findViewById<RecyclerView>(R.id.episodesRecyclerView).setPadding(0, 0, 0, 180)
            } catch (_: Exception) {
            }
        }

    }

    /**
     * The parameter shadows the field, so a caller can display any list. An empty list only
     * reveals errorLayout and leaves any adapter set by an earlier call attached.
     */
    fun loadEpisodes(currentEpisodes: ArrayList<Episode>){
        Log.i("CyronixSearch", "Loading Episodes View")
        if(currentEpisodes.isEmpty()){
            view?.findViewById<View>(R.id.errorLayout)!!.visibility = View.VISIBLE
        } else {
            view?.findViewById<View>(R.id.errorLayout)!!.visibility = View.GONE
            if(currentEpisodes.isNotEmpty()){
                val audioPlaylerLayout = requireActivity().findViewById<View>(R.id.playerLayout)

                val episodeAdapter = ProviderEpisodeAdapter(currentEpisodes, audioPlaylerLayout,
                    requireActivity() as Activity, actAsDownloads = false, actAsFavorites = false, actAsSearch = true,
                    rootView = view?.findViewById(R.id.frameLayout))

                // Clearing the pool keeps view holders built for a previous adapter from being
                // reused with the new one.
                view?.findViewById<RecyclerView>(R.id.episodesRecyclerView)!!.recycledViewPool.clear()
                view?.findViewById<RecyclerView>(R.id.episodesRecyclerView)!!.adapter = episodeAdapter

                view?.findViewById<RecyclerView>(R.id.episodesRecyclerView)!!.layoutManager = LinearLayoutManager(
                    requireContext())
                view?.findViewById<RecyclerView>(R.id.episodesRecyclerView)!!
                    .adapter!!.notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param currentEpisodes list of episodes to load.
         * @return A new instance of fragment SearchEpisodesFragment.
         */
        @JvmStatic
        fun newInstance(currentEpisodes: ArrayList<Episode>) =
            SearchEpisodesFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(searchEpisodesKey, currentEpisodes)
                }
            }
    }
}

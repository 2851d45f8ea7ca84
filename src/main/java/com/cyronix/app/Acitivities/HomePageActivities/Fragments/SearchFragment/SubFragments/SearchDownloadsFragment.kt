/*
 * Shows the deduplicated downloaded episodes from SearchFragment.downloadedEpisodes as a vertical
 * list in one RecyclerView. Once the view exists, onViewCreated calls loadEpisodes, which builds a
 * ProviderEpisodeAdapter in downloads mode and attaches it. It then adds bottom padding when the
 * player queue has entries. loadEpisodes is public and unwraps the view with !!, so it may only
 * run while the view exists.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SubFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SearchFragment
import com.cyronix.app.Adapters.ProviderEpisodeAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.R
import com.torvirel.base.BaseHelper

/**
 * A simple [Fragment] subclass.
 * Use the [SearchDownloadsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SearchDownloadsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    fun loadEpisodes(){
        // The list is read from SearchFragment's shared static field on every call, so a later
        // call picks up entries added since the previous one; it passes through
        // BaseHelper.removeDuplicates before display.
        val removeDuplicates = BaseHelper.removeDuplicates(SearchFragment.downloadedEpisodes)
        val audioPlaylerLayout = requireActivity().findViewById<View>(R.id.playerLayout)

        val episodeAdapter = ProviderEpisodeAdapter(removeDuplicates, audioPlaylerLayout, requireActivity(), actAsDownloads = true,
            actAsFavorites = false, actAsSearch = false
            , rootView = view?.findViewById(R.id.frameLayout))

        // Clearing the pool drops view holders built for the previous adapter, so none of them is
        // reused with the new one.
        view?.findViewById<RecyclerView>(R.id.searchDownloadsRecyclerView)!!.recycledViewPool.clear()
        view?.findViewById<RecyclerView>(R.id.searchDownloadsRecyclerView)!!.adapter = episodeAdapter

        // A new LinearLayoutManager is attached on every call, so each reload starts a fresh
        // vertical layout.
        view?.findViewById<RecyclerView>(R.id.searchDownloadsRecyclerView)!!.layoutManager = LinearLayoutManager(
            context)
        view?.findViewById<RecyclerView>(R.id.searchDownloadsRecyclerView)!!
            .adapter!!.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_downloads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadEpisodes()

        // Bottom padding of 180 pixels is set only when AudioPlayerV2Engine.episodesToPlay has
        // entries; setPadding also sets the left, top and right padding to 0.
        if(AudioPlayerV2Engine.episodesToPlay.isNotEmpty()){
           view.findViewById<RecyclerView>(R.id.searchDownloadsRecyclerView).setPadding(0, 0, 0, 180)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment SearchDownloadsFragment.
         */
        @JvmStatic
        fun newInstance(): SearchDownloadsFragment {
            // The Bundle stays empty because this fragment reads its data from the shared list
            // rather than from arguments.
            return SearchDownloadsFragment().apply {
                arguments = Bundle()
            }
        }
    }
}

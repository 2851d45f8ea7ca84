/*
 * Lists playlist search results passed in through fragment arguments. newInstance stores the list
 * under the literal key "searchPlaylistsKey", and onCreate reads it back into currentPlaylists.
 * onViewCreated calls loadPlaylists and then adds bottom padding when the player queue has
 * entries. loadPlaylists shows the error layout for an empty list; otherwise it attaches a new
 * PlaylistsAdapter with a fresh vertical layout manager.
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

import com.cyronix.app.Adapters.PlaylistsAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.R
import com.torvirel.cache.CacheV2.Tables.Playlist

/**
 * A simple [Fragment] subclass.
 */

class SearchPlaylistFragment : Fragment() {

    /**
     * Must be set from arguments before onViewCreated. A fragment created without newInstance
     * arguments leaves it uninitialized, and loadPlaylists then throws.
     */
    lateinit var currentPlaylists : ArrayList<Playlist>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // This literal key must match the one written in newInstance, because nothing else
            // ties the two together.
            currentPlaylists = it.getParcelableArrayList("searchPlaylistsKey")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_playlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadPlaylists()

        // Bottom padding of 180 pixels is applied only while AudioPlayerV2Engine.episodesToPlay
        // has entries, and any exception is swallowed.
        if (AudioPlayerV2Engine.episodesToPlay.isNotEmpty()) {
            try {
                view.findViewById<RecyclerView>(R.id.searchPlaylistRecyclerView)
                    .setPadding(0, 0, 0, 180)
            } catch (_: Exception) { }
        }
    }

    fun loadPlaylists(){
        Log.i("CyronixSearch", "Loading Playlists View")
        // An empty result only makes errorLayout visible and keeps whatever adapter was set
        // earlier.
        if(currentPlaylists.isEmpty()){
            view?.findViewById<View>(R.id.errorLayout)!!.visibility = View.VISIBLE
        } else {
            view?.findViewById<View>(R.id.errorLayout)!!.visibility = View.GONE
            val playlistAdapter = PlaylistsAdapter(currentPlaylists)

            // Clearing the pool drops view holders from any previous adapter before the new one is
            // attached.
            view?.findViewById<RecyclerView>(R.id.searchPlaylistRecyclerView)!!.recycledViewPool.clear()
            view?.findViewById<RecyclerView>(R.id.searchPlaylistRecyclerView)!!.adapter = playlistAdapter

            view?.findViewById<RecyclerView>(R.id.searchPlaylistRecyclerView)!!.layoutManager = LinearLayoutManager(
                context)
            view?.findViewById<RecyclerView>(R.id.searchPlaylistRecyclerView)!!
                .adapter!!.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param currentPlaylists List of playlists to display
         * @return A new instance of fragment SearchPlaylistFragment.
         */
        @JvmStatic
        fun newInstance(currentPlaylists: ArrayList<Playlist>) =
            SearchPlaylistFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("searchPlaylistsKey", currentPlaylists)
                }
            }
    }
}

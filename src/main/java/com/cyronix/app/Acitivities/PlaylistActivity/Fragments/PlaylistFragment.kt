/*
 * Shows a list of Playlist objects in a vertical OmegaRecyclerView backed by a PlaylistsAdapter.
 * onCreate fills currentPlaylists from saved state first, and otherwise from the arguments bundle
 * under KEY_PLAYLIST. onSaveInstanceState writes the list back under the same key, so a recreated
 * fragment gets its list back. onViewCreated then binds the list to the view.
 */
package com.cyronix.app.Acitivities.PlaylistActivity.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.cyronix.app.Adapters.PlaylistsAdapter
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.R
import com.omega_r.libs.omegarecyclerview.OmegaRecyclerView
import com.torvirel.cache.CacheV2.Tables.Playlist

class PlaylistFragment : Fragment() {

    var currentPlaylists = arrayListOf<Playlist>()

    companion object {
        fun newInstance() =
            PlaylistFragment().apply {
                arguments = Bundle()
            }

        @JvmStatic
        fun newInstance(playlists: ArrayList<Playlist>) =
            PlaylistFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(KEY_PLAYLIST, playlists)
                }
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over arguments, so after recreation the list stored by
        // onSaveInstanceState is used and the arguments are not read.
        savedInstanceState?.getParcelableArrayList<Playlist>(KEY_PLAYLIST)?.let {
            currentPlaylists = it
        }
        arguments?.let {
            // Arguments are consulted only when saved state gave nothing or an empty list.
            if (currentPlaylists.isEmpty()) {
                try {
                    currentPlaylists = it.getParcelableArrayList<Playlist>(KEY_PLAYLIST)!!
                    // Once read, the arguments are emptied, so from here on the list lives only in
                    // currentPlaylists and the saved state.
                    requireArguments().clear()
                } catch (e: NullPointerException) {
                    currentPlaylists = arrayListOf()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_playlist, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(KEY_PLAYLIST, currentPlaylists)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadIntoRecyclerView(currentPlaylists)
    }


    /**
     * Builds a new adapter on every call and pairs it with a vertical LinearLayoutManager; the
     * fragment's view must already exist, so call it only from onViewCreated onward.
     */
    fun loadIntoRecyclerView(playlists: ArrayList<Playlist>) {
        val playlistAdapter = PlaylistsAdapter(playlists)
        view?.findViewById<OmegaRecyclerView>(R.id.playlistRecycleView)!!.adapter = playlistAdapter
        view?.findViewById<OmegaRecyclerView>(R.id.playlistRecycleView)!!.layoutManager =
            LinearLayoutManager(context)
        view?.findViewById<OmegaRecyclerView>(R.id.playlistRecycleView)!!.adapter!!.notifyDataSetChanged()
    }
}

/*
 * Shows one of two lists on a profile screen, chosen by a ProfileDataType passed as an enum
 * ordinal in the fragment arguments. newInstance stores the ordinal, onCreate turns it back into
 * dataType, and onActivityCreated reads shared in-memory data to fill the RecyclerView. The data
 * is custom playlists from APIDataHandler or followed podcasts from APIMemoryV2; when there is
 * nothing to show, the empty animation and message appear instead. The call-to-action bar is
 * always shown for playlists, but for followed podcasts only when no subscriptions playlist is
 * stored.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.ProfileFragment.SubFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.CustomPlaylistV2Activity
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Adapters.ProvidersAdapter
import com.cyronix.app.Adapters.UserCustomPlaylistsAdapter
import com.cyronix.app.CustomClasses.CyronixLinearLayoutWrapper
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.ProfileDataType
import com.cyronix.app.CustomClasses.profileDataTypeKey
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast

class ProfileDataFragment : Fragment() {

    /**
     * Stays null if the fragment has no arguments; onActivityCreated then takes the empty else
     * branch and changes nothing.
     */
    private var dataType: ProfileDataType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Turns the stored ordinal back into a constant by indexing values(). If the key is
            // missing, getInt returns 0 and the first constant is chosen; an ordinal outside the
            // array throws.
            this.dataType = ProfileDataType.values()[it.getInt(profileDataTypeKey)]
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_data, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Read once before the branch. In the playlist branch, both null and an empty list lead to
        // the empty state.
        val customPlaylists: ArrayList<Playlist>? =
            APIDataHandler.Read.readCustomPlaylistsFromMemory()
        when (dataType) {
            ProfileDataType.customPlaylist -> {
                // isNullOrEmpty smart-casts customPlaylists to non-null, so it can go straight
                // into the adapter.
                if (!customPlaylists.isNullOrEmpty()) {
                    val playlistsAdapter = UserCustomPlaylistsAdapter(customPlaylists)
                    requireView().findViewById<RecyclerView>(R.id.profileDataRecyclerView).adapter =
                        playlistsAdapter
                    requireView().findViewById<RecyclerView>(R.id.profileDataRecyclerView).layoutManager =
                        CyronixLinearLayoutWrapper(requireContext())
                    requireView().findViewById<RecyclerView>(R.id.profileDataRecyclerView).adapter!!.notifyDataSetChanged()

                    Helper.setMargins(requireView().findViewById(R.id.profileDataRecyclerView), 0, 0, 0, 190)
                } else {
                    requireView().findViewById<LottieAnimationView>(R.id.emptyView)
                        .visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.emptyDefaultTextView).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.emptyDefaultTextView).text =
                        this.getString(R.string.default_playlist_text)
                }
                // Unlike the followed branch, this part runs whether or not the list was filled,
                // so the create button is always present here.
                requireView().findViewById<ConstraintLayout>(R.id.cta_layout).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.cta_textView).text =
                    getString(R.string.string_create_playlist)
                Helper.setMargins(requireView().findViewById(R.id.cta_layout), 0, 0, 0, 20)

                requireView().findViewById<ConstraintLayout>(R.id.cta_layout)
                    .setOnClickListener {
                        // Runs at click time; requireContext throws if the fragment is no longer
                        // attached then.
                        requireContext().startActivity(
                            Intent(
                                requireContext(),
                                CustomPlaylistV2Activity::class.java
                            )
                        )
                    }
            }
            ProfileDataType.followedEpisodes -> {
                // Only the playlist itself is null-checked. Its playlistPodcasts must be non-null,
                // since the !! below throws otherwise. A non-null but empty podcast list gives an
                // empty RecyclerView rather than the empty state.
                if (APIMemoryV2.userSubscriptionsPlaylist != null) {
                    val podcastsList = ArrayList<Podcast>()
                    // Copies the podcasts into a fresh ArrayList, so the adapter holds its own
                    // list object, though the Podcast elements are shared.
                    for(podcast in APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!)
                    {
                        podcastsList.add(podcast)
                    }
                    // The flag values set up ProvidersAdapter for profile display; what each flag
                    // changes is decided inside that adapter.
                    val collectionsAdapter = ProvidersAdapter(
                        mPodcast = podcastsList,
                        shouldAllowTopPicks = false,
                        actAsSearch = false,
                        isUserProfile = true,
                        source = "Profile"
                    )

                    requireView().findViewById<RecyclerView>(R.id.profileDataRecyclerView).adapter =
                        collectionsAdapter
                    requireView().findViewById<RecyclerView>(R.id.profileDataRecyclerView).layoutManager =
                        LinearLayoutManager(context)
                    requireView().findViewById<RecyclerView>(R.id.profileDataRecyclerView).adapter!!.notifyDataSetChanged()
                } else {
                    requireView().findViewById<LottieAnimationView>(R.id.emptyView)
                        .visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.emptyDefaultTextView).visibility =
                        View.VISIBLE

                    // In this branch the bar, its margin and its text are set only when no
                    // subscriptions playlist exists.
                    requireView().findViewById<ConstraintLayout>(R.id.cta_layout).visibility =
                        View.VISIBLE
                    Helper.setMargins(requireView().findViewById(R.id.cta_layout), 0, 0, 0, 20)
                    requireView().findViewById<TextView>(R.id.emptyDefaultTextView).text =
                        getString(R.string.following_default_text)
                    requireView().findViewById<TextView>(R.id.cta_textView).text =
                        getString(R.string.discover_collections)

                    requireView().findViewById<ConstraintLayout>(R.id.cta_layout)
                        .setOnClickListener {
                            startActivity(Intent(context, HomeActivity::class.java))
                        }
                }
            }
            else -> {
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(profileDataType: ProfileDataType): ProfileDataFragment {
            return ProfileDataFragment().apply {
                arguments = Bundle().apply {
                    // Stored as an ordinal and read back with values() in onCreate, so both sides
                    // depend on the enum keeping the same constant order.
                    putInt(profileDataTypeKey, profileDataType.ordinal)
                }
            }
        }
    }
}

/*
 * Shows saved search history entries in a list, matching each entry by ID to a cached episode or
 * podcast to fill in its title and image. onCreateViewHolder inflates the row and stores the
 * parent context, which binding and the click handlers then use. onBindViewHolder finds the
 * matching object and wires three actions: a tap opens its detail screen, a long press only
 * animates, and the delete button removes the cached object and the history entry. After a delete,
 * the adapter calls searchFragment.loadSearchResults to refresh the list.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.Adapters

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.EpisodeDetailActivity
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SearchFragment
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.torvirel.base.Constants.IMAGE_SIZE_SEARCH_RESULT
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.torvirel.cache.CacheV2.Tables.Search

import io.realm.Realm

class SearchResultsAdapter(
    private val mItems: List<Search>,
    private val searchFragment: SearchFragment
) :
    RecyclerView.Adapter<SearchResultsAdapter.ViewHolder>() {
    /**
     * Set in onCreateViewHolder, and read with !! during binding and in the click handlers.
     * RecyclerView always creates a holder before binding one, so it is filled by then.
     */
    var context: Context? = null
    /**
     * Holds only the most recently inflated row; each call to onCreateViewHolder overwrites it.
     */
    var theView: View? = null
    var category: Category? = null
    /**
     * One shared animation that fades from full opacity to 0.7. Every row and all three handlers
     * reuse it.
     */
    private val buttonClick: AlphaAnimation = AlphaAnimation(1f, 0.7f)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        theView =
            LayoutInflater.from(context)
                .inflate(R.layout.item_search_result, parent, false)

        // Clips the row's content to the outline of its view, such as a rounded background.
        theView!!.clipToOutline = true
        return ViewHolder(theView!!)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val search: Search = mItems[position]
        val itemTitle = viewHolder.itemTitle
        val itemImageView = viewHolder.itemImageView
        val itemType = viewHolder.itemType
        val itemDeleteBtn = viewHolder.itemDeleteBtn
        // For example, "episode" is shown as "Episode".
        itemType.text = search.searchType.capitalize()
        // A recycled holder still shows the previous row's title and image. Clearing them first
        // means an entry with no cached match shows up blank instead of stale.
        itemTitle.text = ""
        itemImageView.setImageDrawable(null)
        var currentPodcast: Podcast? = null
        var currentEpisode: Episode? = null
        if (search.searchType == "episode") {
            // Scans the whole list of cached search episodes and stops at the first one with a
            // matching ID. This cost is paid on every bind.
            for (episode in RealmManager.Get.Episodes.getSearchEpisodes()) {
                if (episode.episodeID == search.searchResultID) {
                    currentEpisode = episode
                    itemTitle.text = episode.episodeName
                    loadImageFromProxyIntoImageView(
                        itemImageView,
                        "episode",
                        episode.episodeID.toString(),
                        convertDpToPixel(IMAGE_SIZE_SEARCH_RESULT, context!!),
                        convertDpToPixel(IMAGE_SIZE_SEARCH_RESULT, context!!),
                        context!!
                    )
                    break
                }
            }
        }
        if (search.searchType == "podcast") {

            // Same lookup as for episodes, but against cached search podcasts.
            for (podcast in RealmManager.Get.Podcasts.getSearchPodcasts()) {
                if (podcast.podcastID == search.searchResultID) {
                    currentPodcast = podcast
                    val transaction = Realm.Transaction { currentPodcast!!.totalListens = -1 }
                    itemTitle.text = podcast.podcastName
                    loadImageFromProxyIntoImageView(
                        itemImageView,
                        "podcast",
                        podcast.podcastID.toString(),
                        convertDpToPixel(IMAGE_SIZE_SEARCH_RESULT, context!!),
                        convertDpToPixel(IMAGE_SIZE_SEARCH_RESULT, context!!),
                        context!!
                    )
                    break
                }
            }
        }


        // These listeners capture this bind's search entry, its match and its position. Binding
        // the row again replaces them.
        viewHolder.itemView.setOnClickListener {
            it.startAnimation(buttonClick)
            // If no match was found during bind, a tap only plays the animation.
            if (search.searchType == "podcast" && currentPodcast != null) {
                val intent = Intent(context, ProviderDetailActivity::class.java)
                intent.putExtra(KEY_PROVIDER, currentPodcast as Parcelable)
                intent.putExtra("isSearch", true)
                context!!.startActivity(intent)
            } else if (search.searchType == "episode" && currentEpisode != null) {
                val intent = Intent(context, EpisodeDetailActivity::class.java)
                intent.putExtra("episodeChosen", currentEpisode as Parcelable)
                intent.putExtra("isSearch", true)
                context!!.startActivity(intent)
            }
        }

        // Returning true consumes the long press, so no click event follows it.
        viewHolder.itemView.setOnLongClickListener {
            it.startAnimation(buttonClick)
            true
        }

        itemDeleteBtn.setOnClickListener {
            it.startAnimation(buttonClick)

            // Deletes the match found during bind; with none, only the history entry is removed.
            if (search.searchType == "episode") {
                currentEpisode?.let { RealmManager.Delete.Episodes.deleteSearchEpisode(it) }
            } else if (search.searchType == "podcast") {
                currentPodcast?.let { RealmManager.Delete.Podcasts.deleteSearchPodcast(it) }
            }
            // The history entry is removed whether or not a cached match was found.
            RealmManager.Delete.Searches.deleteSearchHistory(search)

            // Passes the position captured at bind time, which can be stale if the list has
            // changed since the row was bound.
            searchFragment.loadSearchResults(position)
        }


    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Looks up the row's four child views once, when the row is inflated, so binding does not
     * search the view tree again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemImageView: ImageView = itemView.findViewById(R.id.itemImageView)
        var itemTitle: TextView = itemView.findViewById(R.id.itemTitle)
        var itemType: TextView = itemView.findViewById(R.id.itemType)
        var itemDeleteBtn: ImageButton = itemView.findViewById(R.id.deleteBtn)
    }
}

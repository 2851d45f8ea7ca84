/*
 * Shows one large episode artwork per item in the player, first from the list passed in and, after
 * a page loads, from the engine's episodesToPlay queue. Binding the last item can request the next
 * page through curateTimeless. Its callback appends the episodes to AudioPlayerV2Engine, repoints
 * mEpisodes at that queue and announces the inserted range. isLoadingPage allows one page request
 * in flight at a time, while APIMemoryV2 holds the shared page counter and playlist IDs. Every
 * artwork view forwards its touches to a Swipe detector.
 */
package com.cyronix.app.AudioPlayerV2.Adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.github.pwittchen.swipe.library.rx2.Swipe
import com.github.pwittchen.swipe.library.rx2.SwipeListener
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Episode

class PlayerV2Adapter(private var mEpisodes: List<Episode>) : RecyclerView.Adapter<PlayerV2Adapter.ViewHolder>(){

    /**
     * Set in onCreateViewHolder. onBindViewHolder and the page callbacks use it with !!.
     */
    var context: Context? = null
    private val KEY_PLAYLIST = "playlistChosen"
    /**
     * Overwritten on every bind, so it holds the last bound episode, which need not be the one on
     * screen.
     */
    var episode : Episode? = null
    /**
     * Set before a page request and cleared in its callback whether or not episodes arrived. While
     * it is true, rebinding the last item neither sends a request nor raises the page counter.
     */
    private var isLoadingPage = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        context = parent.context
        val inflater = LayoutInflater.from(context)
        // Inflate the custom layout
        val contactView = inflater.inflate(R.layout.item_player_v2, parent, false)
        Log.i("PlaylistContainer", "Inflated")
        // Return a new holder instance
        return ViewHolder(contactView)

    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Binding the last row requests the next page. This happens only when
        // curationRequestedDuration is -1, the list holds at least two episodes and no page request is pending.
        if (position == mEpisodes.lastIndex && APIMemoryV2.curationRequestedDuration == -1 && mEpisodes.lastIndex > 0 && !isLoadingPage) {

            // A positive ID pages a regular playlist with curationRequestID, and -2 pages the
            // custom playlist. Any other ID requests nothing.
            if (APIMemoryV2.currentPlaylistID > 0) {
                isLoadingPage = true
                // The counter is raised before the call and not lowered on a null reply. A later
                // retry therefore asks for the following page.
                APIMemoryV2.currentPlayerPage+=1
                APICallsV2.Post.curateTimeless(
                        APIMemoryV2.curationRequestID,
                        APIMemoryV2.currentPlaylistID,
                        page = APIMemoryV2.currentPlayerPage,
                        callback = { _,_,_,episodeInfo ->
                            isLoadingPage = false
                            if(episodeInfo!=null){
                                AudioPlayerV2Engine.addEpisodesToPlayer(episodeInfo, context!!)
                                // The engine queue receives the page; the pager shows that same queue.
                                mEpisodes = AudioPlayerV2Engine.episodesToPlay
                                // Example: with 10 items shown and 5 returned, the queue grows to
                                // 15 and this notifies an insert at 10 of 5 items. The example
                                // assumes mEpisodes already matched the queue length.
                                notifyItemRangeInserted(itemCount - episodeInfo.size, episodeInfo.size)
                            }
                        }
                )
            } else if (APIMemoryV2.currentPlaylistID == -2) {

                isLoadingPage = true
                APIMemoryV2.currentPlayerPage+=1
                APICallsV2.Post.curateTimeless(
                        customPlaylistID = APIMemoryV2.currentCustomPlaylistID,
                        page = APIMemoryV2.currentPlayerPage,
                        callback = { _,_,_,episodeInfo ->
                            isLoadingPage = false
                            if(episodeInfo!=null){
                                AudioPlayerV2Engine.addEpisodesToPlayer(episodeInfo, context!!)
                                mEpisodes = AudioPlayerV2Engine.episodesToPlay
                                notifyItemRangeInserted(itemCount - episodeInfo.size, episodeInfo.size)
                            }
                        }
                )
            }
        }

        val thisEpisode = mEpisodes.get(position)
        episode = thisEpisode

        // Each item view is tagged with the position it was bound for.
        viewHolder.itemView.tag = position
        val itemImageView = viewHolder.itemImageView
        val swipe = Swipe()

        // The 330dp size is converted to pixels and requested as both width and height.
        val imageSize = convertDpToPixel(330f, context!!)
        loadImageFromProxyIntoImageView(itemImageView, "episode", thisEpisode.episodeID.toString(), imageSize, imageSize, context!!)
        // bringToFront and an elevation of 1 keep the artwork drawn above its siblings in the item
        // layout.
        itemImageView.bringToFront()

        itemImageView.elevation = 1.0f

        // Returning true consumes every touch on the image, so only the Swipe detector receives
        // them.
        itemImageView.setOnTouchListener { view, event ->
            swipe.dispatchTouchEvent(event)
            true
        }
        // Each callback takes no action, and every "swiped" callback returns false.
        swipe.setListener(object : SwipeListener {
            override fun onSwipingLeft(event: MotionEvent) {
            }
            override fun onSwipedLeft(event: MotionEvent): Boolean {
                return false
            }
            override fun onSwipingRight(event: MotionEvent) {
            }
            override fun onSwipedRight(event: MotionEvent): Boolean {
                return false
            }
            override fun onSwipingUp(event: MotionEvent) {
            }
            override fun onSwipedUp(event: MotionEvent): Boolean {
                return false
            }
            override fun onSwipingDown(event: MotionEvent) {
            }
            override fun onSwipedDown(event: MotionEvent): Boolean {
                return false
            }
        })

    }


    // Returns the total count of items in the list
    override fun getItemCount(): Int {
        return mEpisodes.size
    }

    /**
     * IDs simply equal positions, so an item's ID changes whenever it moves.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every position is its own view type. Because RecyclerView pools holders per type, a holder
     * is never reused for another position, and onCreateViewHolder runs once per position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        var itemImageView : ImageView

        init{
            itemImageView = itemView.findViewById(R.id.imageView) as ImageView
        }
    }

}

package com.cyronix.app.Adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.github.pwittchen.swipe.library.rx2.Swipe
import com.github.pwittchen.swipe.library.rx2.SwipeListener
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Episode

/**
 * Shows player episode cards. Each page fetched here is added both to the player engine and to
 * this list.
 */
class PlayerAdapter(private var mEpisodes: List<Episode>) : RecyclerView.Adapter<PlayerAdapter.ViewHolder>() {

    /**
     * Holds the episode most recently bound, so it is overwritten on every bind.
     */
    var episode: Episode? = null


    var context: Context? = null

    private val KEY_PLAYLIST = "playlistChosen"
    private var isLoadingPage = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        context = parent.context

        val inflater = LayoutInflater.from(context)

        val profileView = inflater.inflate(R.layout.item_player, parent, false)
        Log.i("PlaylistContainer", "Inflated")

        // Return a new holder instance
        return ViewHolder(
            profileView
        )
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {


        //region loading more episodes
        //IF it's the last item AND no curation duration was requested AND no page request is
        //pending... then Trigger an API Call to load the next page of episodes.
        //>0 just in case the list is empty or has a single item
        if (position == mEpisodes.lastIndex && APIMemoryV2.curationRequestedDuration == -1 && mEpisodes.lastIndex > 0 && !isLoadingPage) {

            // Paging happens only for a playlist id above zero or for -2. The -2 branch requests
            // by currentCustomPlaylistID. Any other id never loads more.
            if (APIMemoryV2.currentPlaylistID > 0) {

                // The page counter lives in APIMemoryV2, so it is shared state. It is incremented
                // before the request, so a failed request still advances it.
                isLoadingPage = true
                APIMemoryV2.currentPlayerPage++
                APICallsV2.Post.curateTimeless(requestID = APIMemoryV2.curationRequestID, playlistID = APIMemoryV2.currentPlaylistID, page = APIMemoryV2.currentPlayerPage) { _: Boolean, _: String?, _: String?, episodes: java.util.ArrayList<Episode>? ->

                    isLoadingPage = false
                    if (episodes != null) {
                        // Adds the same page to the player engine and to the list, which keeps the
                        // two in step.
                        AudioPlayerV2Engine.addEpisodesToPlayer(episodes, context!!)
                        // Builds a new list, because mEpisodes is a read-only List.
                        mEpisodes = mEpisodes + episodes
                        notifyItemRangeInserted(itemCount - episodes.size, episodes.size)
                    }

                }
            } else if (APIMemoryV2.currentPlaylistID == -2) {
                isLoadingPage = true
                APIMemoryV2.currentPlayerPage++
                APICallsV2.Post.curateTimeless(customPlaylistID = APIMemoryV2.currentCustomPlaylistID, page = APIMemoryV2.currentPlayerPage) { _: Boolean, _: String?, _: String?, episodes: java.util.ArrayList<Episode>? ->

                    isLoadingPage = false
                    if (episodes != null) {
                        AudioPlayerV2Engine.addEpisodesToPlayer(episodes, context!!)
                        mEpisodes = mEpisodes + episodes
                        notifyItemRangeInserted(itemCount - episodes.size, episodes.size)
                    }
                }
            }
        }
        //endregion

        //region Normal

        episode = mEpisodes[position]

        //Puts the position into the item view tag
        viewHolder.itemView.setTag(position)
        val episodeImageView = viewHolder.episodeImageView
        val episodeDurationTextView = viewHolder.episodeDurationTextView
        val episodePostDateTextView = viewHolder.episodePostDateTextView
        val episodeInfoBtn = viewHolder.episodeInfoImageBtn


        // A fresh Swipe detector is created on every bind. Only this row's image feeds it events.
        val swipe = Swipe()


        val maxWidth = convertDpToPixel(300f, context!!)
        // Square bound, 300 dp on each side.
        val maxHeight = maxWidth

        episodeImageView.loadImageFromProxyIntoImageView("episode", episode!!.episodeID.toString(), maxWidth, maxHeight, context!!)

        //Converts time format
        episodeDurationTextView.text = Helper.secondsToHoursMinutesSeconds(episode!!.episodeDuration, context!!)

        //Finds Date Difference between input date and present date
        episodePostDateTextView.text = Helper.findDateDifference(episode!!.episodePostDate, context!!)


        Log.i("ImageURL", episode!!.episodeImageUrl)


        episodeImageView.setOnTouchListener { _, event ->

            swipe.dispatchTouchEvent(event)
            // Returning true consumes every touch on the image. The image's own click handling
            // therefore never receives events.
            true
        }

        // No swipe is reported as consumed. A downward swipe only logs.
        swipe.setListener(object : SwipeListener {

            override fun onSwipingLeft(event: MotionEvent) {}
            override fun onSwipedLeft(event: MotionEvent) = false

            override fun onSwipingRight(event: MotionEvent) {}
            override fun onSwipedRight(event: MotionEvent) = false

            override fun onSwipingUp(event: MotionEvent) {}
            override fun onSwipedUp(event: MotionEvent) = false

            override fun onSwipingDown(event: MotionEvent) {}
            override fun onSwipedDown(event: MotionEvent): Boolean {

                Log.i("CyronixAudioPlayer", "Swiped Down")

                return false
            }

        })
        //endregion
    }

    override fun getItemCount(): Int {
        return mEpisodes.size
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Your holder should contain and initialize a member variable
        // for any view that will be set as you render a row
        var episodeImageView: ImageView = itemView.findViewById<View>(R.id.backgroundImageView) as ImageView
        var episodeDurationTextView: TextView = itemView.findViewById(R.id.durationTextView)
        var episodePostDateTextView: TextView = itemView.findViewById(R.id.postDateTextView)
        var episodeInfoImageBtn: ImageView = itemView.findViewById(R.id.infoImageBtn)

    }


}

/*
 * Shows episodes as small portrait cards, each with an image, a title and a bar sized to the
 * listening progress kept in history, and adds a "see all" footer once there are at least three
 * episodes. onCreateViewHolder picks the layout by view type and stores the parent's context,
 * which every later bind and tap reads, so it has to run before any binding. Tapping a card or its
 * play button replaces the player queue with all of this adapter's episodes and starts the tapped
 * one, resuming from history where possible. The footer opens UserHistoryActivity instead.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.UserHistoryActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.KEY_FOOTER_VIEW
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.makeramen.roundedimageview.RoundedImageView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

/**
 * mEpisodes is the caller's own list, not a copy, and both binding and taps read it by adapter
 * position.
 */
class SmallPortraitRectangleAdapter(private val mEpisodes: ArrayList<Episode>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set in onCreateViewHolder and null before it runs, so the context!! calls in binding and
     * taps throw if no view has been created yet.
     */
    var context: Context? = null
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)
    var currentPosition = -1

    /**
     * Holds only the most recently inflated item view and is overwritten on each call to
     * onCreateViewHolder.
     */
    var smallPortraitRectangleAdapter: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)

        return if (viewType == KEY_FOOTER_VIEW) {
            smallPortraitRectangleAdapter = LayoutInflater.from(context).inflate(R.layout.item_footer_see_all, parent, false)
            FooterViewHolder(smallPortraitRectangleAdapter!!)
        } else {
            smallPortraitRectangleAdapter = inflater.inflate(R.layout.item_small_portrait_rectangle, parent, false)
            smallPortraitRectangleAdapter!!.clipToOutline = true
            ViewHolder(smallPortraitRectangleAdapter!!)
        }
    }

    /**
     * Footer holders need no binding because their listeners are set in their init block. Any
     * exception while binding a card is printed and swallowed, so that card may be left only
     * partly updated.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        try {

            if (viewHolder is ViewHolder) {
                viewHolder.bindView(position, viewHolder.itemView)
            } else if (viewHolder is FooterViewHolder) {

            }
        } catch (p: Exception) {
            p.printStackTrace()
        }
    }

    // The last item becomes the "see all" footer once there are more than three items
    override fun getItemViewType(position: Int): Int {
        // Three episodes give four items, so position 3 becomes the footer. Two episodes give
        // itemCount 2, which fails the check, so both items stay cards.
        return if (position == itemCount - 1 && itemCount > 3) {
            KEY_FOOTER_VIEW
        } else {
            super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int {
        // One slot more than there are episodes is reserved for the footer from 3 episodes on; 5
        // episodes give 6 items, with the footer at position 5, and 2 give 2 cards.
        return if (mEpisodes.size >= 3) mEpisodes.size + 1 else mEpisodes.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var backgroundImageView: RoundedImageView = itemView.findViewById(R.id.backgroundImageView)
        var itemTitle: TextView = itemView.findViewById(R.id.titleTextView)
        private val itemPlayButton: ImageButton = itemView.findViewById(R.id.playButton)
        private val itemProgressView: View = itemView.findViewById(R.id.progressView)

        fun bindView(position: Int, itemView: View) {
            // Only card positions reach this line, and they run from 0 to mEpisodes.size - 1,
            // because the footer always takes the last slot.
            val episode: Episode = mEpisodes[position]
            val listEpisode = ArrayList<Episode>().apply {
                add(episode)
            }
            // Index 0 of the result is read as the saved position and index 1 as the progress
            // fraction, the same way itemOnTouch reads them.
            val response = AudioPlayerV2Engine.loadEpisodeFromHistory(listEpisode, context!!)
            val progress = response[1]
            // For example, a progress of 0.25 on an image 400 px wide gives a bar 100 px wide.
            itemProgressView.layoutParams.width = (progress * backgroundImageView.layoutParams.width).toInt()
            val dpTopx = convertDpToPixel(200f, context!!)
            // The image is requested as a 200 dp square converted to pixels for this device.
            backgroundImageView.loadImageFromProxyIntoImageView("episode", episode.episodeID.toString(), dpTopx, dpTopx, context!!)
            itemTitle.text = episode.episodeName

            itemView.setOnClickListener {

                itemOnTouch()
            }
            itemPlayButton.setOnClickListener {
                itemOnTouch()
            }
        }

        fun itemOnTouch() {
            val listEpisode = ArrayList<Episode>().apply {
                // This position is the holder's own position property, read at the moment of the
                // tap, not the argument given to bindView.
                add(mEpisodes[position])
            }
            // The tapped episode counts as playing only if its episodeID matches the engine's
            // current entry. An empty queue short-circuits the check, so the index is never read
            // then.
            val isPlaying = AudioPlayerV2Engine.episodesToPlay.isNotEmpty() && AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID == listEpisode.first().episodeID
            if (isPlaying) {
                createMessage(AudioPlayerV2Engine.currentActivity!!, "Episode playing", "Episode already loaded in player")
            } else {
                // Analytics are sent without waiting for a reply. Each JSON the callback returns
                // is stored through RealmManager, and a null or empty result stores nothing.
                APICallsV2.Post.sendUserAnalytics { proceed, code, message, listOfJSONs ->
                    if (!listOfJSONs.isNullOrEmpty()) {
                        listOfJSONs.forEach {
                            RealmManager.Public.setObject(it)
                        }
                    }
                }
                AudioPlayerV2Engine.resetPlayer()
                AudioPlayerV2Engine.episodesToPlay.clear()
                APIMemoryV2.currentPlaylistID = -1
                // The queue is reset and cleared before all episodes are loaded, and currentIndex
                // is set only afterwards. Because the loaded copy keeps the adapter's order, the
                // adapter position is the tapped episode's index in the new queue.
                AudioPlayerV2Engine.loadEpisodesToPlayer(ArrayList(mEpisodes), context!!, false)
                AudioPlayerV2Engine.currentIndex = position
                AudioPlayerV2Engine.isHistory = true
                // Resume from the saved position unless the episode is practically finished
                val response = AudioPlayerV2Engine.loadEpisodeFromHistory(listEpisode, context!!)
                val lastPosition = response[0].toInt()
                val progress = response[1]
                Log.i("CyronixLastPosition", lastPosition.toString())
                // With a lastPosition of 120000 and a progress of 0.5, playback seeks to the saved
                // point. A progress of 0.995, or a lastPosition of -1, starts playback from the
                // beginning through playFromUrl.
                if (lastPosition != -1 && progress < 0.99) {
                    AudioPlayerV2Engine.loadCurrentEpisodeAndSeekTo(lastPosition)
                } else {
                    AudioPlayerV2Engine.playFromUrl()
                }
            }
        }
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Returning true consumes every event. ACTION_DOWN fades the button to 0.5 alpha,
            // ACTION_UP opens the history screen, and other actions such as ACTION_CANCEL do
            // nothing.
            itemView.findViewById<ImageButton>(R.id.itemBtn).setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    v.startAnimation(buttonLongClick)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    itemOnTouch()
                }
                true
            }
            // The same handling is applied to the whole footer, so a tap anywhere on it opens the
            // history screen.
            itemView.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    v.startAnimation(buttonLongClick)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    itemOnTouch()
                }
                true
            }
        }

        fun itemOnTouch() {
            context!!.startActivity(Intent(context!!, UserHistoryActivity::class.java))
        }
    }

}

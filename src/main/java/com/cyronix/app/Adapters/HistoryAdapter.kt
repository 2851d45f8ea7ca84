/*
 * Fills RecyclerView rows from a list of history episodes, showing the name, description, relative
 * post date, duration, play progress and an optional image. Tapping a row's play button flags the
 * shared AudioPlayerV2Engine as playing from history, then hands the row's episode to
 * playEpisodes. playEpisodes sends analytics and saves any returned objects through RealmManager,
 * resets the engine and its queue, and loads the single episode. It then asks the engine for the
 * saved position and play ratio, and resumes from that position when there is one. context is only
 * set in onCreateViewHolder, so a row must be inflated before any bind or play.
 */
package com.cyronix.app.Adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.UserHistoryActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.Constants.IMAGE_SIZE_ITEM_EPISODE
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

class HistoryAdapter(private val mHistoryEpisode: ArrayList<Episode>, playerView: View, private val currentActivity: UserHistoryActivity)
    : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    /**
     * Stays null until the first onCreateViewHolder; onBindViewHolder and playEpisodes unwrap it
     * with !!, so either one throws if it runs first.
     */
    var context: Context? = null
    /**
     * Overwritten with every inflated row, so it only ever holds the latest one.
     */
    private var episodeView: View? = null
    /**
     * The same animation instances are shared by all rows: the play button fades to 0.7 alpha and
     * a touched row fades to 0.5.
     */
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)
    private val  KEY_PLAYLIST = "providerChosen"
    private val  KEY_SHOULD_POST_ANALYTICS = "analyticsKey"
    private val playerLayout: View = playerView


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)
        val contactView = inflater.inflate(R.layout.item_episode, parent, false)
        episodeView = contactView
        Log.i("ProvierEpisodeContainer", "Inflated")
        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        position: Int
    ) {
        val historyEpisode = mHistoryEpisode[position]
        val nameTextView = viewHolder.nameTextView
        val durationTextView = viewHolder.durationTextView
        val episodeImageView = viewHolder.episodeImageView
        val postDateTextView = viewHolder.postDateTextView
        val episodeProgressBar = viewHolder.episodeProgressBar
        val playImgBtn = viewHolder.playImgBtn
        val episodeDescriptionTextView = viewHolder.episodeDescriptionTextView

        episodeProgressBar.visibility = View.VISIBLE   //show the play progress bar

        //Set data to the view
        nameTextView.text = historyEpisode.episodeName
        episodeDescriptionTextView.text = historyEpisode.episodeDescription
        postDateTextView.text = Helper.findDateDifference(historyEpisode.episodePostDate, context!!)
        durationTextView.text = Helper.secondsToHoursMinutesSeconds(historyEpisode.episodeDuration, context!!)
        episodeProgressBar.max = 100
        // The play ratio is a fraction scaled onto the 0 to 100 bar and truncated, e.g. 0.456 *
        // 100 = 45.6 shows as 45.
        episodeProgressBar.progress = (historyEpisode.episodePlayRatio * 100).toInt()

        // The image is requested by episode ID rather than by URL, square at
        // IMAGE_SIZE_ITEM_EPISODE converted to pixels; rows without a URL use GONE so the image
        // takes no space.
        if(historyEpisode.episodeImageUrl != "") {
            val imageSize = IMAGE_SIZE_ITEM_EPISODE.convertDpToPixel(context!!)
            episodeImageView.loadImageFromProxyIntoImageView("episode", historyEpisode.episodeID.toString(), imageSize, imageSize, context!!)
            episodeImageView.visibility = View.VISIBLE
        } else {
            episodeImageView.visibility = View.GONE
        }

        // Each bind sets a new listener, so a recycled holder plays the episode it was last bound
        // to.
        playImgBtn.setOnClickListener {
            it.startAnimation(buttonClick)
            currentActivity.runOnUiThread {
                AudioPlayerV2Engine.isHistory = true
                playEpisodes(position, historyEpisode)
            }
        }

        // Returning true consumes every touch, so the row itself gets no click callbacks; only
        // ACTION_DOWN does anything, starting the 0.5 fade.
        viewHolder.itemView.setOnTouchListener { view, motionEvent ->
            when(motionEvent.action){
                MotionEvent.ACTION_DOWN -> {
                    view.startAnimation(buttonLongClick)
                }
                MotionEvent.ACTION_UP -> {

                }
            }
            true
        }
    }



    private fun playEpisodes(position: Int, historyEpisode: Episode)
    {

        //Only run on UIThread
        currentActivity.runOnUiThread {
            // The analytics request is not waited on; the player setup below goes ahead whatever
            // it returns, and a non-null result is saved one object at a time.
            APICallsV2.Post.sendUserAnalytics { status, message, errorCode, objects ->
                if (objects != null) {
                    for(obj in objects){
                        RealmManager.Public.setObject(obj)
                    }
                }
            }
            // Reset and clear come before loading, so the one-element list replaces whatever was
            // queued or playing.
            AudioPlayerV2Engine.resetPlayer()   //Reset the player before new episode
            AudioPlayerV2Engine.episodesToPlay.clear()
            // Hidden before the load and shown again at the end of this same block.
            playerLayout.visibility = View.GONE    //Hide the player layout while loading
            APIMemoryV2.currentPlaylistID = -1
            val episodeToSet = arrayListOf(historyEpisode) // Create singular array
            AudioPlayerV2Engine.loadEpisodesToPlayer(episodeToSet, context!!, false)   //Load playlist to play on audio player engine
            val lastEpisodeDetails = AudioPlayerV2Engine.loadEpisodeFromHistory(episodeToSet, context!!)
            //Last saved position and play ratio of the chosen episode
            val lastPosition = lastEpisodeDetails[0].toInt()
            val episodeProgress = lastEpisodeDetails[1]
            Log.i("CyronixLastPosition", lastPosition.toString())
            // Resumes only when a position exists and the episode is under 99% played, e.g. ratio
            // 0.5 seeks but 0.995 does not.
            if (lastPosition != -1 && episodeProgress < 0.99) {
                //Resume from the last saved position
                AudioPlayerV2Engine.loadCurrentEpisodeAndSeekTo(lastPosition)   //Load current audio player
            }
            playerLayout.visibility = View.VISIBLE  //Show the player layout
        }
    }


    override fun getItemCount(): Int {
        // The adapter keeps the list it was given, so changes made to that list elsewhere show up
        // here only once the adapter is notified.
        return mHistoryEpisode.size
    }


    //Class for each row
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //properties to hold
        var nameTextView : TextView                           //episode name of the row
        var postDateTextView : TextView                           //post date of the episode
        var durationTextView : TextView                           //duration of the episode
        var episodeImageView : ImageView                                   //image of the episode
        var episodeProgressBar : ProgressBar
        var playImgBtn : ImageButton
        var episodeDescriptionTextView: TextView


        /**
         * Each ID is looked up in the row inflated from R.layout.item_episode, once per holder, so
         * binds reuse these references.
         */
        init {
            nameTextView = itemView.findViewById(R.id.episodeNameTextView)
            postDateTextView = itemView.findViewById(R.id.episodePostDateTextView)
            durationTextView = itemView.findViewById(R.id.episodeDurationTextView)
            episodeImageView = itemView.findViewById(R.id.episodeImageView)
            episodeProgressBar = itemView.findViewById(R.id.episodeProgressBar)
            playImgBtn = itemView.findViewById(R.id.playImgBtn)
            episodeDescriptionTextView = itemView.findViewById(R.id.episodeDescriptionTextView)
        }
    }

}

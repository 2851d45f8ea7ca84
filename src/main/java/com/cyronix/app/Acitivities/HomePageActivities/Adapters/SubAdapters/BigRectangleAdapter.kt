/*
 * Shows the first episode of the supplied list as one large card, set up as either a daily-episode
 * card or a personal-episodes card by two flags. Binding loads the episode image through a proxy
 * at a square pixel size converted from a dp constant. It then sets the texts and picks which play
 * control is visible for the chosen mode. Releasing a touch on the card opens a detail screen for
 * that mode. Either play control copies the whole list into AudioPlayerV2Engine, starting at index
 * 0, and then reveals playerLayout.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.CuratedEpisodesDetailActivity
import com.cyronix.app.Acitivities.EpisodeDetailActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.Constants.IMAGE_SIZE_BIG_RECTANGLE
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import mehdi.sakout.fancybuttons.FancyButton

/**
 * mEpisodes must be non-null and non-empty when bound. useForDailyEpisode is checked first, so if
 * both flags are true the daily behaviour wins; if neither is true, no texts or visibilities
 * change and a touch-up opens nothing.
 */
class BigRectangleAdapter(
    private val mEpisodes: List<Episode>?,
    private val useForDailyEpisode: Boolean,
    private val useForPersonalEpisodes: Boolean,
    var currentActivity: Activity,
    var playerLayout: View?,
) : RecyclerView.Adapter<BigRectangleAdapter.ViewHolder>() {

    private val buttonClick = AlphaAnimation(1f, .7f)
    /**
     * Dims the card to 50% on ACTION_DOWN in the touch listener, a stronger effect than the 70% of
     * buttonClick used on the play button.
     */
    private val buttonLongClick = AlphaAnimation(1f, .5f)
    var context: Context? = null
    var bigRectangleView: View? = null

    // Define a ViewHolder
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        var playBtn: ImageButton = itemView.findViewById(R.id.play_btn)
        var backgroundImageView: ImageView = itemView.findViewById(R.id.backgroundImageView)
        var descriptionTextView: TextView = itemView.findViewById(R.id.descriptionTextView)
        var bottomView: View = itemView.findViewById(R.id.bottomLayout)
        var playButton: FancyButton = itemView.findViewById(R.id.playButton)
    }

    // Create new views
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        bigRectangleView = LayoutInflater.from(context)
            .inflate(R.layout.item_big_rectangle, parent, false).apply {
                clipToOutline = true
            }
        return ViewHolder(bigRectangleView!!)
    }

    // Bind data to views
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val titleTextView = viewHolder.titleTextView
        val playBtn = viewHolder.playBtn
        val backgroundImageView = viewHolder.backgroundImageView
        val descriptionTextView = viewHolder.descriptionTextView
        // first() throws on an empty list and !! throws on null. Only this episode is displayed,
        // but the play action queues the whole list.
        val episode = mEpisodes!!.first()
        val playButton = viewHolder.playButton
        val imageSize = IMAGE_SIZE_BIG_RECTANGLE
        // The converted value is passed as both width and height, so the requested image is
        // square.
        val imageSizePx = convertDpToPixel(imageSize, context!!)


        // Load media functionality
        val episodeIdStr = episode.episodeID.toString()
        // The image is loaded in every mode, keyed by the "episode" type and the episode ID as a
        // string.
        backgroundImageView.loadImageFromProxyIntoImageView(
            "episode",
            episodeIdStr,
            imageSizePx,
            imageSizePx,
            context!!
        )


        // for daily episode
        if (useForDailyEpisode) {
            // Daily mode fills the name and description and hides the FancyButton, leaving the
            // ImageButton playBtn as the play control.
            titleTextView.text = episode.episodeName
            descriptionTextView.text = episode.episodeDescription
            playButton.visibility = View.GONE

        }
        // for personal episode
        else if (useForPersonalEpisodes) {
            // Personal mode hides the title and playBtn and shows the FancyButton instead; the
            // description text is not assigned in this mode.
            viewHolder.bottomView.setBackgroundColor(android.R.color.transparent)
            titleTextView.visibility = View.GONE
            playBtn.visibility = View.GONE
            playButton.visibility = View.VISIBLE

        }


        // Returns true for every event, so the card consumes all touches. Navigation fires on
        // ACTION_UP even after a drag, while ACTION_CANCEL does nothing.
        viewHolder.itemView.setOnTouchListener { it, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                it.startAnimation(buttonLongClick)
            } else if (event.action == MotionEvent.ACTION_UP) {
                if (useForDailyEpisode) {
                    val intent = Intent(context, EpisodeDetailActivity::class.java)
                    // The cast needs Episode to implement Parcelable; if it does not, the cast
                    // throws ClassCastException. The detail screen reads the episode under
                    // "episodeChosen".
                    intent.putExtra("episodeChosen", episode as Parcelable)
                    context!!.startActivity(intent)
                } else if (useForPersonalEpisodes) {
                    // Personal mode opens the curated screen without any extras.
                    val intent = Intent(context, CuratedEpisodesDetailActivity::class.java)
                    context!!.startActivity(intent)
                }
            }
            true // Consume the touch event
        }

        playBtn.setOnClickListener {
            it.startAnimation(buttonClick)
            // Builds a new ArrayList, so the object handed to the player is not mEpisodes itself,
            // and the type matches what playEpisodes expects.
            val episodesCopy = ArrayList<Episode>()
            episodesCopy.addAll(mEpisodes)
            // Index 0 is the same episode shown on the card.
            playEpisodes(0, episodesCopy)
        }

        playButton.setOnClickListener {
            // performClick runs playBtn's listener even while playBtn is GONE, which is the case
            // in personal mode, so both controls share one play path.
            playBtn.performClick()
        }

    }

    private fun playEpisodes(
        position: Int, episodes: ArrayList<Episode>
    ) {
        // Runs on the UI thread because the block changes the visibility of playerLayout.
        currentActivity.runOnUiThread {
            // store the pairs returned by the analytics call
            APICallsV2.Post.sendUserAnalytics { responseBody,
                                                responseCode,
                                                errorMessage,
                                                error ->

                error?.forEach { data ->
                    RealmManager.Public.setObject(data)
                }
            }
            // Play episode
            AudioPlayerV2Engine.episodesToPlay.clear() // clean current episode list
            // The queue is cleared before the reset, and the index is set before loading, so
            // position refers to the newly loaded list.
            AudioPlayerV2Engine.resetPlayer()
            AudioPlayerV2Engine.currentIndex = position // set current index
            AudioPlayerV2Engine.loadEpisodesToPlayer(
                episodes, context!!, false
            ) // play episode

            // allow layout to be visible
            playerLayout!!.visibility = View.VISIBLE
        }
    }

    // Return the size of your dataset
    override fun getItemCount(): Int {
        // Always one card, however many episodes mEpisodes holds.
        return 1
    }
}

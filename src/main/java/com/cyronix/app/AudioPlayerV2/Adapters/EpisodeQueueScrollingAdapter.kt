/*
 * Shows the player's episode queue as a scrolling list, where each row has the episode's artwork,
 * title, age and duration, plus a play or pause icon. Rows read from the list passed to the
 * constructor, but moveItem and the playback taps act on shared AudioPlayerV2Engine state:
 * episodesToPlay, currentIndex and theExoPlayer. onCreateViewHolder stores the Context that
 * bindView and its listeners later dereference with !!, so a holder must be created by this
 * adapter before it is bound. Tapping a row's artwork either toggles the current episode or
 * switches playback to that row. It then refreshes the player screen when AudioPlayerV2 is the
 * engine's current activity.
 */
package com.cyronix.app.AudioPlayerV2.Adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.EpisodeDetailActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.AppFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.torvirel.cache.CacheV2.Tables.Episode

class EpisodeQueueScrollingAdapter(private val episodes: ArrayList<Episode>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A tap fades the view to 70% opacity, and a long press (buttonLongClick) fades it further, to
     * 50%.
     */
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1f, .5f)
    /**
     * Set from the parent in onCreateViewHolder and then read with !! by bindView, its click
     * handlers and the detail-screen intent.
     */
    var context: Context? = null
    /**
     * Holds only the most recently inflated row, because each new holder overwrites it.
     */
    var theView: View? = null

    /**
     * Reorders the engine's episodesToPlay, not the adapter's own list, and notifies no change.
     * Example: with [A,B,C,D,E], moveItem(1, 4) removes B and inserts it at index 3, giving
     * [A,C,D,B,E].
     */
    fun moveItem(from: Int, to: Int) {
        // Change the item position in the data.
        val episode = AudioPlayerV2Engine.episodesToPlay.get(from)
        AudioPlayerV2Engine.episodesToPlay.removeAt(from)
        // Removing first shifts every later item down by one. A forward move therefore inserts at
        // to - 1, and a backward move can use to unchanged.
        if (to < from) {
            AudioPlayerV2Engine.episodesToPlay.add(to, episode)
        } else {
            AudioPlayerV2Engine.episodesToPlay.add(to - 1, episode)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.getContext()
        val inflater = LayoutInflater.from(context)
        // Inflate the custom layout
        val contactView = inflater.inflate(R.layout.item_player_scrolling_card_episode_queue, parent, false)
        theView = contactView
        // Return a new holder instance
        return PlayerEpisodeQueueViewHolder(contactView)
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns
        // PlayerEpisodeQueueViewHolder.
        var parsedViewHolder = viewHolder as PlayerEpisodeQueueViewHolder

        // Bind the data to the view holder
        parsedViewHolder.bindView(position)
    }

    override fun getItemCount(): Int {
        return episodes.size
    }

    inner class PlayerEpisodeQueueViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

        private var episodeImgView: ImageView
        var episodeTitleView: TextView

        var episodeTimeDetailsView: TextView

        private var playImage: ImageView

        var dragButton: ImageButton
        var separatorLayout : LinearLayout

        init {
            // Your holder should contain and initialize a member variable
            // for any view that will be set as you render a row
            episodeImgView = itemView.findViewById(R.id.episodeImageView) as ImageView
            // Find the TextViews in the row
            episodeTitleView = itemView.findViewById<View>(R.id.episodeTitleTextView) as TextView
            episodeTimeDetailsView = itemView.findViewById<View>(R.id.episodeTimeDetailsTextView) as TextView

            playImage = itemView.findViewById(R.id.playImageView) as ImageView
            dragButton = itemView.findViewById(R.id.dragButton) as ImageButton

            separatorLayout = itemView.findViewById(R.id.separatorLayout) as LinearLayout
        }

        // Involves populating data into the item through holder
        fun bindView(position: Int) {
            // Get the data model based on position
            val episode = episodes[position]

            // Artwork is requested through the proxy at 150 by 150 for this episode's ID.
            loadImageFromProxyIntoImageView(episodeImgView,"episode",episode.episodeID.toString(),150f,150f,context!!)

            episodeTitleView.setText(episode.episodeName)

            val episodeDate = Helper.findDateDifference(episode.episodePostDate, context!!)
            val episodeDuration = Helper.secondsToHoursMinutesSeconds(episode.episodeDuration, context!!)
            // The text reads as the date difference, a middle dot (U+00B7), then the duration.
            episodeTimeDetailsView.setText(episodeDate + " " + "\u00B7" + " " + episodeDuration) // date and duration

            // The pause icon appears only on the current row while playWhenReady is true. Both
            // remaining branches show the play icon.
            if (AudioPlayerV2Engine.currentIndex == position && AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
                playImage.setImageResource(R.mipmap.pause_icon)
            } else if (AudioPlayerV2Engine.currentIndex == position && !AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
                playImage.setImageResource(R.mipmap.play_icon_v2)
            } else {
                playImage.setImageResource(R.mipmap.play_icon_v2)
            }

            // Opens the detail screen with the whole Episode as an extra under "episodeChosen".
            episodeTitleView!!.setOnClickListener {

                it.startAnimation(buttonClick)
                val EPISODE_PLAYLIST = "episodeChosen"
                val intent = Intent(context!!, EpisodeDetailActivity::class.java)
                intent.putExtra(EPISODE_PLAYLIST, episode)
                context!!.startActivity(intent)

            }

            episodeImgView!!.setOnClickListener {

                it.startAnimation(buttonClick)
                // position is the value captured when this row was last bound, compared against
                // the engine's current index.
                if (AudioPlayerV2Engine.currentIndex == position) {
                    AppFunctions.PlayerFunctions.playPauseOnPressed(context!!)
                    // playWhenReady is read after the toggle, so the icon shows the new state.
                    // Both branches then refresh the player screen with updateUI and createTimer.
                    if (!AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
                        playImage.setImageResource(R.mipmap.play_icon_v2)
                        if (AudioPlayerV2Engine.currentActivity is AudioPlayerV2) {
                            val playerActivity = AudioPlayerV2Engine.currentActivity as AudioPlayerV2
                            playerActivity.updateUI()
                            playerActivity.createTimer()
                        }
                    } else {
                        playImage.setImageResource(R.mipmap.pause_icon)
                        if (AudioPlayerV2Engine.currentActivity is AudioPlayerV2) {
                            val playerActivity = AudioPlayerV2Engine.currentActivity as AudioPlayerV2
                            playerActivity.updateUI()
                            playerActivity.createTimer()
                        }
                    }

                } else if (AudioPlayerV2Engine.currentIndex != position) {
                    // Switching episodes sets currentIndex before calling playFromUrl. It then
                    // fully reinitialises the player screen with initializeView rather than
                    // updateUI.
                    AudioPlayerV2Engine.currentIndex = position
                    AudioPlayerV2Engine.playFromUrl()
                    playImage.setImageResource(R.mipmap.pause_icon)
                    if (AudioPlayerV2Engine.currentActivity is AudioPlayerV2) {
                        val playerActivity = AudioPlayerV2Engine.currentActivity as AudioPlayerV2
                        playerActivity.initializeView()
                        playerActivity.createTimer()
                    }

                }

            }

            // A plain row tap only animates and starts nothing.
            itemView!!.setOnClickListener {

                it.startAnimation(buttonClick)

            }

            // The separator is hidden on the last row, so no line trails the final episode.
            // INVISIBLE keeps its space.
            if (position == itemCount - 1) {
                separatorLayout.visibility = View.INVISIBLE
            } else {
                separatorLayout.visibility = View.VISIBLE
            }


            // Returning true consumes the long press, so the row's click listener does not also
            // fire for it.
            itemView.setOnLongClickListener {
                it.startAnimation(buttonLongClick)
                true
            }

            // The current episode's row loses its drag handle entirely (GONE takes no space),
            // while every other row shows one.
            if (position == AudioPlayerV2Engine.currentIndex) {
                dragButton.visibility = View.GONE
            } else {
                dragButton.visibility = View.VISIBLE
            }
        }

    }
}

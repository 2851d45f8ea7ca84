/*
 * Shows one large card in a RecyclerView, built from the first episode of the supplied list, in a
 * daily-episode mode or a personal-episodes mode chosen by the constructor flags.
 * onCreateViewHolder stores the parent's context in a field. onBindViewHolder and playEpisodes
 * force-unwrap that field, so binding relies on creation having run first. Tapping the card opens
 * a detail screen, and the play button hands the whole list to AudioPlayerV2Engine and reveals
 * playerLayout.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.CuratedEpisodesDetailActivity
import com.cyronix.app.Acitivities.EpisodeDetailActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.Constants.IMAGE_SIZE_HUGE_RECTANGLE_HEIGHT
import com.torvirel.base.Constants.IMAGE_SIZE_HUGE_RECTANGLE_WIDTH
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

/**
 * mEpisodes must be non-null and non-empty when the card is bound, because binding reads its first
 * element. playerLayout must be non-null before play is pressed.
 */
class HugeRectangleAdapter(private val mEpisodes: List<Episode>?, private val useForDailyEpisode: Boolean, private val useForPersonalEpisodes: Boolean, var currentActivity: Activity, var playerLayout: View?): RecyclerView.Adapter<HugeRectangleAdapter.ViewHolder>() {

    //Layouts
    var bigRectangleView: View? = null
    /**
     * Holds the context from the latest onCreateViewHolder call; every later use force-unwraps it.
     */
    var context: Context? = null

    //Animations
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    /**
     * Both animations are single instances shared by every tap and long press, fading from full
     * opacity to 70% or 50%.
     */
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)

        //Inflate the big rectangle view
        bigRectangleView = inflater.inflate(R.layout.item_huge_rectangle, parent, false)
        //Clip big rectangle view to corner radius shape
        bigRectangleView!!.clipToOutline = true

        return ViewHolder(
            bigRectangleView!!
        )
    }

    /**
     * position is not consulted, so a list of three episodes shows only the first on the card
     * while the play button queues all three.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        //Retrieve single episode
        val episode = mEpisodes!!.first()

        //Get views from the view holder
        val titleTextView = viewHolder.titleTextView
        val playBtn = viewHolder.playBtn
        val backgroundImageView = viewHolder.backgroundImageView
        val descriptionTextView = viewHolder.descriptionTextView

        //Load image using proxy server
        backgroundImageView.loadImageFromProxyIntoImageView(
            "episode",
            episode.episodeID.toString(),
            convertDpToPixel(IMAGE_SIZE_HUGE_RECTANGLE_WIDTH, context!!),
            convertDpToPixel(IMAGE_SIZE_HUGE_RECTANGLE_HEIGHT, context!!),
            context!!
        )

        // The flags are checked in order, so the daily mode wins if both are true. If neither is
        // true, the layout's own text stays and a tap only animates.
        if(useForDailyEpisode){
            titleTextView.text = episode.episodeName
            descriptionTextView.text = episode.episodeDescription
        } else if(useForPersonalEpisodes) {
            viewHolder.bottomView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.blueAlternative))
            titleTextView.text = context!!.getString(R.string.personalized_episodes)
            // setPadding takes pixels, so this 60 top padding is not scaled by screen density.
            titleTextView.setPadding(0, 60, 0, 0)
        }

        viewHolder.itemView.setOnClickListener {
            it.startAnimation(buttonClick)
            if(useForDailyEpisode){
                //Start episodes activity based on what's been selected
                val intent = Intent(context, EpisodeDetailActivity::class.java)
                intent.putExtra("episodeChosen", episode)
                context!!.startActivity(intent)
            } else if(useForPersonalEpisodes){
                // Unlike the daily mode, the curated screen is opened with no episode extra.
                val intent = Intent(context, CuratedEpisodesDetailActivity::class.java)
                context!!.startActivity(intent)
            }
        }

        viewHolder.itemView.setOnLongClickListener {
            it.startAnimation(buttonLongClick)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }

        playBtn.setOnClickListener {
            it.startAnimation(buttonClick)
            // The list is copied because playEpisodes takes an ArrayList, and playback always
            // starts at index 0.
            val episodeList: ArrayList<Episode> = ArrayList()
            episodeList.addAll(mEpisodes!!)
            playEpisodes(0, episodeList)
        }
    }

    override fun getItemCount(): Int {
        return 1
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var titleTextView: TextView = itemView.findViewById(R.id.textView_itemHugeRectangle)
        var playBtn: ImageButton = itemView.findViewById(R.id.playBtn_itemHugeRectangle)
        var backgroundImageView: ImageView = itemView.findViewById(R.id.backgroundImageView)
        var descriptionTextView: TextView = itemView.findViewById(R.id.descriptionTextView)
        var bottomView = itemView.findViewById<View>(R.id.bottomLayout)

    }

    private fun playEpisodes(position: Int, episodes: ArrayList<Episode>) {
        // This runs on the UI thread because the last step changes view visibility. The old queue
        // is cleared and the player reset before the new index and list are set.
        currentActivity.runOnUiThread {
            APICallsV2.Post.sendUserAnalytics { success: Boolean, localizedMessage: String?, message: String?, logs: ArrayList<Pair<Any, Any>>? ->
                if (logs != null) {
                    // The request's success flag and messages are ignored; when logs is non-null,
                    // each returned pair is saved through RealmManager.
                    logs.forEach { log: Pair<Any, Any> ->
                        RealmManager.Public.setObject(log)
                    }
                }
            }

            //1. Clears episodes from the player.
            AudioPlayerV2Engine.episodesToPlay.clear()
            //2. Reset the audio player.
            AudioPlayerV2Engine.resetPlayer()
            //3. Set currentIndex to position
            AudioPlayerV2Engine.currentIndex = position
            //4. Load in the episodes
            AudioPlayerV2Engine.loadEpisodesToPlayer(episodes, context!!, false)
            //5. Set the player to visible
            playerLayout!!.visibility = View.VISIBLE
        }
    }

}

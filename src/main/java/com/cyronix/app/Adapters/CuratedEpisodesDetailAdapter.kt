/*
 * Shows a list of curated episodes in a RecyclerView and loads further pages from the curation API
 * when the last row is bound. The constructor takes the episode list, the player view to reveal
 * and the hosting activity, which is cast to CuratedEpisodesDetailActivity to show and hide its
 * progress view. Binding fills each row and attaches touch listeners that open the episode detail
 * or the advanced menu. The play button sends user analytics, loads the whole current list into
 * AudioPlayerV2Engine starting at the tapped row, and makes the player layout visible.
 */
package com.cyronix.app.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.Acitivities.CuratedEpisodesDetailActivity
import com.cyronix.app.Acitivities.EpisodeDetailActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.Constants.IMAGE_SIZE_ITEM_EPISODE
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

/**
 * The list reference is replaced, not mutated, when a page arrives, so any outside reference to
 * the original list stops receiving new episodes.
 */
class CuratedEpisodesDetailAdapter(
    private var mEpisode: ArrayList<Episode>,
    playerView: View,
    private var currentActivity: Activity
) : RecyclerView.Adapter<CuratedEpisodesDetailAdapter.ViewHolder>() {
    //CUSTOM

    var episodeView: View? = null
    /**
     * The alpha animations dim a touched view: to 70% for the play button and to 50% for rows,
     * descriptions and the options button.
     */
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)
    private val KEY_PLAYLIST = "providerChosen"
    private val KEY_EPISODE = "episodeChosen"
    private val KEY_SHOULD_POST_ANALYTICS = "analyticsKey"

    //GLOBAL
    var context: Context? = null
    /**
     * The first page counts as already loaded, so the first paging request asks for page 2.
     */
    private var currentPage = 1
    /**
     * This is set before a page request starts and cleared on the UI thread in its callback, so
     * rebinding the last row while a request runs starts no duplicate request.
     */
    private var isLoadingPage = false
    private var playerLayout: View

    init {
        playerLayout = playerView
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTextView: TextView
        var durationTextView: TextView
        var episodeImageView: ImageView
        var postDateTextView: TextView
        var optionsImageBtn: ImageButton
        var playImgBtn: ImageButton
        var episodeDescriptionTextView: TextView
        var downloadLayer: RelativeLayout

        init {
            nameTextView = itemView.findViewById<View>(R.id.nameTextView) as TextView
            durationTextView = itemView.findViewById<View>(R.id.episodeDurationTextView) as TextView
            episodeImageView = itemView.findViewById<View>(R.id.mImageView) as ImageView
            postDateTextView = itemView.findViewById<View>(R.id.episodePostDateTextView) as TextView
            optionsImageBtn = itemView.findViewById<View>(R.id.optionsImageBtn) as ImageButton
            playImgBtn = itemView.findViewById<View>(R.id.playImgBtn) as ImageButton
            episodeDescriptionTextView =
                itemView.findViewById<View>(R.id.episodeDescriptionTextView) as TextView
            downloadLayer = itemView.findViewById<View>(R.id.downloadLayer) as RelativeLayout
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Binding reads this context with !!, which works because RecyclerView always creates a
        // holder before it binds one.
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        // Only the most recently inflated row is kept here.
        episodeView = inflater.inflate(R.layout.item_episode, parent, false)
        Log.i("ProvierEpisodeContainer", "Inflated")
        return ViewHolder(episodeView!!)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val episode = mEpisode[position]
        val textView = holder.nameTextView
        val durationTV = holder.durationTextView
        val imageV = holder.episodeImageView
        val postDateTV = holder.postDateTextView
        val moreBtn = holder.optionsImageBtn
        val playBtn = holder.playImgBtn
        val descriptionTV = holder.episodeDescriptionTextView
        // This runs every time the last position is bound, including rebinds, and requests the
        // page after currentPage unless a page request is still running.
        if (position == mEpisode.lastIndex && !isLoadingPage) {
            // Reaching the last item loads the next page of curated episodes
            val personalEpisodes = APIDataHandler.Read.readPersonalEpisodesFromMemory()
            // Paging only happens when personal episodes are held in memory; with none, reaching
            // the end does nothing.
            if (!personalEpisodes.isNullOrEmpty()) {
                currentActivity.runOnUiThread {
                    (currentActivity as CuratedEpisodesDetailActivity).showProgressView()
                }
                // The flag and page counter change before the request is sent, so a second bind of
                // the last row cannot ask for the same page again.
                isLoadingPage = true
                currentPage++
                val curationRequestID = APIMemoryV2.curationRequestID!!
                APICallsV2.Post.curateTimeless(
                    curationRequestID,
                    -1,
                    page = currentPage,
                    callback = { _: Boolean, _: String?, _: String?, receivedEpisodes: ArrayList<Episode>? ->
                        currentActivity.runOnUiThread {
                            isLoadingPage = false
                            if (receivedEpisodes != null) {
                                // The old size is taken before the lists are joined. For example,
                                // with 20 rows and 10 received episodes, positions 20 to 29 are
                                // inserted.
                                val insertStart = mEpisode.size
                                mEpisode = (mEpisode + receivedEpisodes) as ArrayList<Episode>
                                notifyItemRangeInserted(insertStart, receivedEpisodes.size)
                            }
                            (currentActivity as CuratedEpisodesDetailActivity).hideProgressView()
                        }
                    }
                )
            }
        }

        textView.text = episode.episodeName
        // Removes the literal "&nbsp;" entity text, which would otherwise show in the description.
        descriptionTV.text = episode.episodeDescription.replace("&nbsp;", "")

        //POST DATE
        val originalPostDate = episode.episodePostDate
        // The raw post date is turned into a text relative to now by the helper, using the context
        // for its strings.
        val convertedPostDate = Helper.findDateDifference(originalPostDate, context!!)
        postDateTV.text = convertedPostDate

        val durationInSeconds = episode.episodeDuration

        durationTV.text = Helper.secondsToHoursMinutesSeconds(durationInSeconds, context!!)
        moreBtn.visibility = View.VISIBLE

        //LOAD IMAGES FROM URL
        val episodeImageUrl = episode.episodeImageUrl
        // The URL is only tested for emptiness. The image itself is fetched through the proxy by
        // episode ID, and rows with no URL hide the image entirely.
        if (episodeImageUrl != "") {
            // The same dp constant is used for width and height, so the requested image is square
            // in pixels.
            val widthIntoDp = IMAGE_SIZE_ITEM_EPISODE
            val widthInPixel = convertDpToPixel(widthIntoDp, context!!)
            val heightIntoDp = IMAGE_SIZE_ITEM_EPISODE
            val heightInPixel = convertDpToPixel(heightIntoDp, context!!)
            loadImageFromProxyIntoImageView(
                imageV,
                "episode",
                episode.episodeID.toString(),
                widthInPixel,
                heightInPixel,
                context!!
            )
            imageV.visibility = View.VISIBLE
        } else {
            imageV.visibility = View.GONE
        }

        // Set up listeners for the episode item
        holder.itemView.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // Returning true below consumes every event, so ACTION_UP reaches this listener
                // and opens the detail screen with the bound episode in the intent.
                view.startAnimation(buttonLongClick)
            } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                val intent = Intent(currentActivity.applicationContext, EpisodeDetailActivity::class.java)
                intent.putExtra(KEY_EPISODE, episode)
                currentActivity.startActivity(intent)
            }
            true
        }
        // The description gets its own listener because it would otherwise take the touch before
        // the row does.
        descriptionTV.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.startAnimation(buttonLongClick)
            } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                val intent = Intent(currentActivity.applicationContext, EpisodeDetailActivity::class.java)
                intent.putExtra(KEY_EPISODE, episode)
                currentActivity.startActivity(intent)
            }
            true
        }
        //Set up listener for play button
        playBtn.setOnClickListener(View.OnClickListener {
            it.startAnimation(buttonClick)
            // The position is captured when the row is bound, so it refers to the index at that
            // time.
            Log.i("[Cyronix]", position.toString())
            val customList: ArrayList<Episode> = ArrayList()
            customList.add(mEpisode[position])
            currentActivity.runOnUiThread(java.lang.Runnable {
                playEpisodes(
                    position,
                    customList
                )
            })
        })
        // The options button opens AdvancedMenuActivity with the episode under the same extra key
        // as the detail screen.
        moreBtn.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.startAnimation(buttonLongClick)
            } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                val intent = Intent(context, AdvancedMenuActivity::class.java)
                intent.putExtra(KEY_EPISODE, episode)
                context!!.startActivity(intent)
            }
            true
        }
    }

    private fun playEpisodes(position: Int, episodes: ArrayList<Episode>) {
        // The analytics request and player setup both run inside a runnable posted to the UI
        // thread.
        currentActivity.runOnUiThread(object : Runnable {
            override fun run() {
                //POST USER ANAYLTICS IN BACKGROUND
                APICallsV2.Post.sendUserAnalytics(callback = { _, _, _, receivedAnalyticItems ->
                    receivedAnalyticItems?.let {
                        // Each analytics item returned by the server is written to the public
                        // Realm store.
                        for (item in it) {
                            RealmManager.Public.setObject(item)
                        }
                    }
                })
                //LOAD ALL EPISODES OF THE LIST INTO THE PLAYER
                val episodes: ArrayList<Episode> = ArrayList()
                // The queue is a fresh copy of every episode currently in the adapter, including
                // appended pages, rather than the single-episode list that is passed in.
                for (episode in mEpisode) {
                    episodes.add(episode)
                }
                // The order matters: reset clears the old queue, load fills it, the index selects
                // the tapped episode, and only then does playback start.
                AudioPlayerV2Engine.resetPlayer()
                AudioPlayerV2Engine.loadEpisodesToPlayer(episodes, context!!, false)
                AudioPlayerV2Engine.currentIndex = position
                AudioPlayerV2Engine.playFromUrl()
                // The player view passed to the constructor is shown once playback has been
                // requested.
                playerLayout.visibility = View.VISIBLE
            }
        })
    }

    override fun getItemCount(): Int {
        // The count grows as pages are appended, and the inserted-range notification keeps
        // RecyclerView in step with it.
        return mEpisode.size
    }
}

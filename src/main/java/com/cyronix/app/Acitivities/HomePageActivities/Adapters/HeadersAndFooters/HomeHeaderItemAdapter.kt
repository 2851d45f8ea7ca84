/*
 * A RecyclerView adapter that shows header cards for a list of episodes. Each card shows the
 * episode name, artwork loaded by episode ID, and a background tinted with the artwork's dominant
 * colour. Tapping the card opens the episode detail screen. Tapping play sends user analytics,
 * loads the whole list into AudioPlayerV2Engine starting at the tapped card, and reveals the
 * player layout. onCreateViewHolder sets the shared context field, which binding and both click
 * handlers later dereference with !!.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Adapters.HeadersAndFooters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.EpisodeDetailActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.AppFunctions
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.Constants.IMAGE_SIZE_HEADER_LARGE
import com.torvirel.base.Constants.IMAGE_SIZE_HEADER_SMALL
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import mehdi.sakout.fancybuttons.FancyButton

/**
 * mEpisodes is nullable but is dereferenced without checks, so a null list fails as soon as
 * getItemCount runs. playerLayout is only made visible after playback is started.
 */
class HomeHeaderItemAdapter(private val mEpisodes: List<Episode>?,private val currentActivity: Activity,private val playerLayout: View) : RecyclerView.Adapter<HomeHeaderItemAdapter.ViewHolder>() {

    /**
     * Null until the first onCreateViewHolder call copies the parent's context here.
     */
    var context: Context? = null
    /**
     * Holds only the most recently inflated card view.
     */
    var theView: View? = null
    private val buttonClick = AlphaAnimation(1f, 0.7f)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemTextView: TextView = itemView.findViewById(R.id.itemTextView)
        var itemImgView: ImageView = itemView.findViewById(R.id.itemImgView)
        var backgroundImgView: ImageView = itemView.findViewById(R.id.backgroundImgView)
        var playBtn: FancyButton = itemView.findViewById(R.id.playBtn)
        var playImgView: ImageView = itemView.findViewById(R.id.playImgView)

        init {
            // A marquee, if the layout sets one, scrolls only while its view is selected.
            itemTextView.isSelected = true
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.context = parent.context
        val inflater = LayoutInflater.from(parent.context)

        var contactView = inflater.inflate(R.layout.item_header_home_image, parent, false)
        theView = contactView
        // Clips the card's children to the view's outline, such as a rounded background shape.
        contactView.clipToOutline = true

        return ViewHolder(
            theView!!
        )

    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        var itemTextView: TextView = viewHolder.itemTextView
        var itemImgView: ImageView = viewHolder.itemImgView
        val backgroundImgView = viewHolder.backgroundImgView
        val playBtn = viewHolder.playBtn
        val playImgView = viewHolder.playImgView

        fun updateBackgroundColor() {

        }

        val manager = DisplayMetrics().widthPixels

        // The adapter position indexes mEpisodes directly, and the play handler passes the same
        // position to the engine as its start index.
        val episode: Episode = mEpisodes!![position]

        itemTextView.text = episode.episodeName


        val deviceWidth = convertDpToPixel(IMAGE_SIZE_HEADER_SMALL, context!!)

        loadImageFromProxyIntoImageView(itemImgView, "episode", episode.episodeID.toString(), IMAGE_SIZE_HEADER_LARGE, IMAGE_SIZE_HEADER_LARGE, context!!)

        // The bitmap is fetched on the io scheduler and delivered on the main thread, so palette
        // generation and the colour change both run on the main thread. Errors are only printed.
        currentActivity.runOnUiThread {
            // Tint the background with the dominant colour of the episode artwork
            AppFunctions.EpisodeFunctions.getBitmapSingle(episode.episodeImageUrl).subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe({ bitmap: Bitmap? ->
                Log.i("CyronixNotification", "Bitmap loaded")
                // The Single delivers no null bitmap. Artwork whose palette has no dominant swatch
                // (all white or all black, say) leaves the background as it is.
                val generated = Palette.from(bitmap!!).generate()
                val swatches = generated.dominantSwatch
                // Returns from the subscribe lambda only, not from onBindViewHolder.
                val rgb = swatches?.rgb ?: return@subscribe
                backgroundImgView.setBackgroundColor(rgb)
            }) { obj: Throwable -> obj.printStackTrace() }
        }

        val item = viewHolder.itemView

        item.setOnClickListener {


            val irr = Intent(context,EpisodeDetailActivity::class.java)
            // The episode object travels to the detail screen under the key episodeChosen.
            irr.putExtra("episodeChosen",episode)
            context!!.startActivity(irr)

        }

        playBtn.setOnClickListener {


            val newEpisode = arrayListOf(episode)

            currentActivity.runOnUiThread {
                // The analytics request completes whenever its callback fires. Playback below does
                // not wait for it, and each returned entry is handed to
                // RealmManager.Public.setObject.
                APICallsV2.Post.sendUserAnalytics { success: Boolean, serverStatus: String?, message: String?, analyticsList: ArrayList<Pair<Any, Any>>? ->
                    if (analyticsList != null) {
                        for (userAnalytic in analyticsList) {
                            RealmManager.Public.setObject(userAnalytic)
                        }
                    }

                }

                // Copies every episode, not just the tapped one, into a new ArrayList. With five
                // cards and the third tapped, all five are loaded and currentIndex becomes 2.
                val episodesConverted = mEpisodes.map { it }.toCollection(ArrayList())

                // The engine is reset, given the full list, pointed at the tapped index, and then
                // started, in that order.
                AudioPlayerV2Engine.resetPlayer()
                AudioPlayerV2Engine.loadEpisodesToPlayer(episodesConverted, context!!, false)
                AudioPlayerV2Engine.currentIndex = position
                AudioPlayerV2Engine.playFromUrl()
                playerLayout.visibility = View.VISIBLE
            }
        }
    }

    // Returns the total count of items in the list
    override fun getItemCount(): Int {
        // Throws if the adapter was built with a null list.
        return mEpisodes!!.size
    }

    fun setMargins(v: View, l: Int, t: Int, r: Int, b: Int) {
        // Views whose layout params carry no margins are left unchanged. Otherwise the new margins
        // take effect on the next layout pass, which is requested right after setting them.
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p: ViewGroup.MarginLayoutParams = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(l, t, r, b)
            v.requestLayout()
        }
    }

}

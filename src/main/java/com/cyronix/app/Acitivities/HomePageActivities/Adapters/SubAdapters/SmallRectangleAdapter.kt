/*
 * Fills a horizontal list of small rectangular cards from one of three sources: static playlists,
 * custom playlists or live episodes. The source is chosen by the three flags, checked in that
 * fixed order. getItemCount shows at most six cards. When either playlist list is longer than six,
 * it adds one extra slot, and getItemViewType turns that slot into a "see all" footer.
 * onCreateViewHolder saves the parent's context in a shared field that every bind and touch
 * handler later dereferences. Card taps pass the chosen playlist through InterAppDataContainer
 * before opening ProvidersActivity, while live-episode play taps restart the audio engine on the
 * UI thread and show playerLayout.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters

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
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.PlaylistActivity.PlaylistV2Activity
import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_FOOTER_VIEW
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.makeramen.roundedimageview.RoundedImageView
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.Constants.IMAGE_SIZE_SMALL_RECTANGLE_HEIGHT
import com.torvirel.base.Constants.IMAGE_SIZE_SMALL_RECTANGLE_WIDTH
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist

import kotlin.math.min

/**
 * getItemCount takes the first flag whose list is non-empty, while bindView takes the first flag
 * that is true. playerLayout is dereferenced with !! when a live-episode play button is released.
 */
class SmallRectangleAdapter(
    private val mPlaylists: List<Playlist>?,
    private val mCustomPlaylists: List<Playlist>?,
    private val mLivePodcasts: List<Episode>?,
    private val useForPlaylist: Boolean,
    private val useForCustomPlaylist: Boolean,
    private val useForLiveEpisodes: Boolean,
    var currentActivity: Activity,
    var playerLayout: View?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Key under which a tapped static playlist is stored in InterAppDataContainer; the footer
     * stores the full static list under this same key.
     */
    private val KEY_PLAYLIST = "playlistChosen"
    /**
     * Fade applied to the footer's button on click, shared by every footer holder.
     */
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    /**
     * Stronger fade started on ACTION_DOWN by every card, play button and footer touch listener;
     * one instance is shared across all rows.
     */
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)
    /**
     * Stays null until the first holder is created; bindView and all the touch handlers use it
     * with !!.
     */
    var context: Context? = null
    /**
     * Holds only the most recently inflated view and is overwritten on every call to
     * onCreateViewHolder.
     */
    var playlistView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        this.context = parent.context

        val inflater = LayoutInflater.from(this.context)

        // The footer uses its own layout and never gets the clipping below, because it returns
        // early.
        if (viewType == KEY_FOOTER_VIEW) {
            this.playlistView = LayoutInflater.from(this.context)
                .inflate(R.layout.item_footer_see_all, parent, false)

            return FooterViewHolder(this.playlistView!!)
        }

        this.playlistView = inflater.inflate(R.layout.item_small_rectangle, parent, false)

        // Clips the card's children to the view's outline, so the background image follows the
        // card's shape.
        this.playlistView!!.clipToOutline = true

        Log.i("PlaylistContainer", "Inflated")

        return ViewHolder(this.playlistView!!)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Any exception thrown while binding, such as an out-of-range index or a null context, is
        // printed and swallowed. The row then keeps whatever it showed before.
        try {
            when (viewHolder) {
                is ViewHolder -> {
                    viewHolder.bindView(position)
                }
                is FooterViewHolder -> {

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * For example, 9 playlists give itemCount = 7, so position 6 becomes the footer. Exactly 6
     * playlists give itemCount = 6, so there is no footer. Live episodes are capped at 6 and never
     * reach 7, so they never get a footer.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == itemCount - 1 && itemCount > 6)
            return KEY_FOOTER_VIEW
        return super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        // For 3 playlists the count is 3. For 10 playlists it is min(10, 6) + 1 = 7, meaning six
        // cards plus the footer slot.
        if (useForPlaylist && !mPlaylists.isNullOrEmpty())
            return if (mPlaylists.size <= 6)
                mPlaylists.size
            else
                min(
                    mPlaylists.size,
                    6
                ) + 1
        else if (useForCustomPlaylist && !mCustomPlaylists.isNullOrEmpty())
            return if (mCustomPlaylists.size <= 6)
                mCustomPlaylists.size
            else
                min(
                    mCustomPlaylists.size,
                    6
                ) + 1
        else if (useForLiveEpisodes && !mLivePodcasts.isNullOrEmpty())
            // Live episodes are capped at six, with no extra footer slot.
            return min(
                mLivePodcasts.size,
                6
            )

        // Returned when no flag matches a non-empty list, so the row stays empty.
        return 0
    }

    /**
     * Views are looked up once per holder and reused when RecyclerView recycles the holder for
     * another position.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var titleTextView: TextView = itemView.findViewById(R.id.textView)
        var playBtn: ImageButton = itemView.findViewById(R.id.playBtn)
        var backgroundImageView: RoundedImageView = itemView.findViewById(R.id.backgroundImageView)

        /**
         * position indexes the chosen list directly. The footer position never reaches this
         * method, because it is bound as a FooterViewHolder.
         */
        fun bindView(position: Int) {
            val textView = titleTextView
            val currentPlayBtn = playBtn
            val currentBackgroundImageView = backgroundImageView
            if (useForPlaylist) {
                val playlist = mPlaylists!![position]

                textView.text = playlist.playlistTitle

                //load image from proxy
                loadImageFromProxyIntoImageView(
                    view = currentBackgroundImageView,
                    requestType = "playlist",
                    itemID = playlist.playlistID.toString(),
                    imageWidth = IMAGE_SIZE_SMALL_RECTANGLE_WIDTH.convertDpToPixel(
                        context!!
                    ),
                    imageHeight = IMAGE_SIZE_SMALL_RECTANGLE_HEIGHT.convertDpToPixel(
                        context!!
                    ),
                    context = this@SmallRectangleAdapter.context!!
                )

                // The listener returns true, so it consumes every event. ACTION_DOWN fades the
                // card, and ACTION_UP opens ProvidersActivity with the playlist captured in this
                // bind. A rebind replaces the listener, so the captured playlist stays current.
                itemView.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN)
                        v.startAnimation(buttonLongClick)
                    else if (event.action == MotionEvent.ACTION_UP) {
                        InterAppDataContainer.getInstance()!!.putExtra(KEY_PLAYLIST, playlist)
                        val intent = Intent(context, ProvidersActivity::class.java)
                        context!!.startActivity(intent)
                    }
                    true
                }

                //Hide play button
                currentPlayBtn.visibility = View.GONE

            } else if (useForCustomPlaylist) {
                // Custom playlists are passed under "customPlaylistChosen" rather than
                // KEY_PLAYLIST.
                val playlist = mCustomPlaylists!![position]

                textView.text = playlist.playlistTitle

                //load image from proxy
                loadImageFromProxyIntoImageView(
                    view = currentBackgroundImageView,
                    requestType = "custom-playlist",
                    itemID = playlist.playlistID.toString(),
                    imageWidth = IMAGE_SIZE_SMALL_RECTANGLE_WIDTH.convertDpToPixel(
                        context!!
                    ),
                    imageHeight = IMAGE_SIZE_SMALL_RECTANGLE_HEIGHT.convertDpToPixel(
                        context!!
                    ),
                    context = this@SmallRectangleAdapter.context!!
                )

                //Hide play button
                currentPlayBtn.visibility = View.GONE

                itemView.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN)
                        v.startAnimation(buttonLongClick)
                    else if (event.action == MotionEvent.ACTION_UP) {
                        InterAppDataContainer.getInstance()!!
                            .putExtra("customPlaylistChosen", playlist)
                        val intent = Intent(context, ProvidersActivity::class.java)
                        context!!.startActivity(intent)
                    }
                    true
                }

            } else if (useForLiveEpisodes) {
                // In this mode, only the play button gets a touch listener; the card itself is
                // left without one.
                val currentEpisode = mLivePodcasts!![position]

                textView.text = currentEpisode.episodeName

                //load image from proxy
                loadImageFromProxyIntoImageView(
                    view = currentBackgroundImageView,
                    requestType = "episode",
                    itemID = currentEpisode.episodeID.toString(),
                    imageWidth = IMAGE_SIZE_SMALL_RECTANGLE_WIDTH.convertDpToPixel(
                        context!!
                    ),
                    imageHeight = IMAGE_SIZE_SMALL_RECTANGLE_HEIGHT.convertDpToPixel(
                        context!!
                    ),
                    context = this@SmallRectangleAdapter.context!!
                )

                //Set button listener
                currentPlayBtn.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN)
                        v.startAnimation(buttonLongClick)
                    else if (event.action == MotionEvent.ACTION_UP) {
                        // run your runnable on ui thread
                        val runnable = Runnable {

                            // The steps run in this order: empty the engine's episode queue, reset
                            // the player, then start the stream using the key and secret held in
                            // APIMemoryV2. After that the player layout is made visible.
                            run {
                                //reset episodes to play list
                                AudioPlayerV2Engine.episodesToPlay.clear()

                                //reset player
                                AudioPlayerV2Engine.resetPlayer()
                                AudioPlayerV2Engine.playLiveStream(currentEpisode, context!!, APIMemoryV2.givenKey, APIMemoryV2.givenSecret)

                                playerLayout!!.visibility = View.VISIBLE
                            }
                        }

                        //Run runnable in main thread
                        currentActivity.runOnUiThread(runnable)
                    }

                    // Consuming the event keeps the ACTION_UP that starts playback going to this
                    // button.
                    true
                }
            }

        }
    }

    /**
     * The footer has no per-position data, so its listeners are attached once in init rather than
     * on each bind.
     */
    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Both the inner button and a touch anywhere on the footer item lead to itemOnClick.
            itemView.findViewById<ImageButton>(R.id.itemBtn).setOnClickListener { v ->
                v.startAnimation(buttonClick)
                itemOnClick()
            }

            // Like the cards, this listener consumes all touches. It fades on ACTION_DOWN and acts
            // on ACTION_UP.
            itemView.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN)
                    v.startAnimation(buttonLongClick)
                else if (event.action == MotionEvent.ACTION_UP)
                    itemOnClick()

                true
            }
        }

        private fun itemOnClick() {

            // Only the static playlist mode acts here; in the other modes the footer tap has no
            // effect.
            if (useForPlaylist) {
                // Stores the whole list read from APIDataHandler memory under KEY_PLAYLIST, then
                // opens PlaylistV2Activity.
                InterAppDataContainer.getInstance()!!
                    .putExtra(KEY_PLAYLIST, APIDataHandler.Read.readStaticPlaylistsFromMemory())
                val intent = Intent(context!!, PlaylistV2Activity::class.java)
                context!!.startActivity(intent)
            }
        }

    }

}

/*
 * Binds a list of Playlist rows into item_playlist cards, filling the title, the description, a
 * duration label and an image fetched through the proxy loader. onCreateViewHolder stores the
 * parent's context, and onBindViewHolder then uses it with !! for pixel conversion, image loading,
 * duration formatting and starting ProvidersActivity, so binding depends on a view holder having
 * been created first. When a touch on a card is released, the chosen Playlist is placed in the
 * InterAppDataContainer singleton under KEY_PLAYLIST and ProvidersActivity is started with an
 * intent that carries no extras.
 */
package com.cyronix.app.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.makeramen.roundedimageview.RoundedImageView
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.Constants.IMAGE_SIZE_PLAYLIST_HEIGHT
import com.torvirel.base.Constants.IMAGE_SIZE_PLAYLIST_WIDTH
import com.torvirel.cache.CacheV2.Tables.Playlist

/**
 * The list is used as given; this class never modifies it, and getItemCount reports its size.
 */
class PlaylistsAdapter(private val mPlaylists: List<Playlist>) : RecyclerView.Adapter<PlaylistsAdapter.ViewHolder>() {

    /**
     * These fade a view from full opacity to 0.7 or 0.5 alpha; buttonLongClick is the one played
     * when a card is pressed.
     */
    private val buttonClick = AlphaAnimation(1.0f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1.0f, 0.5f)
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTextView: TextView = itemView.findViewById<TextView>(R.id.playlist_name)
        var descriptionTextView: TextView = itemView.findViewById<TextView>(R.id.playlist_description)
        var durationTextView: TextView = itemView.findViewById<TextView>(R.id.playlist_duration)
        var playlistImageView: RoundedImageView = itemView.findViewById<RoundedImageView>(R.id.playlist_image)
    }

    /**
     * Null until the first onCreateViewHolder call, and replaced on each later call with that
     * parent's context.
     */
    var context: Context? = null
    /**
     * Holds only the most recently inflated card, while each ViewHolder keeps its own itemView.
     */
    var playlistView: View? = null
    private val KEY_PLAYLIST = "playlistChosen"


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        playlistView = LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false)
        Log.i("PlaylistContainer", "Inflated")
        return ViewHolder(playlistView!!)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val playlist = mPlaylists[position]
        val nameTextView: TextView = viewHolder.nameTextView
        val descriptionTextView: TextView = viewHolder.descriptionTextView
        val durationTextView: TextView = viewHolder.durationTextView
        val playlistImageView: RoundedImageView = viewHolder.playlistImageView

        nameTextView.text = playlist.playlistTitle
        descriptionTextView.text = playlist.playlistDescription

        durationTextView.text=""+ playlist.playlistDuration

        // An empty URL means there is no image; the loader is given the playlist ID rather than
        // the URL, so the URL only decides whether a load happens.
        if (playlist.playlistImageURL != "") {
            val sizePLaylistW = IMAGE_SIZE_PLAYLIST_WIDTH
            val sizePLaylistH = IMAGE_SIZE_PLAYLIST_HEIGHT
            // The size constants are in dp and are converted to pixels for the current screen
            // density before the image is requested.
            val height = convertDpToPixel(sizePLaylistH, context!!)
            val width = convertDpToPixel(sizePLaylistW, context!!)

            loadImageFromProxyIntoImageView(playlistImageView, "playlist", playlist.playlistID.toString(), width, height, context!!)
        }
        else {
            // Filling the view with a solid colour also clears any image left in a recycled row.
            playlistImageView.setImageResource(R.color.blueAlternative)
        }


        // Fade on press, open the providers of this playlist on release
        viewHolder.itemView.setOnTouchListener(View.OnTouchListener() {
            v, event ->


                if (event.action == MotionEvent.ACTION_DOWN){
                    v.startAnimation(buttonLongClick)
                }
                else if (event.action == MotionEvent.ACTION_UP){
                    // The playlist is handed over through the shared container before the activity
                    // starts, so it is in place when ProvidersActivity opens.
                    InterAppDataContainer.getInstance()!!.putExtra(KEY_PLAYLIST, playlist)

                    var i =  Intent(context, ProvidersActivity::class.java)
                    context!!.startActivity(i)
                }
            // Returning true consumes every event, including ACTION_MOVE and ACTION_CANCEL, so the
            // view's own click handling never runs, and a cancelled gesture opens nothing.
            return@OnTouchListener true
        })

        // The label is reset to VISIBLE first because a recycled row may have been hidden by an
        // earlier bind. If curationRequestedDuration is -1 it is hidden; otherwise every row shows
        // that shared value through Helper, replacing the per-playlist text set above.
        durationTextView.visibility = View.VISIBLE
        if(APIMemoryV2.curationRequestedDuration == -1 ){
            durationTextView.visibility = View.GONE
        }else if(position == 0) {
            durationTextView.text =  Helper.secondsToHoursMinutesSeconds(APIMemoryV2.curationRequestedDuration,context!!)
        }else{
            durationTextView.text =  Helper.secondsToHoursMinutesSeconds(APIMemoryV2.curationRequestedDuration,context!!)
        }

        nameTextView.setTextColor(Color.WHITE)
        descriptionTextView.setTextColor(Color.WHITE)
    }

    override fun getItemCount(): Int {
        return mPlaylists.size
    }

}

package com.cyronix.app.Adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.CustomPlaylistsActivities.AddCustomPlaylistActivity
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.lmntrx.android.library.livin.missme.ProgressDialog
import com.makeramen.roundedimageview.RoundedImageView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.cache.CacheV2.Tables.Playlist

/**
 * Shows playlists as selectable cards. Exactly one playlist is chosen at a time. Reaching the last
 * card fetches and appends the next page.
 */
class MinimalPlaylistAdapter(private var mPlaylist: ArrayList<Playlist>, private var currentActivity: Activity) : RecyclerView.Adapter<MinimalPlaylistAdapter.ViewHolder>() {

    var context: Context? = null
    private var currentChosenCategory: Playlist? = null
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)

    private val KEY_INTEREST = "interestChosen"

    private var currentPage = 1
    private var isLoadingPage = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        context = parent.context

        val inflater = LayoutInflater.from(context)

        val profileView = inflater.inflate(R.layout.item_interest_rectangle, parent, false)

        return ViewHolder(
            profileView
        )
    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        //region loading more playlists
        //IF it's the last item... then
        //Trigger an API Call to load the next page of playlists.
        //>0 just in case the list is empty or has a single item
        if (position == mPlaylist.lastIndex && mPlaylist.lastIndex > 0 && !isLoadingPage) {

            // The dialog cannot be dismissed by the user. It is closed only in the API callback,
            // and it is dismissed there even when the page comes back null.
            val progressDialog = ProgressDialog(currentActivity)
            progressDialog.setMessage(context!!.getString(R.string.loading_more_playlists))
            progressDialog.setCancelable(false)
            progressDialog.show()

            // currentPage starts at 1, so the first request from here asks for page 2. Each bind
            // of the last item asks for the following page, unless a page request is still running
            // or an empty page has shown that there are no more.
            isLoadingPage = true
            currentPage++

            APICallsV2.Get.getAllPlaylists(currentPage) { playlists: java.util.ArrayList<Playlist>? ->
                currentActivity.runOnUiThread {
                    // An empty page ends the paging: the flag stays set, so no further page is asked for.
                    isLoadingPage = playlists?.isEmpty() == true

                    // Appends in place, so the screen's list (the same object) holds the new page
                    // when a card from it is picked; the new cards are announced as inserted after
                    // the old last one. A null result leaves the list unchanged, and the same page
                    // is asked for again at the next bind of the last card.
                    if(playlists != null) {
                        val insertStart = mPlaylist.size
                        mPlaylist.addAll(playlists)
                        notifyItemRangeInserted(insertStart, playlists.size)
                    } else currentPage--
                    progressDialog.dismiss()
                }
            }
        }
        //endregion

        //region Normal

        val playlist: Playlist = mPlaylist[position]
        val categoryTextView = viewHolder.playlistTitle
        val categoryImageView = viewHolder.playlistImage
        val layout = viewHolder.itemView.findViewById<RelativeLayout>(R.id.mainLayout)

        categoryTextView.text = playlist.playlistTitle
        // The image request is bounded to 150 by 85 dp, converted to pixels for this screen.
        val maxHeight = convertDpToPixel(85f, context!!)
        val maxWidth = convertDpToPixel(150f, context!!)


        categoryImageView.loadImageFromProxyIntoImageView("playlist", playlist.playlistID.toString(), maxWidth, maxHeight, context!!)

        //default selected playlist is the first item.
        if (currentChosenCategory == null) {
            // This runs only while nothing is chosen, so the first playlist becomes the default
            // selection once and keeps it until a click.
            currentChosenCategory = mPlaylist[0]
            setDrawable(layout, R.drawable.location_rounded_color_corner)
        }

        viewHolder.itemView.setOnClickListener {

            it.startAnimation(buttonClick)

            currentActivity.runOnUiThread {

                setDrawable(layout, R.drawable.location_rounded_color_corner)
                // Uses the position captured when this row was bound, not the holder's current
                // position.
                currentChosenCategory = mPlaylist[position]

                // Rebinding every row lets the check below remove the highlight from the
                // previously chosen card.
                notifyDataSetChanged()

                AddCustomPlaylistActivity.updateRecyclerView(currentChosenCategory!!)

            }

        }

        viewHolder.itemView.setOnLongClickListener {

            it.startAnimation(buttonLongClick)

            true
        }

        // Compares with Playlist equality, so an equal copy of the chosen playlist is also
        // highlighted.
        if (playlist == currentChosenCategory) {
            setDrawable(layout, R.drawable.location_rounded_color_corner)
        } else
            setDrawable(layout, R.drawable.location_rounded_corner)

        //endregion

    }

    /**
     * context is set in onCreateViewHolder. Calling this before any holder exists throws on the
     * !!.
     */
    fun setDrawable(layout: View, drawableInt: Int) {
        layout.background = ContextCompat.getDrawable(context!!, drawableInt)
    }

    override fun getItemCount(): Int {
        return mPlaylist.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Your holder should contain and initialize a member variable
        // for any view that will be set as you render a row
        var playlistImage: RoundedImageView = itemView.findViewById(R.id.backgroundImageView)
        var playlistTitle: TextView = itemView.findViewById(R.id.titleTextView)

    }


    /**
     * The list holds non-null Ints, so a null element never matches. The loop is then skipped and
     * the !! is never reached.
     */
    fun removeAll(list: MutableList<Int>, element: Int?) {
        while (list.contains(element)) list.remove(element!!)
    }


}

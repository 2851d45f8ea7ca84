/*
 * Shows a list of podcasts as selectable cards and keeps a running set of chosen ones.
 * onCreateViewHolder stores the parent context, which binding and the touch handler later
 * dereference. Each bind first merges the hosting activity's selectedPodcasts into the adapter's
 * own list, then draws the card's border from that list. Lifting a finger on a card toggles the
 * podcast in both lists and sends the whole current selection as a local broadcast.
 */
package com.cyronix.app.Acitivities.CustomPlaylistsActivities.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.ConfirmCustomPlaylistV2Activity
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.CustomPlaylistV2Activity
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.torvirel.base.Constants.IMAGE_SIZE_PODCAST_CATEGORY_SELECTED
import com.torvirel.base.Views.CategoryPodcast
import com.torvirel.cache.CacheV2.Tables.Podcast
import java.io.Serializable

class CustomPlaylistsV2Adapter(
    private var mPodcasts: ArrayList<Podcast>,
    private val activity: Activity,
) :
    RecyclerView.Adapter<CustomPlaylistsV2Adapter.ViewHolder>() {
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    /**
     * Played on ACTION_DOWN to fade a touched card from full to 80% opacity.
     */
    private val buttonLongClick = AlphaAnimation(1f, 0.8f)
    /**
     * Adapter-side selection. The merge in onBindViewHolder only adds to it, so an entry leaves
     * only through a toggle on its card.
     */
    private var selectedPodcasts = ArrayList<Podcast>()
    var unselectedPodcasts = ArrayList<Podcast>()
    /**
     * Only CustomPlaylistV2Activity and ConfirmCustomPlaylistV2Activity have their lists updated.
     * Any other host still gets the local toggle and the broadcast.
     */
    var currentActivity = this.activity
    var context: Context? = null

    var theView: View? = null

    private var currentPage = 1

    companion object {
        var itemIDsAddedThroughSearch: ArrayList<Int> = ArrayList()
        var checkedPodcasts = ArrayList<CategoryPodcast>()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Kept in the field because onBindViewHolder and the touch handler read it with !!.
        // Binding before any holder has been created would throw.
        context = parent.context
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val contactView =
            inflater.inflate(R.layout.item_selected_category, parent, false)
        theView = contactView
        return ViewHolder(contactView)

    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val thisPodcast = mPodcasts[position]
        var podcastTitle = viewHolder.providerTitle
        var podcastImageView = viewHolder.providerImageView
        var podcastDescription = viewHolder.providerDescription



        // Copies host selections that are missing here. Example: host [A, B], local [A] gives
        // local [A, B]. So choices made in the activity show up on the next bind.
        if (currentActivity is ConfirmCustomPlaylistV2Activity){
            for (thisPodcast in (currentActivity as ConfirmCustomPlaylistV2Activity).selectedPodcasts){
                if (!selectedPodcasts.contains(thisPodcast)) selectedPodcasts.add(thisPodcast)
            }
        } else if (currentActivity is CustomPlaylistV2Activity){
            for (thisPodcast in (currentActivity as CustomPlaylistV2Activity).selectedPodcasts){
                if (!selectedPodcasts.contains(thisPodcast)) selectedPodcasts.add(thisPodcast)
            }
        }


        // Both branches set a background because recycled item views keep the previous row's
        // border. rounded_shape_border marks a selected podcast.
        if(!selectedPodcasts.contains(mPodcasts[position])){
            viewHolder.itemView.setBackgroundResource(R.drawable.episode_border)
        } else {
            viewHolder.itemView.setBackgroundResource(R.drawable.rounded_shape_border)
        }

        podcastTitle.text = thisPodcast.podcastName
        podcastDescription.text = thisPodcast.podcastDescription
        val imageSize = IMAGE_SIZE_PODCAST_CATEGORY_SELECTED

        // The same pixel size is used for width and height, so the image is requested square.
        val size: Float = convertDpToPixel(imageSize, context!!)

        val imageID = "${thisPodcast.podcastID}"

        loadImageFromProxyIntoImageView(podcastImageView, "podcast", imageID, size, size, context!!)

        // Returning true for every event consumes the gesture, so no click listener on the item
        // runs. The toggle happens only on ACTION_UP, so a cancelled gesture changes nothing. The
        // handler uses the position captured at bind time.
        viewHolder.itemView.setOnTouchListener(OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                v.startAnimation(buttonLongClick)
            } else if (event.action == MotionEvent.ACTION_UP) {

                var thisCurrentActivity = currentActivity

                if (!selectedPodcasts.contains(mPodcasts[position])){
                    if (thisCurrentActivity is CustomPlaylistV2Activity){
                        (thisCurrentActivity as CustomPlaylistV2Activity).selectedPodcasts.add(mPodcasts[position])
                    } else if (thisCurrentActivity is ConfirmCustomPlaylistV2Activity){
                        (thisCurrentActivity as ConfirmCustomPlaylistV2Activity).selectedPodcasts.add(mPodcasts[position])
                    }

                    selectedPodcasts.add(mPodcasts[position])
                    viewHolder.itemView.setBackgroundResource(R.drawable.rounded_shape_border)
                } else {
                    //if the podcast is already in the list, remove it from the list
                    if (thisCurrentActivity is CustomPlaylistV2Activity){
                        (thisCurrentActivity as CustomPlaylistV2Activity).selectedPodcasts.remove(mPodcasts[position])
                    } else if (thisCurrentActivity is ConfirmCustomPlaylistV2Activity){
                        (thisCurrentActivity as ConfirmCustomPlaylistV2Activity).selectedPodcasts.remove(mPodcasts[position])
                    }

                    // The local list is rebuilt by podcastID, which drops every entry with that
                    // ID. The host list's remove() drops only the first equal element. Example:
                    // local [A, B, A'] where A' has A's ID becomes [B].
                    val newSelectedPodcasts = ArrayList<Podcast>()
                    for (thisPodcast in selectedPodcasts){
                        if (thisPodcast.podcastID != mPodcasts[position].podcastID){
                            newSelectedPodcasts.add(thisPodcast)
                        }
                    }

                    // Replaces the list object, so the broadcast below carries the rebuilt list.
                    selectedPodcasts = newSelectedPodcasts

                    viewHolder.itemView.setBackgroundResource(R.drawable.episode_border)
                }

                // Receivers listening for the "selectedPodcasts" action get the full current
                // selection under KEY_PLAYLIST, not just the toggled item.
                val intent = Intent("selectedPodcasts")
                intent.putExtra(KEY_PLAYLIST, selectedPodcasts as Serializable)
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
            }
            true
        })
    }

    override fun getItemCount(): Int {
        return mPodcasts.size
    }

    /**
     * Looks up the three child views once per inflated item_selected_category view. The casts fail
     * if the layout lacks these ids.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var providerTitle: TextView = itemView.findViewById<View>(R.id.providerTitleTextView) as TextView
        var providerImageView: ImageView = itemView.findViewById<View>(R.id.providerImageView) as ImageView
        var providerDescription: TextView =
            itemView.findViewById(R.id.providerDescriptionTextView)
    }




}

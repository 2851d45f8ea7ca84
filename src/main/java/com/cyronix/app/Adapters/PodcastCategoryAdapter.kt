/*
 * Shows podcasts as rows, each with a name, an optional proxied image and an add/remove button,
 * which are used to build a custom playlist in AddCustomPlaylistActivity. Selections are kept in
 * companion lists that every instance shares, so choices made under one search result persist when
 * the list is rebuilt for another. Tapping the button toggles the podcast in checkedPodcasts,
 * swaps the icon, and calls static methods on AddCustomPlaylistActivity to show the assemble
 * control when three or more podcasts are chosen and hide it otherwise. Releasing a touch on the
 * row shows that podcast's details, and the activity's current searchFilter is bolded and coloured
 * inside each name.
 */
package com.cyronix.app.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.CustomPlaylistsActivities.AddCustomPlaylistActivity
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.ms.square.android.expandabletextview.ExpandableTextView
import com.torvirel.base.Constants.IMAGE_SIZE_PODCAST_CATEGORY
import com.torvirel.base.Views.CategoryPodcast
import com.torvirel.cache.CacheV2.Tables.Podcast

import java.util.Locale

/**
 * currentActivity is used only to reach the application context that resolves the highlight
 * colour.
 */
class PodcastCategoryAdapter(private var mPodcast: java.util.ArrayList<Podcast>, private var currentActivity: Activity) :
    RecyclerView.Adapter<PodcastCategoryAdapter.ViewHolder>() {



    /**
     * Assigned in onCreateViewHolder and dereferenced with !! while binding, so it must be set
     * before any bind.
     */
    var context: Context? = null
    var podcastView: View? = null
    private val buttonClick = AlphaAnimation(1.0f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1.0f, 0.5f)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTextView: TextView = itemView.findViewById<TextView>(R.id.name)
        var podcastImageView: ImageView = itemView.findViewById<ImageView>(R.id.podcastImage)
        var addRemoveImgButton: ImageButton = itemView.findViewById<ImageButton>(R.id.addRemoveImgBtn)


    }

    /**
     * Shared by every adapter instance and kept for the process lifetime, so selections survive
     * the list being replaced by a new search. Unchecking a podcast removes it from both.
     */
    companion object{
        var checkedPodcasts = ArrayList<CategoryPodcast>()
        /**
         * Gains an ID whenever a bind finds a checked podcast in the current list, skipping IDs it
         * already holds; the icon check treats membership here as checked.
         */
        var itemIDsAddedThroughSearch = ArrayList<Int>()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context

        podcastView = LayoutInflater.from(context).inflate(R.layout.item_category_podcast, parent, false)
        Log.i("ProvierEpisodeContainer", "Inflated")
        return ViewHolder(podcastView!!)
    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val podcast: Podcast = mPodcast[position]
        val nameTextView: TextView = viewHolder.nameTextView
        val podcastImageView: ImageView = viewHolder.podcastImageView
        val addRemoveImgButton: ImageButton = viewHolder.addRemoveImgButton


        nameTextView.text = podcast.podcastName
        // The highlight rereads the text that was just assigned, so it has to run after the name
        // is set.
        highlightWordWithTextView(nameTextView)

        // Visibility is set in both branches so that a recycled row never keeps the state of its
        // previous podcast.
        if (podcast.podcastImageURl != "") {
            val sizeCategoryW = IMAGE_SIZE_PODCAST_CATEGORY
            val width = convertDpToPixel(sizeCategoryW, context!!)
            val height = convertDpToPixel(sizeCategoryW, context!!)

                loadImageFromProxyIntoImageView(podcastImageView,  "podcast",podcast.podcastID.toString(),width,height,context!!)


            podcastImageView.visibility = View.VISIBLE
        } else {
            podcastImageView.visibility = View.GONE
        }

        // If current podcast was selected, check it otherwise show it as unchecked
        val currentPodcast = CategoryPodcast(0, podcast.podcastID)


        // See if any of the podcast in checkedPodcasts are the same with the ones currently plugged in
        for (podcast in checkedPodcasts) {
            for (plugged in mPodcast) {
                if (podcast.podcastID == plugged.podcastID) {


                    if( !itemIDsAddedThroughSearch.contains(plugged.podcastID)){
                        itemIDsAddedThroughSearch.add(plugged.podcastID)
                    }

                }
            }
        }


        // The click adds or removes by ID and then rechecks the count. For example, a third add
        // brings the size to 3 and calls showAssemble, and removing one brings it to 2 and calls
        // hideAssemble.
        addRemoveImgButton.setOnClickListener ({


                // Matched by podcast ID: editing pre-checks podcasts tagged with their playlist's ID.
                if (checkedPodcasts.any { it.podcastID == currentPodcast.podcastID }) {
                    // removeAll drops every entry with this ID, including entries whose first
                    // value differs.
                    checkedPodcasts.removeAll { it.podcastID == currentPodcast.podcastID }
                    itemIDsAddedThroughSearch.remove(currentPodcast.podcastID)
                    addRemoveImgButton.setImageResource(R.mipmap.ic_add_round)
                } else {
                    checkedPodcasts.add(currentPodcast)
                    addRemoveImgButton.setImageResource(R.mipmap.ic_check_round)
                }


                if(!checkedPodcasts.isEmpty() && checkedPodcasts.size >= 3){

                    AddCustomPlaylistActivity.showAssemble()

                }else{
                    AddCustomPlaylistActivity.hideAssemble()

                }


        })


        // Returning true consumes every event on the row. On ACTION_UP the details come from the
        // Podcast captured for this position.
        viewHolder.itemView.setOnTouchListener(){v:View,event: MotionEvent->

            if (event.action == MotionEvent.ACTION_DOWN) {
                v.startAnimation(buttonLongClick)
            } else if (event.action == MotionEvent.ACTION_UP) {
                AddCustomPlaylistActivity.showPodcastDetails(podcast.podcastName, podcast.podcastDescription)
            }

            return@setOnTouchListener true

        }
        // Setting one of the two icons on every bind resets a recycled row. A row counts as
        // checked if an equal entry is stored or if the scan above recorded its ID.
        if(checkedPodcasts.contains(currentPodcast) || itemIDsAddedThroughSearch.contains(currentPodcast.podcastID)){
            addRemoveImgButton.setImageResource(R.mipmap.ic_check_round)

        }else{
            addRemoveImgButton.setImageResource(R.mipmap.ic_add_round)
        }

    }


    /**
     * Follows the same steps as highlightWordWithTextView, but for an ExpandableTextView.
     */
    fun highlightWord(expandableTextView: ExpandableTextView){
        var origText = expandableTextView.text.toString()


        if(AddCustomPlaylistActivity.searchFilter != ""){
            // Find the word you want to highlight
            val search = origText.toLowerCase(Locale.US)
            val pattern = AddCustomPlaylistActivity.searchFilter.toLowerCase(Locale.US)
            val index = search.indexOf(pattern)
            val end= index+AddCustomPlaylistActivity.searchFilter.length

            if(index!=-1) {
                // construct a Spannable of the String
                val text = SpannableString(origText)
                // set color and style
                val color =
                    ContextCompat.getColorStateList(currentActivity.applicationContext, R.color.blueAlternative)

                text.setSpan(
                    TextAppearanceSpan(
                        null,
                        Typeface.BOLD,
                        -1,
                        color,
                        null
                    ), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Show the result
                expandableTextView.setText(text)

            }else{
                expandableTextView.text = origText
            }
        }else{
            expandableTextView.text = origText
        }


    }

    /**
     * Matches without regard to case by lowercasing both strings with Locale.US, and marks only
     * the first match. For example, the name "Daily News" with the filter "news" gives index 6 and
     * end 10, so characters 6 to 9 are shown bold in blueAlternative. With no match or an empty
     * filter, the plain string is set again, which drops any earlier span.
     */
    fun highlightWordWithTextView(textView: TextView){
        var origText = textView.text.toString()


        if(AddCustomPlaylistActivity.searchFilter != ""){
            // Find the word you want to highlight
            val search = origText.toLowerCase(Locale.US)
            val pattern = AddCustomPlaylistActivity.searchFilter.toLowerCase(Locale.US)
            val index = search.indexOf(pattern)
            val end= index+AddCustomPlaylistActivity.searchFilter.length

            if(index!=-1) {
                // construct a Spannable of the String
                val text = SpannableString(origText)
                // set color and style
                val color =
                    ContextCompat.getColorStateList(currentActivity.applicationContext, R.color.blueAlternative)

                text.setSpan(
                    TextAppearanceSpan(
                        null,
                        Typeface.BOLD,
                        -1,
                        color,
                        null
                    ), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Show the result
                textView.setText(text)

            }else{
                textView.text = origText
            }
        }else{
            textView.text = origText
        }


    }
    override fun getItemCount(): Int {
        return mPodcast.size
    }
}

package com.cyronix.app.Acitivities.SelectedCategoryActivity.Adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.SelectedCategoryActivity.SelectedCategoryActivity
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.BaseHelper
import com.torvirel.base.Constants.IMAGE_SIZE_PODCAST_CATEGORY_SELECTED
import com.torvirel.cache.CacheV2.Tables.Podcast

import io.realm.RealmList

/**
 * This adapter shows a category's podcasts and loads the next page when the last row is bound. The
 * activity passed in must be a SelectedCategoryActivity, because it is cast to that type.
 */
class SelectedCategoryAdapter(
    private var mPodcasts: RealmList<Podcast>,
    private val activity: Activity,
    private var currentCategoryID: Int
) :
    RecyclerView.Adapter<SelectedCategoryAdapter.ViewHolder>() {
    var context: Context? = null
    var theView: View? = null

    //animation of buttons (when long pressed, it is being animated to show user the button is pressed)
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1f, 0.8f)

    var currentActivity = activity
    /**
     * Page 1 is taken to be the list passed in, so the first request asks for page 2.
     */
    private var currentPage = 1
    private var isLoadingPage = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)

        //inflate your layout and pass it to view holder
        val contactView = inflater.inflate(R.layout.item_selected_category, parent, false)
        theView = contactView
        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData
        val podcastModel: Podcast? = mPodcasts[position]
        val providerTitleTextView = viewHolder.providerTitle
        val providerImageView = viewHolder.providerImageView
        val providerDescriptionTextView = viewHolder.providerDescription

        // Binding the last position requests the page after currentPage, unless a page request is
        // still running or an empty page has shown that there are no more.
        if (position == mPodcasts.lastIndex && !isLoadingPage) {
            currentActivity.runOnUiThread {
                (currentActivity as SelectedCategoryActivity).showProgressView()
            }

            //then you should load more curates here
            isLoadingPage = true

            APICallsV2.Post.curateForCategory(currentCategoryID, currentPage + 1) { _, _, _, category ->
                currentActivity.runOnUiThread {
                    // A page with no podcasts lies past the last one, so the flag stays set and no
                    // further page is requested. After a failed page (null) currentPage is kept,
                    // so the next bind of the last row asks for the same page.
                    isLoadingPage = category != null && category.categoryPodcasts.isEmpty()
                    //check if the page arrived
                    if(category != null){
                        currentPage++
                        val insertStart = mPodcasts.size
                        mPodcasts = Helper.convertListToRealmList(mPodcasts + category.categoryPodcasts)
                        // The merged list can repeat podcasts from earlier pages, so duplicates
                        // are removed before the list is shown. First occurrences are kept, so
                        // the rows that remain past insertStart are the inserted ones.
                        mPodcasts = BaseHelper.removeRealmDuplicates(mPodcasts)
                        notifyItemRangeInserted(insertStart, mPodcasts.size - insertStart)
                    }
                    (currentActivity as SelectedCategoryActivity).hideProgressView()
                }

            }

        }


        //The podcast model is inserted to the TextViews
        if(podcastModel != null) {
            providerTitleTextView.text = podcastModel.podcastName
            providerDescriptionTextView.text = podcastModel.podcastDescription
        }

        val imageWidthInDp = IMAGE_SIZE_PODCAST_CATEGORY_SELECTED
        // The context is set in onCreateViewHolder, which runs before this holder is first bound.
        val imageWidthInPx = convertDpToPixel(imageWidthInDp, context!!)
        // The image is square, so its height equals its width.
        val imageHeightInPx = imageWidthInPx


        loadImageFromProxyIntoImageView(
            providerImageView,
            "podcast",
            podcastModel!!.podcastID.toString(),
            imageWidthInPx,
            imageHeightInPx,
            context!!
        )


        //animation of buttons (when pressed, it shows the user they are being pressed)
        viewHolder.itemView.setOnTouchListener { view, event ->
            //animate the button to highlight it
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The row fades to 80% opacity while it is pressed.
                view.startAnimation(buttonLongClick)
            } else if (event.action == MotionEvent.ACTION_UP) {
                // Lifting the finger opens the provider detail screen with this row's podcast
                // under KEY_PROVIDER.
                val intent = Intent(context!!, ProviderDetailActivity::class.java)

                intent.putExtra(KEY_PROVIDER, podcastModel)
                context!!.startActivity(intent)
            }
            // Returning true consumes every touch event, so the row receives no separate click.
            return@setOnTouchListener true
        }
    }

    override fun getItemCount(): Int {
        return mPodcasts.size
    }



    // Provide a direct reference to each of the views within a data itemsData
    // Used to cache the views within the item layout for fast access
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        var providerTitle: TextView
        var providerImageView: ImageView
        var providerDescription: TextView

        init {
            providerTitle = itemView.findViewById(R.id.providerTitleTextView) as TextView
            providerImageView = itemView.findViewById(R.id.providerImageView) as ImageView
            providerDescription = itemView.findViewById(R.id.providerDescriptionTextView)
        }
    }
}

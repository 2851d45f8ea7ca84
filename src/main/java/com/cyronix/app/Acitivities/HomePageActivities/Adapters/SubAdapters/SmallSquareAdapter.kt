/*
 * Shows up to six podcasts of one category as small square tiles, followed by a "see all" footer
 * tile once the category holds six or more podcasts. RecyclerView asks getItemCount and
 * getItemViewType for each position's layout, onCreateViewHolder inflates it and captures the
 * parent's context, and onBindViewHolder fills the tile from mCategory.categoryPodcasts. Both
 * holders read the shared context field with !! for strings, images, analytics and launches, so a
 * create call must set it before any bind or touch. Lifting a touch on a tile or the footer may
 * log the selection to Flurry and Mixpanel, then opens the podcast detail screen or the full
 * category screen.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.SelectedCategoryActivity.SelectedCategoryActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.KEY_FOOTER_VIEW
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.selectedCategoryKey
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.base.Constants.IMAGE_SIZE_SMALL_SQUARE
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category

import org.json.JSONObject

import kotlin.math.min

/**
 * mCategory supplies both the tiles and the category that the footer opens; source is sent
 * unchanged as the "Source" value of every analytics event this adapter logs.
 */
class SmallSquareAdapter(private val mCategory : Category, var source : String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until the first onCreateViewHolder call; every later context!! in binding,
     * analytics and launching depends on that call coming first.
     */
    var context : Context? = null
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    /**
     * Both touch listeners start this animation on ACTION_DOWN, dimming the pressed view from full
     * opacity to half.
     */
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)
    var currentPosition = -1
    /**
     * Holds only the most recently inflated item view; each create call overwrites it.
     */
    var smallSquareAdapter : View? = null

    /**
     * Takes the context from the parent, so holders created later reuse that same context for
     * resources and launches.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)

        // Here we inflate a different layout, with the more text at the end if it's the last item
        return if (viewType == KEY_FOOTER_VIEW) {
            smallSquareAdapter = LayoutInflater.from(context).inflate(R.layout.item_footer_see_all, parent, false)
            FooterViewHolder(smallSquareAdapter!!)
        } else {
            smallSquareAdapter  = inflater.inflate(R.layout.item_small_square, parent, false)
            // Clipping to the outline keeps the cover image inside the square item's background
            // shape.
            smallSquareAdapter!!.clipToOutline = true
            ViewHolder(smallSquareAdapter!!)
        }
    }

    /**
     * Only square tiles get data on bind; the footer is fully wired in its init. Any exception
     * while binding is printed and swallowed, so the row keeps drawing and the holder keeps
     * whatever it showed before.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (viewHolder is ViewHolder) {
                viewHolder.bindView(position, viewHolder.itemView)
            } else if (viewHolder is FooterViewHolder) {

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getItemViewType(position: Int): Int {
        // The last position is the footer only when the count is above six, which getItemCount
        // allows only when it returns 7. So position 6 is the footer and positions 0 to 5 are
        // podcasts; shorter lists have no footer.
        return if (position == itemCount - 1 && itemCount > 6) KEY_FOOTER_VIEW else super.getItemViewType(position)
    }

    /**
     * The first branch is taken only when at least six podcasts exist. Worked cases: 10 podcasts
     * give 7 (six tiles plus footer), 6 give 7, 5 give 5, and 0 give 0.
     */
    override fun getItemCount(): Int {
        // This way the item count is limted to 6 items plus the view all item at the end
        return if (min(mCategory.categoryPodcasts.size, 6) + 1 > 6) min(mCategory.categoryPodcasts.size, 6) + 1 else min(mCategory.categoryPodcasts.size, 6)
    }

    /**
     * The "see all" tile. The inner button's click and a released touch on the whole tile both
     * lead to the same category launch.
     */
    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.findViewById<ImageButton>(R.id.itemBtn).setOnClickListener {
                itemOnClick()
            }

            // Setting the animation on the item view
            itemView.setOnTouchListener { view, event ->
                when {
                    // Only ACTION_DOWN and ACTION_UP are acted on; every other action is still
                    // consumed because the listener returns true.
                    event.action == MotionEvent.ACTION_DOWN -> view.startAnimation(buttonLongClick)
                    event.action == MotionEvent.ACTION_UP -> itemOnClick()
                }
                // Returning true claims the whole gesture for this listener, so the view's own
                // click handling never runs for it.
                true
            }
        }

        /**
         * Logs only when the developer option is on and the user is not a guest. The same four
         * keys go to Flurry as a map and to Mixpanel as JSON under one event name, and the
         * category screen opens either way.
         */
        private fun itemOnClick() {

            // Check in local settings if analytics logging is enabled
            if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest){

                // Get the current user credentials
                val currentUser = RealmManager.Get.UserPreferences.userCredentials

                // Initialize the flurry analytics for this user
                FlurryAgent.setUserId(currentUser.userID.toString())

                // The same credentials are read here with ?. and just above with plain access, so
                // a null user would already have thrown before this map is built.
                val eventParams = mapOf(
                        "User" to currentUser?.userID.toString(),
                        "Email" to currentUser?.userEmail,
                        "Spot" to mCategory.categoryName,
                        "Source" to source)

                // Logging a new event in Flurry and sending along parameters
                FlurryFunctions.sendFlurryEventWithParams(
                        context!!,
                        "Podcast list selection",
                        eventParams)

                // Initialize the analytics tracking with mixpanel and setting the key
                val mixpanelAPI = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)

                // Initialize the json object with all the attributes
                val props = JSONObject()

                // Add all the attributes to the object
                props.put("User", currentUser.userID.toString())
                props.put("Email", currentUser.userEmail)
                props.put("Spot", mCategory.categoryName)
                props.put("Source", source)

                // Track the event on mixpanel
                mixpanelAPI.track("Podcast list selection", props)


            }

            val intent = Intent(context!!, SelectedCategoryActivity::class.java)
            // Casting to Parcelable throws if the Category instance does not implement it. The
            // receiving screen reads the category under selectedCategoryKey.
            intent.putExtra(selectedCategoryKey, mCategory as Parcelable)
            context!!.startActivity(intent)
        }
    }

    /**
     * One square podcast tile. Its views are looked up once in init and reused on every bind as
     * the holder is recycled.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var backgroundImageView : ImageView

        var tagView : View
        private var tagTextView : TextView
        /**
         * Saved so that a tile reused after showing a premium item can get back its normal tag
         * background.
         */
        private val defaultTagBackground : Drawable?

        private var coverItemTag : View
        var coverItemTagTextView : TextView

        init {
            backgroundImageView = itemView.findViewById(R.id.backgroundImageView)
            tagView = itemView.findViewById(R.id.smallSquareTag)
            // Read before any bind changes it, so it is the layout's own background for the tag.
            defaultTagBackground = tagView.background
            tagTextView = itemView.findViewById(R.id.smallSquareTagTextView)
            coverItemTag = itemView.findViewById(R.id.coverItemTag)
            coverItemTagTextView = itemView.findViewById(R.id.coverItemTagTextView)

            // Every tag starts hidden, and each bind hides them again before showing the ones that apply.
            tagView.visibility = View.GONE
            tagTextView.visibility = View.GONE
            coverItemTag.visibility = View.GONE
            coverItemTagTextView.visibility = View.GONE
        }

        fun bindView(position: Int, itemView: View) {

            // The position is used directly as an index into the podcast list. This holds because
            // getItemCount never shows more tiles than there are podcasts and the footer takes the
            // last position.
            val currentPostItem = mCategory.categoryPodcasts[position]

            // Smaller image size for the small square items
            val sizeXY = convertDpToPixel(IMAGE_SIZE_SMALL_SQUARE, context!!)

            // Get the current item
            val item = mCategory.categoryPodcasts[position]

            // Recycled holders keep the previous item's tags and background, so everything is
            // reset before this item's flags are applied.
            tagView.visibility = View.GONE
            tagTextView.visibility = View.GONE
            tagView.background = defaultTagBackground
            coverItemTag.visibility = View.GONE
            coverItemTagTextView.visibility = View.GONE

            // Later checks overwrite earlier text. An item that is both exclusive and premium ends
            // with the premium text on the premium background, and an item that is both new and
            // hasNew shows the new-episodes text.
            if (item != null) {
                if (item.isOriginal) {
                    tagView.visibility = View.VISIBLE
                    tagTextView.visibility = View.VISIBLE
                    tagTextView.text = context!!.getString(R.string.original_episode)
                }
                if (item.isExclusive) {
                    tagView.visibility = View.VISIBLE
                    tagTextView.visibility = View.VISIBLE
                    tagTextView.text = context!!.getString(R.string.exclusive_episode)
                }

                if (item.isPremium) {
                    tagView.visibility = View.VISIBLE
                    // This is the only flag that changes the tag background; the reset above
                    // undoes it for the next item bound into this holder.
                    tagView.setBackgroundResource(R.drawable.rounded_shape_tag_premium)
                    tagTextView.visibility = View.VISIBLE
                    tagTextView.text = context!!.getString(R.string.premium_episode)
                }

                // The cover tag is separate from the top tag, so one item can show both at once.
                if (item.isNew) {
                    coverItemTag.visibility = View.VISIBLE
                    coverItemTagTextView.visibility = View.VISIBLE
                    coverItemTagTextView.text = context!!.getString(R.string.new_podcast)
                }

                if (item.hasNew) {
                    coverItemTag.visibility = View.VISIBLE
                    coverItemTagTextView.visibility = View.VISIBLE
                    coverItemTagTextView.text = context!!.getString(R.string.new_episodes)
                }

            }

            if (currentPostItem != null) {
                // Requests the podcast's cover through the proxy at the small-square size, using
                // the same pixel value for width and height.
                loadImageFromProxyIntoImageView(backgroundImageView, "podcast", currentPostItem.podcastID.toString(), sizeXY, sizeXY, context!!)
            }

            // Setting the animation on the item view
            itemView.setOnTouchListener { view, event ->
                when {
                    event.action == MotionEvent.ACTION_DOWN -> view.startAnimation(buttonLongClick)
                    // Lifting the finger both logs and navigates. The analytics branch mirrors the
                    // footer's, but it sends the podcast name under "Podcast" in place of the
                    // category under "Spot".
                    event.action == MotionEvent.ACTION_UP -> {

                        // Check in local settings if analytics logging is enabled
                        if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest){

                            // Get the current user credentials
                            val currentUser = RealmManager.Get.UserPreferences.userCredentials

                            // Initialize the flurry analytics for this user
                            FlurryAgent.setUserId(currentUser.userID.toString())

                            val eventParams = mapOf(
                                    "User" to currentUser?.userID.toString(),
                                    "Email" to currentUser?.userEmail,
                                    "Podcast" to currentPostItem!!.podcastName,
                                    "Source" to source)

                            // Logging a new event in Flurry and sending along parameters
                            FlurryFunctions.sendFlurryEventWithParams(
                                    context!!,
                                    "Podcast selection",
                                    eventParams)

                            // Initialize the analytics tracking with mixpanel and setting the key
                            val mixpanelAPI = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)

                            // Initialize the json object with all the attributes
                            val props = JSONObject()

                            // Add all the attributes to the object
                            props.put("User", currentUser.userID.toString())
                            props.put("Email", currentUser.userEmail)
                            props.put("Podcast", currentPostItem.podcastName)
                            props.put("Source", source)

                            // Track the event on mixpanel
                            mixpanelAPI.track("Podcast selection", props)

                        }

                        // Opens the detail screen, passing the tapped podcast as a Parcelable
                        // under KEY_PROVIDER; the cast throws if the item does not implement
                        // Parcelable.
                        val intent = Intent(context!!, ProviderDetailActivity::class.java)
                        intent.putExtra(KEY_PROVIDER, currentPostItem as Parcelable)
                        context!!.startActivity(intent)
                    }
                }

                // Every touch is consumed, so the tile's own click handling never runs.
                true
            }
        }

    }

}

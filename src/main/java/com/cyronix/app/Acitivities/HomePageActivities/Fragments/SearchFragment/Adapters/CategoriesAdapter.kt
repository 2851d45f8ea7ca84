/*
 * Fills a list with category names two to a row, followed by one footer row of recent searches.
 * Row p shows items 2p and 2p+1, and the footer sits at position ceil(size/2). Pressing a category
 * label dims it. Releasing it may log analytics, then opens SelectedCategoryActivity for that
 * category. The context stored when a holder is created is shared by both inner holders, the
 * recycle hook and every touch listener.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SearchFragment
import com.cyronix.app.Acitivities.SelectedCategoryActivity.SelectedCategoryActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.selectedCategoryKey
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category

import org.json.JSONObject

class CategoriesAdapter(private val mItems : List<com.torvirel.cache.CacheV2.Tables.Category>, private val searchFragment: SearchFragment): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type for the footer row. Category rows get the default type 0 from the base
     * getItemViewType, so the two types never collide.
     */
    private var FOOTER_VIEW = 1
    var theView: View? = null
    /**
     * Set from the parent in onCreateViewHolder and read with !! by the holders, the recycle hook
     * and the touch listeners, so all of these rely on a holder having been created first.
     */
    var context: Context? = null
    var category: Category? = null
    private val buttonClick = AlphaAnimation(1f, 0.7f) //button click
    /**
     * Shared by every category label and started on ACTION_DOWN of either one, fading it from full
     * to half opacity.
     */
    private val buttonLongClick = AlphaAnimation(1f, 0.5f) //button long click

    /**
     * The parent's context is stored before inflating. viewType 1 gets the recent-searches layout,
     * and any other type gets a two-label category row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        if (viewType == FOOTER_VIEW) {
            val view = inflater.inflate(R.layout.item_home_activity, parent, false)
            theView = view
            return FooterViewHolder(theView!!)
        }
        val view = inflater.inflate(R.layout.item_category_rectangle, parent, false)
        theView = view
        return CategoriesViewHolder(theView!!)
    }

    /**
     * Any exception thrown while binding is printed and swallowed, so a row that fails keeps what
     * it last showed instead of crashing the list.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        try {
            when (viewHolder) {
                is CategoriesViewHolder -> {
                    viewHolder.bindView(position)
                }
                is FooterViewHolder -> {
                    viewHolder.bindView(position)
                }
            }

        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With 5 categories there are ceil(2.5) = 3 rows plus the footer, giving 4. With no categories
     * the count is 1, and the footer is at position 0.
     */
    override fun getItemCount(): Int {
        //Each row shows two categories, so a row with only one item still has to be counted; hence the ceil() below
        return Math.ceil(mItems.size / 2.0).toInt() + 1 //Here we add the recent searches for the footer.
    }

    /**
     * bindView recolours the labels' GradientDrawable backgrounds, so a recycled category row has
     * both backgrounds reloaded from the resource before it is bound to another pair.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if(holder is CategoriesViewHolder) {
            holder.leftText.background = context!!.getDrawable(R.drawable.rounded_shape_player)
            holder.rightText.background = context!!.getDrawable(R.drawable.rounded_shape_player)
        }
    }

    /**
     * For 5 categories the footer is at position 3, and positions 0 to 2 fall through to the base
     * default type.
     */
    override fun getItemViewType(position: Int): Int {
        //The footer comes right after the last row of categories
        return if (position == Math.ceil(mItems.size / 2.0).toInt()) {
            FOOTER_VIEW
        } else super.getItemViewType(position)
    }

    /**
     * The footer lists recent searches in a nested list. All setup runs once in init when the
     * holder is created, and bindView does nothing, so rebinding the footer never reloads the
     * searches.
     */
    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var itemTitle: TextView = itemView.findViewById<TextView>(R.id.homeItemTitle)
        var itemRecyclerView: RecyclerView = itemView.findViewById<RecyclerView>(R.id.homeItemRecyclerView)

        init {
            // Search results are shown in the reverse of the order the preferences return them.
            val recentSearches = RealmManager.Get.UserPreferences.getSearchResults().reversed()

            itemTitle.text = context!!.getString(R.string.string_recent_searches)

            // Only the title is hidden when there are no recent searches. The nested list is still
            // attached below, just empty.
            if(recentSearches.isEmpty()) {
                itemTitle.visibility = View.GONE
            } else {
                itemTitle.visibility = View.VISIBLE
            }

            itemTitle.setOnClickListener {
                Log.i("[Rowan]", "No click")
            }

            val itemButton = itemView.findViewById<ImageButton>(R.id.homeItemBtn)
            val itemImageview = itemView.findViewById<ImageView>(R.id.arrowImgView)
            // The footer layout's button and arrow are not used in this row, so both are hidden.
            itemButton.visibility = View.GONE
            itemImageview.visibility = View.GONE

            itemRecyclerView.visibility = View.VISIBLE
            // Each footer holder gets its own SearchResultsAdapter, which is handed the same
            // fragment this adapter was given.
            itemRecyclerView.adapter = SearchResultsAdapter(recentSearches, searchFragment = searchFragment)
            itemRecyclerView.layoutManager = LinearLayoutManager(context)
            itemRecyclerView.adapter!!.notifyDataSetChanged()
        }

        fun bindView(position: Int) {

        }
    }


    /**
     * The left label shows item 2*position and the right label shows item 2*position+1.
     */
    inner class CategoriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var leftText: TextView = itemView.findViewById<TextView>(R.id.leftTextView)
        var rightText: TextView = itemView.findViewById<TextView>(R.id.rightTextView)

        fun bindView(position: Int) {
            var leftCategory: Category? = null
            var rightCategory: Category? = null
            try {
                // Both backgrounds are first set to the dark alternative colour. The casts and
                // colour sets run before either lookup, so if one throws, both categories stay
                // null and the labels keep their previous text.
                var drawable = leftText.background as GradientDrawable
                drawable.setColor(Color.parseColor(context!!.getString(R.color.darkAlternative)))
                drawable = rightText.background as GradientDrawable
                drawable.setColor(Color.parseColor(context!!.getString(R.color.darkAlternative)))
                leftCategory = mItems.get(2 * position)
                // On the last row of an odd-sized list this index is out of range. With 5 items,
                // row 2 reads item 4 on the left and throws on item 5, leaving rightCategory null
                // while leftCategory is already set.
                rightCategory = mItems.get((2 * position) + 1)

            }   catch (e: Exception) {
                //The last row may hold only a left category
            }

            if(leftCategory != null) {
                leftText.text = leftCategory.categoryName
                val leftBackgroundColor = leftText.background as GradientDrawable
                // Each category supplies its own colour string, which is parsed and applied to the
                // label's background.
                val leftColor = leftCategory!!.colorSelected
                leftBackgroundColor.setColor(Color.parseColor(leftColor))
                // The listener returns true for every event, so it consumes the whole gesture. The
                // animation starts on press, and the category opens only on release.
                leftText.setOnTouchListener { view, event ->
                    if(event.action == MotionEvent.ACTION_DOWN) {
                        view.startAnimation(buttonLongClick)
                    } else if(event.action == MotionEvent.ACTION_UP) {
                        // Analytics run only when developer logging is on and the user is not a
                        // guest. The same event name, with User, Email and Category fields, goes
                        // to both Flurry and Mixpanel.
                        if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                            val savedUser = com.torvirel.cache.CacheV2.RealmManager.Get.UserPreferences.userCredentials
                            FlurryAgent.setUserId("${savedUser.userID}")
                            FlurryFunctions.sendFlurryEventWithParams(context!!, "Selected Search Category", mapOf<String, String?>("User" to savedUser?.userID.toString(),
                                    "Email" to savedUser?.userEmail, "Category" to "${leftText.text}"))

                            val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                            val props = JSONObject()
                            props.put("User", savedUser.userID.toString())
                            props.put("Email", savedUser.userEmail)
                            props.put("Category", "${leftText.text}")
                            mixpanel.track("Selected Search Category", props)
                        }
                        val selectedCategoryIntent = Intent(context!!, SelectedCategoryActivity::class.java)
                        // The category is attached as an extra only when the item at the left
                        // index still has the name the label shows. Otherwise the activity starts
                        // without it.
                        if(mItems.get(2 * position).categoryName == leftText.text) {
                            selectedCategoryIntent.putExtra(selectedCategoryKey, mItems.get(2 * position))
                        }
                        context!!.startActivity(selectedCategoryIntent)
                    }
                    return@setOnTouchListener true
                }
            }

            // The right label is cleared first so that a recycled last row with no right category
            // shows an empty, inert label rather than the previous pair's.
            rightText.text = ""
            rightText.setOnTouchListener(null)
            if(rightCategory != null) {
                rightText.text = rightCategory.categoryName
                val rightBackgroundColor = rightText.background as GradientDrawable
                val rightColor = rightCategory!!.colorSelected
                rightBackgroundColor.setColor(Color.parseColor(rightColor))
                // Press and release are handled as for the left label, but using index
                // 2*position+1.
                rightText.setOnTouchListener { view, event ->

                    if(event.action == MotionEvent.ACTION_DOWN) {
                        view.startAnimation(buttonLongClick)
                    } else if(event.action == MotionEvent.ACTION_UP) {

                        if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                            val savedUser = com.torvirel.cache.CacheV2.RealmManager.Get.UserPreferences.userCredentials
                            FlurryAgent.setUserId("${savedUser.userID}")
                            FlurryFunctions.sendFlurryEventWithParams(context!!, "Selected Search Category", mapOf<String, String?>("User" to savedUser?.userID.toString(),
                                    "Email" to savedUser?.userEmail, "Category" to "${rightText.text}"))

                            val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                            val props = JSONObject()
                            props.put("User", savedUser.userID.toString())
                            props.put("Email", savedUser.userEmail)
                            props.put("Category", "${rightText.text}")
                            mixpanel.track("Selected Search Category", props)
                        }

                        val selectedCategoryIntent = Intent(context!!, SelectedCategoryActivity::class.java)
                        if(mItems.get((2 * position) + 1).categoryName == rightText.text) {
                            selectedCategoryIntent.putExtra(selectedCategoryKey, mItems.get((2 * position) + 1))
                        }
                        context!!.startActivity(selectedCategoryIntent)
                    }
                    return@setOnTouchListener true
                }
            }

        }
    }
}

/*
 * Shows one round button per category to filter search results. The current choice is held in the
 * search fragment's selectedCategory, not in the adapter, and the first item stands for no filter.
 * A click stores the new choice in the fragment, reruns the search with the stored search term,
 * then redraws every button so the active style follows the choice.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SearchFragment
import com.cyronix.app.CustomClasses.toDP
import com.cyronix.app.R
import com.marozzi.roundbutton.RoundButton
import com.marozzi.roundbutton.RoundButtonHelper
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Category

class CategoryFilterAdapter(private val mItems : List<Category>, private val searchFragment: SearchFragment): RecyclerView.Adapter<CategoryFilterAdapter.ViewHolder>() {
    var theView: View? = null
    var context: Context? = null
    var category: Category? = null

    /**
     * The parent's context is stored for the binding code, and each inflated item is clipped to
     * its outline.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        theView = LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)
        theView!!.clipToOutline = true

        return ViewHolder(theView!!)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val currentItem = mItems.get(position)
        viewHolder.choiceBtn.setText(currentItem.categoryName)
        // Horizontal padding of 10 is applied on both sides through toDP, with no vertical
        // padding.
        viewHolder.choiceBtn.setPadding(toDP(context!!, 10), 0, toDP(context!!, 10), 0)

        // The active style has a teal background, white text and a corner radius of 20 through
        // toDP. It is shared by the selected category and by the first item when nothing is
        // selected.
        val activeButton: RoundButtonHelper.Builder = RoundButton.newBuilder()
                .withText(currentItem.categoryName)
                .withBackgroundColor(Color.rgb(45, 178, 197))
                .withTextColor(Color.rgb(255, 255, 255))
                .withCornerRadius(toDP(context!!, 20))

        //The first item stands for "no category"; it is active while nothing is selected
        if(currentItem != mItems.first() && searchFragment.selectedCategory == currentItem) {
            viewHolder.choiceBtn.setCustomizations(activeButton)
        } else if(searchFragment.selectedCategory == null && currentItem == mItems.first()) {
            viewHolder.choiceBtn.setCustomizations(activeButton)
        } else {
            val unselectedButton: RoundButtonHelper.Builder = RoundButton.newBuilder()
                    .withText(currentItem.categoryName)
                    .withBackgroundColor(Color.rgb(58, 61, 80))
                    .withTextColor(Color.rgb(255, 255, 255))
            viewHolder.choiceBtn.setCustomizations(unselectedButton.withCornerRadius(toDP(context!!, 20)))
        }

        // Clicking the first item clears the filter by setting null, and any other item becomes
        // the choice. notifyDataSetChanged then rebinds all buttons so they are restyled against
        // the new value.
        viewHolder.choiceBtn.setOnClickListener {
            if(currentItem != mItems.first()) {
                searchFragment.selectedCategory = currentItem
            } else {
                searchFragment.selectedCategory = null
            }
            searchFragment.callSearch(APIMemoryV2.searchTerm)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var choiceBtn = itemView.findViewById<RoundButton>(R.id.choiceBtn)!!
    }
}

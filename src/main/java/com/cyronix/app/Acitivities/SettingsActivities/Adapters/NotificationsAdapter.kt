/*
 * Shows a list of notification options and marks one of them with a check image. The marked index
 * starts as the constructor's selectedIndex and is kept in currentSelectedIndex. A row tap
 * overwrites that index, sends a Put request through APICallsV2.General.accessUserData, and then
 * rebinds every row so that only the new row shows the check.
 */
package com.cyronix.app.Acitivities.SettingsActivities.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.Views.NotificationItem

class NotificationsAdapter(private val mItems: List<NotificationItem>, private val selectedIndex : Int) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {
    var theView: View? =  null
    var context : Context? = null

    // controls
    private var currentSelectedIndex = selectedIndex


    // View lookup cache
    inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

        var itemTitle : TextView
        var checkImg : ImageView

        init {
            itemTitle =  itemView.findViewById(R.id.itemTitle) as TextView
            checkImg =  itemView.findViewById(R.id.arrowImg) as ImageView
        }

    }

    // Business Logic
    // Determine number of items
    override fun getItemCount(): Int {
        return mItems.size
    }

    // Return a custom ViewHolder to access items
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mContext = parent.context
        context = mContext
        val inflater = LayoutInflater.from(context)
        val contactView = inflater.inflate(R.layout.item_settings, parent, false)
        theView = contactView
        theView!!.setClipToOutline(true)
        return ViewHolder(theView!!)
    }

    // Obtain data
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val itemTitleLabel = viewHolder.itemTitle
        val option = mItems[position]
        val checkImg = viewHolder.checkImg
        itemTitleLabel.text = option.itemLabel

        // This comparison runs on every bind, so after notifyDataSetChanged the old row hides its
        // check and the new row shows it. An index outside 0 until mItems.size, such as -1, leaves
        // every row unchecked.
        if (currentSelectedIndex == position){
            checkImg.setImageDrawable(context!!.getDrawable(R.mipmap.ic_check_white))
            checkImg.visibility = View.VISIBLE
        }else{
            checkImg.visibility = View.GONE

        }


        viewHolder.itemView.setOnClickListener{

            currentSelectedIndex = position
            // The id sent is the row position plus one, so tapping the first row (position 0)
            // sends notificationID 1. The callback ignores all four of its arguments, so the check
            // moves without waiting for the reply.
            APICallsV2.General.accessUserData(FuelCallMethod.Put,notificationID = currentSelectedIndex +1, callback =  { _, _,_, _ -> })
            notifyDataSetChanged()

        }
    }


}

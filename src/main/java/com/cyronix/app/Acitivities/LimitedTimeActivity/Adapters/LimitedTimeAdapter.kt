/*
 * Shows a row of duration strings as tappable cells and highlights the cell whose text equals the
 * shared currentChosenValue. That value is shared with LimitedTimeActivity. The activity writes it
 * when its seek bar moves. A tap writes it too, moves the seek bar through
 * LimitedTimeActivity.changeSeekerTo and repaints every cell with notifyDataSetChanged.
 * onCreateViewHolder must run before setDrawable, because it stores the context that setDrawable
 * uses.
 */
package com.cyronix.app.Acitivities.LimitedTimeActivity.Adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.LimitedTimeActivity.LimitedTimeActivity
import com.cyronix.app.R

class LimitedTimeAdapter(private val mTimeStringArray: List<String>, private val currentActivity : Activity) : RecyclerView.Adapter<LimitedTimeAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cellDurationTextView: TextView = itemView.findViewById(R.id.durationTextView)
    }

    /**
     * The companion value is static, so it outlives any single adapter. An empty string means it
     * is unset, and the next bind fills it from LimitedTimeActivity.chosenTime.
     */
    companion object {

        // Keep track of which cell has been clicked
        var currentChosenValue = ""
    }

    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // Keep track of the parent context for setDrawable
        context = parent.context

        // Inflate the layout
        val inflater = LayoutInflater.from(context)

        // Connect the layout to the Adapter
        val contactView = inflater.inflate(R.layout.item_limited_time, parent, false)

        // Return the ViewHolder
        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder,position: Int) {

        // Get Data
        var timeValue = mTimeStringArray[position]

        // Apply Data
        var cellDurationTextView = viewHolder.cellDurationTextView
        var layout = viewHolder.itemView.findViewById<ConstraintLayout>(R.id.mainLayout)

        // If no value chosen yet, choose the default one from the global variable
        if (currentChosenValue == "") {
            currentChosenValue = LimitedTimeActivity.chosenTime.toString()
        }

        cellDurationTextView.text = timeValue

        // Setup CellClick
        viewHolder.itemView.setOnClickListener {

            // The tapped value is stored first so that the full refresh below rebinds every cell
            // against it. For example, after tapping "45", only the "45" cell gets the highlighted
            // background.
            currentChosenValue = timeValue
            currentActivity.runOnUiThread {
                if (timeValue == currentChosenValue) {
                    setDrawable(layout, R.drawable.location_rounded_color_corner)
                }
                else {
                    setDrawable(layout, R.drawable.limited_time_unclicked)
                }
                // Cell strings are whole minutes, so "45" becomes 45 and the seek bar is set to
                // progress 35.
                LimitedTimeActivity.changeSeekerTo(timeValue.toInt())
                notifyDataSetChanged()
            }
        }


        // The background is set on every bind, in both branches, because recycled views keep the
        // background from their previous item.
        if (timeValue == currentChosenValue) {
            setDrawable(layout, R.drawable.location_rounded_color_corner)
        }
        else {
            setDrawable(layout, R.drawable.limited_time_unclicked)
        }

    }

    fun setDrawable(layout: View, drawableInt: Int) {
        // The !! throws if no view holder has been created yet. RecyclerView binds only after it
        // creates a holder, so the context is set by then.
        layout.background = ContextCompat.getDrawable(context!!, drawableInt)
    }

    override fun getItemCount(): Int {
        return mTimeStringArray.size
    }

}

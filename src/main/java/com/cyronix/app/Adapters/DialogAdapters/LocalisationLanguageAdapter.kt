/*
 * Binds a mutable list of strings as single-select rows and highlights whichever row's text equals
 * a selection shared by the whole class. Clicking a row records its text, tints it at once, then
 * triggers a full rebind. During that rebind the old selection is repainted with dark text on
 * white and the new one gets the tint.
 */
package com.cyronix.app.Adapters.DialogAdapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.R

class LocalisationLanguageAdapter(private val mChoices: MutableList<String>) : RecyclerView.Adapter<LocalisationLanguageAdapter.ViewHolder>() {

    /**
     * Assigned in onCreateViewHolder from the parent view and never used by the binding code in
     * this class.
     */
    var context: Context? = null

    companion object {
        /**
         * Static through the companion object, so a selection made in one instance shows up as
         * highlighted in any later instance. Rows are compared by text, not by position.
         */
        var selectedChoice = ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        val contactView = layoutInflater.inflate(R.layout.item_cyronix_dialog, parent, false)
        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val choice = mChoices[position]

        val textView = viewHolder.choiceTextView
        val relLayout = viewHolder.choiceLayout

        textView.text = choice

        viewHolder.itemView.setOnClickListener {
            selectedChoice = choice

            textView.setTextColor(Color.parseColor("#08bdda"))
            relLayout.setBackgroundColor(Color.parseColor("#08bdda"))
            // Background alpha is on a 0 to 255 scale, so 20 gives a light translucent tint
            // instead of a solid fill.
            relLayout.background.alpha = 20

            // Without this full refresh, the row selected before would keep its highlight until it
            // scrolled and rebound.
            notifyDataSetChanged()
        }

        if (choice != selectedChoice) {
            textView.setTextColor(Color.parseColor("#2d2a36"))
            relLayout.setBackgroundColor(Color.WHITE)
        } else {
            textView.setTextColor(Color.parseColor("#08bdda"))
            relLayout.setBackgroundColor(Color.parseColor("#08bdda"))
            relLayout.background.alpha = 20
        }
    }

    override fun getItemCount(): Int {
        return mChoices.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var choiceTextView: TextView = itemView.findViewById(R.id.cyronixItemTextView) as TextView
        var choiceLayout : RelativeLayout = itemView.findViewById(R.id.mainLayout) as RelativeLayout
    }
}

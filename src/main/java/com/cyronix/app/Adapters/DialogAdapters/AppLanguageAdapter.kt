/*
 * Shows a list of text choices as single-select rows and keeps the picked one in a class-wide
 * field. A click stores the row's text and tints the row. It then rebinds every row, so only rows
 * whose text equals the stored choice keep the highlight.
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

class AppLanguageAdapter(private val mChoices: List<String>) : RecyclerView.Adapter<AppLanguageAdapter.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder, so it stays null until the first row view is
     * created.
     */
    var context: Context? = null

    companion object {
        /**
         * Kept in the companion object, so every instance of this adapter shares it and it
         * outlives a single dialog. Matching is by text, so duplicate choices are highlighted
         * together.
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

            textView.setTextColor(Color.parseColor("#2db2c5"))
            relLayout.setBackgroundColor(Color.parseColor("#2db2c5"))
            // An alpha of 20 out of 255 leaves only a faint wash of the highlight color behind the
            // row.
            relLayout.background.alpha = 20

            // Rebinding every row is what returns the previously selected row to the unselected
            // style.
            notifyDataSetChanged()
        }

        if (choice != selectedChoice) {
            textView.setTextColor(Color.parseColor("#ffffff"))
            relLayout.setBackgroundColor(Color.WHITE)
        } else {
            textView.setTextColor(Color.parseColor("#2db2c5"))
            relLayout.setBackgroundColor(Color.parseColor("#2db2c5"))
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

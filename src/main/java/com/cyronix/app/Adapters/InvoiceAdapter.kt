/*
 * Shows a fixed list of Invoice items, one row each, with the invoice id after a localized label,
 * the date and the amount as stored. The context is captured when a holder is created and used
 * while binding for the label string. The row click listener has an empty body.
 */
package com.cyronix.app.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.R
import com.torvirel.base.Views.Invoice

class InvoiceAdapter(private val mInvoice: List<Invoice>) : RecyclerView.Adapter<InvoiceAdapter.ViewHolder>() {

    var context: Context? = null

    @Suppress("NAME_SHADOWING", "PrivatePropertyName")
    private val KEY_FAVORITE = "favoriteChosen"


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.item_invoice, parent, false))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val invoice = mInvoice[position]

        val invoiceIDTextView = viewHolder.invoiceID
        val invoiceDateTexTView = viewHolder.invoiceDate
        val invoiceTotalTextView = viewHolder.invoiceTotal
        // Label text from resources, a space, then the id; for id 42 it shows the label followed
        // by 42.
        invoiceIDTextView.text = context!!.getString(R.string.string_invoice_id) + " " + invoice.invoiceID
        invoiceDateTexTView.text = invoice.invoiceDate
        // The amount string is shown as given, with no formatting here.
        invoiceTotalTextView.text = invoice.invoiceAmount

        viewHolder.itemView.setOnClickListener {
        }
    }

    override fun getItemCount(): Int {
        return mInvoice.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var invoiceID: TextView = itemView.findViewById<View>(R.id.invoiceIDTextView) as TextView
        var invoiceDate: TextView = itemView.findViewById(R.id.invoiceDateTextView)
        var invoiceTotal: TextView = itemView.findViewById(R.id.invoiceTotalTextView)
    }
}

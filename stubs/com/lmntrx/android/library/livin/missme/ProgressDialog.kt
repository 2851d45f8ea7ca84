// Stand-in for com.lmntrx.android.library.livin.missme (ProgressDialog): a dialog with a spinner
// and a message.
package com.lmntrx.android.library.livin.missme

import android.app.Activity
import android.app.Dialog
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class ProgressDialog(activity: Activity) : Dialog(activity) {
    private val message = TextView(activity).apply { setPadding(32, 0, 0, 0) }

    init {
        setContentView(LinearLayout(activity).apply {
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(activity))
            addView(message)
        })
    }

    fun setMessage(text: String?) {
        message.text = text
    }
}

/*
 * Shows a banner at the top of the given activity using the Alerter library. It uses a bold and a
 * regular Poppins font from assets, a fixed background colour, no icon, swipe-to-dismiss and
 * slide-in/slide-out animations.
 */
package com.cyronix.app.CustomClasses

import android.app.Activity
import android.graphics.Typeface

import com.cyronix.app.R
import com.tapadoo.alerter.Alerter

/**
 * A null timeToDisplay falls back to 5000 milliseconds in setDuration, the same as the default.
 */
fun createMessage(displayedActivity: Activity, title: String, messageToDisplay:String, timeToDisplay:Long? = 5000) {
    // Both typefaces are loaded from assets again on every call.
    val font = Typeface.createFromAsset(displayedActivity.resources.assets, "fonts/poppins.ttf")
    val boldFont =  Typeface.createFromAsset(displayedActivity.resources.assets, "fonts/poppins_bold.ttf")

    Alerter.create(displayedActivity)
        .setTitle(title)
        .setText(messageToDisplay)
        .setTitleTypeface(boldFont)
        .setTextTypeface(font)
        .setDuration(timeToDisplay ?: 5000)
        .hideIcon()
        .setBackgroundColorRes(R.color.blueAlternative)
        .enableSwipeToDismiss()
        .setEnterAnimation(R.anim.alerter_slide_in_from_top)
        .setExitAnimation(R.anim.alerter_slide_out_to_top)
        .show()
}

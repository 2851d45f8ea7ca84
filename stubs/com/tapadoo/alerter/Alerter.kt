// Stand-in for com.tapadoo.alerter (Alerter): a banner with a title and a text laid over the top
// of the activity (replacing any banner already there), coming and going with the given animation
// resources; it hides itself after the duration, or when swiped sideways if swipe-to-dismiss is on.
package com.tapadoo.alerter

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

class Alerter private constructor(private val activity: Activity) {
    private val banner = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 96, 48, 48); tag = TAG }
    private val title = TextView(activity)
    private val text = TextView(activity)
    private var duration = 3000L
    private var exitAnimation = 0
    private var swipeToDismiss = false

    init {
        banner.addView(title)
        banner.addView(text)
    }

    fun setTitle(title: CharSequence) = apply { this.title.text = title }
    fun setText(text: CharSequence) = apply { this.text.text = text }
    fun setTitleTypeface(typeface: Typeface) = apply { title.typeface = typeface }
    fun setTextTypeface(typeface: Typeface) = apply { text.typeface = typeface }
    fun setDuration(milliseconds: Long) = apply { duration = milliseconds }
    /** There is no icon in this banner; kept so the call reads as before. */
    fun hideIcon() = this
    fun setBackgroundColorRes(colorRes: Int) = apply { banner.setBackgroundColor(activity.getColor(colorRes)) }
    fun enableSwipeToDismiss() = apply { swipeToDismiss = true }
    fun setEnterAnimation(animRes: Int) = apply { banner.animation = AnimationUtils.loadAnimation(activity, animRes) }
    fun setExitAnimation(animRes: Int) = apply { exitAnimation = animRes }

    @SuppressLint("ClickableViewAccessibility")
    fun show(): Alerter {
        val root = activity.window.decorView as ViewGroup
        root.findViewWithTag<LinearLayout>(TAG)?.let { root.removeView(it) }
        root.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        var downX = 0f
        if (swipeToDismiss) banner.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_DOWN) downX = e.rawX
            if (e.action == MotionEvent.ACTION_UP && abs(e.rawX - downX) > v.width / 3) hide()
            true
        }
        banner.postDelayed({ hide() }, duration)
        return this
    }

    private fun hide() {
        val root = banner.parent as? ViewGroup ?: return
        val exit = if (exitAnimation != 0) AnimationUtils.loadAnimation(activity, exitAnimation) else null
        exit?.let { banner.startAnimation(it) }
        banner.postDelayed({ root.removeView(banner) }, exit?.duration ?: 0)
    }

    companion object {
        private const val TAG = "alerter"

        @JvmStatic
        fun create(activity: Activity) = Alerter(activity)
    }
}

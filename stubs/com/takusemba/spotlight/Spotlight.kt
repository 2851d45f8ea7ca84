// Stand-in for com.takusemba.spotlight (Spotlight, Target, OnSpotlightListener,
// OnTargetListener): a tutorial layer over the activity. It dims the screen with the given colour
// value, cuts the current target's shape out around its anchor and shows that target's overlay
// view; next() moves to the following target (ending after the last), finish() removes the layer.
// Listeners hear each start and end.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import com.takusemba.spotlight.shape.RoundedRectangle
import com.takusemba.spotlight.shape.Shape

interface OnSpotlightListener {
    fun onStarted()
    fun onEnded()
}

interface OnTargetListener {
    fun onStarted()
    fun onEnded()
}

class Target private constructor(
    val anchor: View?, val shape: Shape, val overlay: View?, val listener: OnTargetListener?
) {
    class Builder {
        private var anchor: View? = null
        /**
         * The default shape here is a 100 by 100 square, while the library's Target.Builder
         * defaults to a circle of radius 100.
         */
        private var shape: Shape = RoundedRectangle(100f, 100f, 0f)
        private var overlay: View? = null
        private var listener: OnTargetListener? = null
        fun setAnchor(view: View) = apply { anchor = view }
        fun setShape(shape: Shape) = apply { this.shape = shape }
        fun setOverlay(view: View) = apply { overlay = view }
        fun setOnTargetListener(listener: OnTargetListener) = apply { this.listener = listener }
        fun build() = Target(anchor, shape, overlay, listener)
    }
}

class Spotlight private constructor(
    private val activity: Activity, private val targets: List<Target>, color: Int,
    private val duration: Long, private val interpolator: TimeInterpolator, private val listener: OnSpotlightListener?
) {
    private val layer = Layer(activity, color)
    private var index = -1

    fun start() {
        (activity.window.decorView as ViewGroup).addView(layer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layer.alpha = 0f
        layer.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator)
        listener?.onStarted()
        show(0)
    }

    fun next() = show(index + 1)

    fun finish() = show(targets.size)

    private fun show(i: Int) {
        if (index >= targets.size) return
        targets.getOrNull(index)?.listener?.onEnded()
        // Targets change at once here, with no animation of the shape between them as the library
        // gives.
        layer.removeAllViews()
        index = i
        if (i >= targets.size) {
            (layer.parent as? ViewGroup)?.removeView(layer)
            listener?.onEnded()
            return
        }
        layer.target = targets[i]
        targets[i].overlay?.let { (it.parent as? ViewGroup)?.removeView(it); layer.addView(it) }
        layer.invalidate()
        targets[i].listener?.onStarted()
    }

    private class Layer(context: Context, private val color: Int) : FrameLayout(context) {
        var target: Target? = null
        private val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        private val here = IntArray(2)
        private val there = IntArray(2)

        init {
            setLayerType(LAYER_TYPE_HARDWARE, null)
            setWillNotDraw(false)
            isClickable = true
        }

        override fun dispatchDraw(canvas: Canvas) {
            canvas.drawColor(color)
            target?.anchor?.let {
                getLocationInWindow(here)
                it.getLocationInWindow(there)
                target!!.shape.draw(canvas, there[0] - here[0] + it.width / 2f, there[1] - here[1] + it.height / 2f, hole)
            }
            super.dispatchDraw(canvas)
        }
    }

    class Builder(private val activity: Activity) {
        private var targets: List<Target> = emptyList()
        private var color = 0
        private var duration = 1000L
        /**
         * The default here is linear, while the library's Spotlight.Builder defaults to a
         * DecelerateInterpolator(2f).
         */
        private var interpolator: TimeInterpolator = LinearInterpolator()
        private var listener: OnSpotlightListener? = null
        fun setTargets(targets: List<Target>) = apply { this.targets = targets }
        /** Takes a colour value (@ColorInt), as the library does. */
        fun setBackgroundColor(color: Int) = apply { this.color = color }
        fun setDuration(duration: Long) = apply { this.duration = duration }
        fun setAnimation(interpolator: TimeInterpolator) = apply { this.interpolator = interpolator }
        fun setOnSpotlightListener(listener: OnSpotlightListener) = apply { this.listener = listener }
        fun build() = Spotlight(activity, targets, color, duration, interpolator, listener)
    }
}

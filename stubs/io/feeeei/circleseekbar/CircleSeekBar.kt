// Stand-in for io.feeeei.circleseekbar (CircleSeekBar): a ring with a thumb; dragging round it
// picks a value from 0 to maxProcess (clockwise from the top), and every change, by touch or by
// setCurProcess, is told to the OnSeekBarChangeListener.
package io.feeeei.circleseekbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class CircleSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    fun interface OnSeekBarChangeListener {
        fun onChanged(seekbar: CircleSeekBar, curValue: Int)
    }

    /** 140 covers the largest value the app sets. */
    var maxProcess = 140
    private var curProcess = 0
    private var listener: OnSeekBarChangeListener? = null
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 12f; color = Color.GRAY }
    private val done = Paint(ring).apply { color = Color.rgb(45, 178, 197) }

    fun setOnSeekBarChangeListener(listener: OnSeekBarChangeListener?) {
        this.listener = listener
    }

    fun setCurProcess(process: Int) {
        curProcess = process.coerceIn(0, maxProcess)
        invalidate()
        listener?.onChanged(this, curProcess)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val angle = atan2((event.x - width / 2f).toDouble(), (height / 2f - event.y).toDouble())
        setCurProcess(Math.round((angle + 2 * PI) % (2 * PI) / (2 * PI) * maxProcess).toInt())
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 2f - 12f
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, r, ring)
        val sweep = 360f * curProcess / maxProcess
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90f, sweep, false, done)
        val a = Math.toRadians(sweep - 90.0)
        canvas.drawCircle(cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat(), 18f, done)
    }
}

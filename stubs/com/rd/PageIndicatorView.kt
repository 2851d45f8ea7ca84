// Stand-in for com.rd (PageIndicatorView): draws one dot per page, the selected one filled.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * XML attributes are ignored here, unlike the library, which reads count, colours and radius from
 * them.
 */
class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var count = 0

    var selection = 0
        set(value) { field = value; invalidate() }

    fun setCount(count: Int) {
        this.count = count
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (count == 0) return
        val r = height / 4f
        val step = width.toFloat() / count
        for (i in 0 until count) {
            paint.alpha = if (i == selection) 255 else 90
            canvas.drawCircle(step * (i + 0.5f), height / 2f, r, paint)
        }
    }
}

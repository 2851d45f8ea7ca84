// Stand-in for com.takusemba.spotlight.shape (Shape, RoundedRectangle): the outline a Spotlight
// cuts out of its dimmed background around the anchor's centre.
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint

interface Shape {
    fun draw(canvas: Canvas, centerX: Float, centerY: Float, paint: Paint)
}

class RoundedRectangle(private val height: Float, private val width: Float, private val radius: Float) : Shape {
    override fun draw(canvas: Canvas, centerX: Float, centerY: Float, paint: Paint) {
        canvas.drawRoundRect(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2, radius, radius, paint)
    }
}

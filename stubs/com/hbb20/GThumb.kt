// Stand-in for com.hbb20 (GThumb): a round thumbnail that shows the image at the given URL (Glide)
// or, without one, the initials of the given first and last name on a grey circle.
package com.hbb20

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide

class GThumb @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    var initials = ""
        private set
    private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val letters = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }

    fun loadThumbForName(imageUrl: String?, firstName: String?, lastName: String?) {
        initials = listOfNotNull(firstName, lastName).mapNotNull { it.trim().firstOrNull()?.uppercaseChar() }.joinToString("")
        setImageDrawable(null)
        if (!imageUrl.isNullOrBlank()) Glide.with(this).load(imageUrl).circleCrop().into(this)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (drawable != null) return super.onDraw(canvas)
        val r = minOf(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, r, circle)
        letters.textSize = r * 0.8f
        canvas.drawText(initials, width / 2f, height / 2f - (letters.descent() + letters.ascent()) / 2, letters)
    }
}

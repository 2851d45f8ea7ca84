// Stand-in for me.itangqi.waveloadingview (WaveLoadingView): a circle filled from the bottom to
// progressValue percent, with centerTitle written in its middle.
package me.itangqi.waveloadingview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class WaveLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    var progressValue = 0
        set(value) { field = value.coerceIn(0, 100); invalidate() }
    var centerTitle: String? = null
        set(value) { field = value; invalidate() }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(45, 178, 197) }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    private val clip = Path()

    /**
     * Fills flat, with no wave or animation, unlike the library's view, which draws a moving wave
     * at the water line.
     */
    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 2f
        clip.reset()
        clip.addCircle(width / 2f, height / 2f, r, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawRect(0f, height / 2f + r - 2 * r * progressValue / 100f, width.toFloat(), height.toFloat(), fill)
        canvas.restore()
        title.textSize = r / 2
        centerTitle?.let { canvas.drawText(it, width / 2f, height / 2f - (title.descent() + title.ascent()) / 2, title) }
    }
}

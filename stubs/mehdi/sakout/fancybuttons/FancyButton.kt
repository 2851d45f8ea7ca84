// Stand-in for mehdi.sakout.fancybuttons (FancyButton): a clickable row (or column) of an icon and
// a label; iconPosition 1/2/3/4 puts the icon left/right/above/below the label.
package mehdi.sakout.fancybuttons

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class FancyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val iconImageObject = ImageView(context)
    private val label = TextView(context)

    var text: CharSequence?
        get() = label.text
        set(value) { label.text = value }

    var iconPosition = 1
        set(value) {
            field = value
            orientation = if (value >= 3) VERTICAL else HORIZONTAL
            removeAllViews()
            if (value == 1 || value == 3) { addView(iconImageObject); addView(label) } else { addView(label); addView(iconImageObject) }
        }

    init {
        gravity = Gravity.CENTER
        isClickable = true
        label.gravity = Gravity.CENTER
        iconPosition = 1
        // Only android:text is read here; the library's FancyButton also reads its own fb_ layout
        // attributes, which this stub ignores.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply { label.text = getText(0); recycle() }
    }

    fun setText(text: String?) {
        label.text = text
    }

    fun setIconResource(resId: Int) {
        iconImageObject.setImageResource(resId)
    }

    fun setCustomTextFont(assetPath: String) {
        label.typeface = Typeface.createFromAsset(context.assets, assetPath)
    }
}

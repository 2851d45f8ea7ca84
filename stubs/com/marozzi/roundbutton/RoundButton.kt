// Stand-in for com.marozzi.roundbutton (RoundButton): a rounded Button styled from a
// RoundButtonHelper.Builder; startAnimation() turns it into a busy state (label hidden, not
// clickable), revertAnimation() gives the label back; each morph ends on the next UI-thread turn
// and then tells the RoundButtonAnimationListener.
package com.marozzi.roundbutton

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class RoundButtonHelper {
    class Builder {
        internal var text: CharSequence? = null
        internal var textColor: Int? = null
        internal var backgroundColor: Int? = null
        internal var cornerRadius: Int? = null
        fun withText(text: CharSequence?) = apply { this.text = text }
        fun withTextColor(color: Int) = apply { textColor = color }
        fun withBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun withCornerRadius(radius: Int) = apply { cornerRadius = radius }
    }
}

class RoundButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    interface RoundButtonAnimationListener {
        fun onShowProgress()
        fun onShowResultState()
        fun onRevertMorphingEnd()
        fun onApplyMorphingEnd()
    }

    private var listener: RoundButtonAnimationListener? = null
    private var label: CharSequence? = null
    private val shape = GradientDrawable()
    private val main = Handler(Looper.getMainLooper())

    fun setButtonAnimationListener(listener: RoundButtonAnimationListener?) {
        this.listener = listener
    }

    fun setCustomizations(builder: RoundButtonHelper.Builder) {
        builder.text?.let { text = it }
        builder.textColor?.let { setTextColor(it) }
        builder.backgroundColor?.let { shape.setColor(it) }
        builder.cornerRadius?.let { shape.cornerRadius = it.toFloat() }
        if (builder.backgroundColor != null || builder.cornerRadius != null) background = shape
    }

    /** Morphs into the busy state. */
    fun startAnimation() {
        if (label == null) label = text
        text = ""
        isClickable = false
        main.post { listener?.onApplyMorphingEnd(); listener?.onShowProgress() }
    }

    /** Morphs back to the button with its label. */
    fun revertAnimation() {
        label?.let { text = it }
        label = null
        isClickable = true
        main.post { listener?.onRevertMorphingEnd() }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = RoundButtonHelper.Builder()
    }
}

// Stand-in for co.ceryle.radiorealbutton (RadioRealButtonGroup): a row of child views (any views,
// e.g. TextViews) of which one is selected; tapping a child selects it, and position is the index
// of the selected child (0 at first).
package co.ceryle.radiorealbutton

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class RadioRealButtonGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var position = 0
        set(value) {
            field = value
            for (i in 0 until childCount) getChildAt(i).isSelected = i == value
        }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener { position = indexOfChild(it) }
        child.isSelected = indexOfChild(child) == position
    }
}

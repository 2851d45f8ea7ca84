/*
 * Extends LinearLayoutManager only to turn off predictive item animations. Each constructor passes
 * its arguments to the matching superclass constructor.
 */
package com.cyronix.app.CustomClasses

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager

class CyronixLinearLayoutWrapper : LinearLayoutManager {

    constructor(context: Context) : super(context) {}

    constructor(
        context: Context,
        orientation: Int,
        reverseLayout: Boolean
    ) : super(context, orientation, reverseLayout) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Returning false makes RecyclerView skip predictive animations for lists using this manager.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

}

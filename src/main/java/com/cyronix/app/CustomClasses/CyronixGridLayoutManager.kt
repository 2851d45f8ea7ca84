/*
 * Extends GridLayoutManager only to turn off predictive item animations, so RecyclerView plays
 * plain change animations. The constructors pass their arguments straight to the matching
 * superclass constructors.
 */
package com.cyronix.app.CustomClasses

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.GridLayoutManager

/**
 * Declared open so other layout managers can subclass it and keep the disabled predictive
 * animations.
 */
open class CyronixGridLayoutManager : GridLayoutManager {

    constructor(context: Context, spanCount: Int) : super(context, spanCount)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    constructor(
        context: Context,
        spanCount: Int,
        orientation: Int,
        reverseLayout: Boolean
    ) : super(context, spanCount, orientation, reverseLayout) {
    }

    /**
     * Returning false tells RecyclerView not to run predictive animations for this layout,
     * whatever the adapter reports.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

}

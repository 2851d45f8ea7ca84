// Stand-in for com.beloo.widget.chipslayoutmanager (ChipsLayoutManager): a RecyclerView
// LayoutManager that flows items into rows (a new row when the width or maxViewsInRow is used up),
// places each row by the gravity its first item gets from the gravity resolver, and scrolls
// vertically when scrolling is enabled. It lays out every item (fits short chip lists);
// orientation, row strategy and last-row setting are taken but rows are always filled left to
// right and packed.
package com.beloo.widget.chipslayoutmanager

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ChipsLayoutManager private constructor(private val b: Builder) : RecyclerView.LayoutManager() {

    fun interface IChildGravityResolver {
        fun getItemGravity(position: Int): Int
    }

    class Builder internal constructor() {
        internal var gravity = IChildGravityResolver { Gravity.START }
        internal var scrolling = true
        internal var maxInRow = Int.MAX_VALUE
        fun setGravityResolver(resolver: IChildGravityResolver) = apply { gravity = resolver }
        fun setScrollingEnabled(enabled: Boolean) = apply { scrolling = enabled }
        fun setMaxViewsInRow(max: Int) = apply { maxInRow = max }
        fun setOrientation(orientation: Int) = this
        fun setRowStrategy(strategy: Int) = this
        fun withLastRow(withLastRow: Boolean) = this
        fun build() = ChipsLayoutManager(this)
    }

    private var offset = 0
    private var contentHeight = 0

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val room = width - paddingLeft - paddingRight
        val row = ArrayList<View>()
        var top = paddingTop
        var rowWidth = 0
        var rowHeight = 0
        var first = 0
        fun placeRow() {
            val g = Gravity.getAbsoluteGravity(b.gravity.getItemGravity(first), layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
            var left = paddingLeft + when (g) { Gravity.CENTER_HORIZONTAL -> (room - rowWidth) / 2; Gravity.RIGHT -> room - rowWidth; else -> 0 }
            for (v in row) {
                val w = getDecoratedMeasuredWidth(v)
                layoutDecorated(v, left, top - offset, left + w, top - offset + getDecoratedMeasuredHeight(v))
                left += w
            }
            top += rowHeight
            row.clear(); rowWidth = 0; rowHeight = 0
        }
        for (i in 0 until state.itemCount) {
            val v = recycler.getViewForPosition(i)
            addView(v)
            measureChildWithMargins(v, 0, 0)
            val w = getDecoratedMeasuredWidth(v)
            if (row.isNotEmpty() && (rowWidth + w > room || row.size >= b.maxInRow)) placeRow()
            if (row.isEmpty()) first = i
            row.add(v); rowWidth += w; rowHeight = maxOf(rowHeight, getDecoratedMeasuredHeight(v))
        }
        if (row.isNotEmpty()) placeRow()
        contentHeight = top + paddingBottom
        val fix = offset - offset.coerceIn(0, maxOf(0, contentHeight - height))
        if (fix != 0) { offset -= fix; offsetChildrenVertical(fix) }
    }

    override fun isAutoMeasureEnabled() = true

    override fun canScrollVertically() = b.scrolling

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val moved = (offset + dy).coerceIn(0, maxOf(0, contentHeight - height)) - offset
        offset += moved
        offsetChildrenVertical(-moved)
        return moved
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

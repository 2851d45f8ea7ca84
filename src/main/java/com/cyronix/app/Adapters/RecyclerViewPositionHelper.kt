package com.cyronix.app.Adapters

import androidx.recyclerview.widget.RecyclerView

/**
 * Finds adapter positions of the rows a RecyclerView shows, whatever its layout manager.
 */
class RecyclerViewPositionHelper private constructor(private val recyclerView: RecyclerView) {

    /**
     * Adapter position of the first child that is at least partly on screen, or NO_POSITION.
     */
    fun findFirstVisibleItemPosition(): Int {
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            if (child.right > 0 && child.left < recyclerView.width && child.bottom > 0 && child.top < recyclerView.height) {
                return recyclerView.getChildAdapterPosition(child)
            }
        }
        return RecyclerView.NO_POSITION
    }

    companion object {
        fun createHelper(recyclerView: RecyclerView?): RecyclerViewPositionHelper? =
            recyclerView?.let { RecyclerViewPositionHelper(it) }
    }
}

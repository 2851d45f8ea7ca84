package com.cyronix.app.CustomClasses

import androidx.recyclerview.widget.RecyclerView

/**
 * Lets a row's drag handle ask its adapter's ItemTouchHelper to start dragging the row.
 */
interface OnStartDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder?)
}

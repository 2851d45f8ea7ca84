package com.cyronix.app.CustomClasses

import android.content.Context

import androidx.recyclerview.widget.ItemTouchHelper

/**
 * Touch callback for lists edited in place: rows are dragged up or down to reorder them and
 * swiped left to remove them. Subclasses do the moving and removing.
 */
abstract class SwipeToEditListCallback(context: Context) :
    ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT)

/*
 * Holds at most one listener in mCallback; setting a new one replaces the old, and null stops the
 * notifications.
 */
package com.cyronix.app.CustomClasses

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager that tells its callback each time a layout pass has completed.
 */
class NotifyingLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    interface OnLayoutCompleteCallback {
        fun onLayoutComplete()
    }

    private var mCallback: OnLayoutCompleteCallback? = null

    fun setMCallback(callback: OnLayoutCompleteCallback?) {
        mCallback = callback
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        // Runs after super, so the base class has finished its own post-layout work first; with no
        // callback set, nothing happens.
        mCallback?.onLayoutComplete()
    }
}

/*
 * Forwards every connectivity broadcast to one shared listener held in the companion object,
 * passing whether an active network is connected or connecting. Nothing happens while no listener
 * is registered.
 */
package com.cyronix.app.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * A broadcast receiver to check network connectivity.
 */
class ConnectivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener!!.onNetworkConnectionChanged(isConnectedOrConnecting(context))
        }
    }

    private fun isConnectedOrConnecting(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // No active network counts as disconnected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        /**
         * A single static slot, so assigning a new listener replaces the previous one.
         */
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}

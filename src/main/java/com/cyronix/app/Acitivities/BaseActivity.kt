/*
 * Base activity that reports network changes to the user with a snackbar. In onResume each
 * activity registers itself as ConnectivityReceiver's static listener, so only the most recently
 * resumed activity gets the changes. Going offline shows an indefinite "offline" snackbar. Coming
 * back online swaps a visible snackbar for a five-second "back online" message. Subclass layouts
 * must contain R.id.player_layout, because the snackbar is anchored to it.
 */
package com.cyronix.app.Acitivities

import androidx.appcompat.app.AppCompatActivity
import com.cyronix.app.R
import com.cyronix.app.Services.ConnectivityReceiver
import com.google.android.material.snackbar.Snackbar
import com.torvirel.base.GlobalValues.TempMemory

open class BaseActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {
    private var mSnackBar: Snackbar? = null


    companion object {
        /**
         * A single receiver instance, held in the companion and shared by all activities.
         */
        val baseActivityConnectivityReceiver = ConnectivityReceiver()
    }

    private fun showMessage(isConnected: Boolean) {
        // The global online flag is updated before any UI work, so it changes even when no
        // snackbar is shown.
        TempMemory.isUserOnline = isConnected
        if (!isConnected) {
            // Dismisses any earlier snackbar so that only one status message is visible at a time.
            if(mSnackBar!= null)
                mSnackBar!!.dismiss()
            val message = getString(R.string.string_device_offline)


            mSnackBar = Snackbar.make(findViewById(R.id.player_layout), message, Snackbar.LENGTH_LONG)


            // Overrides the LENGTH_LONG given to make, so the offline message stays until the next
            // connectivity change dismisses it.
            mSnackBar!!.duration = Snackbar.LENGTH_INDEFINITE
            mSnackBar!!.show()

        }
        else {
            if(mSnackBar != null) {
                // "Back online" is shown only while a snackbar is still visible, so reconnecting
                // after the offline message is gone shows nothing.
                if (mSnackBar!!.isShown) {
                    if (mSnackBar != null)
                        mSnackBar!!.dismiss()

                    val message = getString(R.string.string_back_online)


                    mSnackBar =
                        Snackbar.make(findViewById(R.id.player_layout), message, Snackbar.LENGTH_LONG)
                    // A custom duration in milliseconds, five seconds.
                    mSnackBar!!.duration = 5000
                    mSnackBar!!.show()
                }
            }
        }
    }

    protected override fun onResume() {
        super.onResume()
        // A static assignment that replaces the listener of any previously resumed activity.
        ConnectivityReceiver.connectivityReceiverListener = this
    }

    // Callback will be triggered when there is change
    // in network connection
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showMessage(isConnected)
    }
}

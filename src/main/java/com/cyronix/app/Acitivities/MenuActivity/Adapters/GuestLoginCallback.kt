/*
 * Completes a guest login by logging an analytics event, storing any returned session data,
 * marking the session as a guest and opening the home screen. All of this runs on the UI thread of
 * the adapter's activity.
 */
package com.cyronix.app.Acitivities.MenuActivity.Adapters

import android.content.Intent
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory

class GuestLoginCallback(private val adapter: MenuAdapter) :
    Function4<Boolean, String, String, ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>?, Unit> {

    override fun invoke(
        success: Boolean,
        message: String,
        detail: String,
        list: ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>?
    ) {
        // Posting to the UI thread lets invoke be called from any thread while still starting an
        // activity there.
        adapter.currentActivity!!.runOnUiThread {
            FlurryFunctions.sendFlurryEvent(adapter.context!!, "[Android] User Guest Login")
            // A null list leaves the previous session data in place, but the user is still marked
            // as a guest.
            if (list != null) {
                APIMemoryV2.currentSessionData = list
            }
            TempMemory.isGuest = true
            val intent = Intent(adapter.context!!, HomeActivity::class.java)
            adapter.context!!.startActivity(intent)
        }
    }
}

/*
 * Restarts the home screen by finishing the calling activity and the existing home activity, then
 * starting a new home activity from the adapter's context.
 */
package com.cyronix.app.Acitivities.MenuActivity.Adapters

import android.content.Intent
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity

class NavigateHomeCallback(private val adapter: MenuAdapter) : Function4<Boolean, String, String, ArrayList<Pair<Any, Any>>, Unit> {
    override fun invoke(success: Boolean, message: String, detail: String, list: ArrayList<Pair<Any, Any>>) {
        adapter.callingActivity!!.finish()
        // Throws if no home instance is held.
        HomeActivity.homeActivityInstance!!.finish()
        val intent = Intent(adapter.context, HomeActivity::class.java)
        adapter.context!!.startActivity(intent)
    }

}

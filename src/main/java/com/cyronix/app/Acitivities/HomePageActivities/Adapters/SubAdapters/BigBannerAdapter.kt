/*
 * Shows a single-row premium banner whose button opens PremiumActivity. onCreateViewHolder stores
 * the parent's context in the context field, and the click handler later reads it with !!, so a
 * view must be created before its button is tapped. When analytics logging is on and the user is
 * not a guest, a tap sends the same event with four properties to both Flurry and Mixpanel before
 * it navigates. When premium is disabled, the row is hidden with GONE.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.PremiumActivity.PremiumActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import mehdi.sakout.fancybuttons.FancyButton
import org.json.JSONObject

class BigBannerAdapter(var currentActivity: Activity, var playerLayout: View?) : RecyclerView.Adapter<BigBannerAdapter.ViewHolder>() {

    /**
     * Fades the banner button from full opacity to 70% when it is tapped; no duration is set here.
     */
    private val buttonClick = AlphaAnimation(1f, .7f)
    private val buttonLongClick = AlphaAnimation(1f, .5f)
    /**
     * Set from the parent view in onCreateViewHolder; it is null until the first view is created.
     */
    var context: Context? = null
    var bigRectangleView: View? = null

    // Define a ViewHolder
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tryButton: FancyButton = itemView.findViewById(R.id.tryButton)
    }

    // Create new views
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        bigRectangleView = LayoutInflater.from(context)
            .inflate(R.layout.item_big_banner, parent, false).apply {
                // clipToOutline keeps drawing inside the view's outline, so a rounded background
                // also clips the child content.
                clipToOutline = true
            }
        return ViewHolder(bigRectangleView!!)
    }

    // Bind data to views
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val tryButton = viewHolder.tryButton
        tryButton.setOnClickListener {
            it.startAnimation(buttonClick)

            // Both analytics calls are skipped for guests or when logging is disabled; navigation
            // below runs either way.
            if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                val userCredential = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(userCredential.userID.toString())
                // Values are nullable because the email can be null; "User" is the ID converted to
                // a string.
                val eventParams: Map<String, String?> = mapOf(
                    "User" to userCredential?.userID.toString(),
                    "Email" to userCredential?.userEmail,
                    "Spot" to "Premium banner",
                    "Source" to "Home"
                )
                FlurryFunctions.sendFlurryEventWithParams(context!!, "Premium banner selection", eventParams)

                // Mixpanel receives the same event name and the same four properties as the Flurry
                // call, built here as a JSONObject.
                val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                val props = JSONObject()
                props.put("User", userCredential.userID.toString())
                props.put("Email", userCredential.userEmail)
                props.put("Spot", "Premium banner")
                props.put("Source", "Home")
                mixpanel.track("Premium banner selection", props)
            }

            // open premium activity
            val intent = Intent(context, PremiumActivity::class.java)
            context!!.startActivity(intent)
        }

        // Hiding the row only changes its visibility; the click listener set above stays attached.
        if (!DeveloperOptions.premiumEnabled) {
            viewHolder.itemView.visibility = View.GONE
        }
    }


    // Return the size of your dataset
    override fun getItemCount(): Int {
        // Always exactly one row, since the adapter has no backing list.
        return 1
    }
}

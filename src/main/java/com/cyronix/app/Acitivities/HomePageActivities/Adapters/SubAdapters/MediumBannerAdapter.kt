/*
 * Shows a single sign-in and sign-up banner in a RecyclerView that is visible only while
 * TempMemory.isGuest is true and is set to GONE otherwise. onCreateViewHolder inflates the banner
 * and stores the parent context, which both click listeners later force-unwrap. Each button may
 * first log a named event to Flurry and Mixpanel with the same four properties. It then opens
 * OnboardingActivity with a boolean extra marking which choice was made.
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

import com.cyronix.app.Acitivities.OnboardingActivity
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

class MediumBannerAdapter(var currentActivity: Activity, var playerLayout: View?): RecyclerView.Adapter<MediumBannerAdapter.ViewHolder>() {

    //Layouts
    var bigRectangleView: View? = null
    /**
     * context and bigRectangleView hold the values from the latest onCreateViewHolder call, and
     * bigRectangleView holds the inflated banner.
     */
    var context: Context? = null

    //Animations
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)

        //Inflate the big rectangle view
        bigRectangleView = inflater.inflate(R.layout.medium_banner, parent, false)
        //Clip big rectangle view to corner radius shape
        bigRectangleView!!.clipToOutline = true

        return ViewHolder(
            bigRectangleView!!
        )
    }

    /**
     * position is not consulted because getItemCount reports one item. Listeners are reattached on
     * every bind, and visibility is re-read from TempMemory.isGuest each time.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        //Get views from the view holder
        val signinButton = viewHolder.signinButton
        val signupButton = viewHolder.signupButton

        signinButton.setOnClickListener {
            //Log analytics
            if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest){
                var userData = RealmManager.Get.UserPreferences.userCredentials

                //Log user to Flurry
                FlurryAgent.setUserId(userData.userID.toString())

                //Log flurry event
                var parameterValues = mapOf("User" to userData?.userID.toString(), "Email" to userData?.userEmail, "Spot" to "Become a Podeor for more!", "Source" to "Home")
                // Flurry gets the four properties as a string map, and Mixpanel below gets the
                // same keys as a JSONObject. Both use the same event name, so the two records
                // match.
                FlurryFunctions.sendFlurryEventWithParams(context!!, "Login banner selection", parameterValues)

                //Log mixPanel event
                val mixpanel: MixpanelAPI = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                // getInstance is called on every tap, using the current context and the project
                // key from CyronixKeys.
                val props = JSONObject()
                props.put("User", userData.userID.toString())
                props.put("Email", userData.userEmail)
                props.put("Spot", "Become a Podeor for more!")
                props.put("Source", "Home")
                mixpanel.track("Login banner selection", props)
            }

            val intent = Intent(context, OnboardingActivity::class.java)
            // This extra separates a sign-in launch from the signup button's launch, which sends
            // isHomeRegister instead.
            intent.putExtra("isHomeLogin", true)
            context!!.startActivity(intent)
        }
        // This follows the same flow as sign-in, differing only in the logged event name and the
        // intent extra.
        signupButton.setOnClickListener {

            //Log analytics
            if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest){
                var userData = RealmManager.Get.UserPreferences.userCredentials

                //Log user to Flurry
                FlurryAgent.setUserId(userData.userID.toString())

                //Log flurry event
                var parameterValues = mapOf("User" to userData?.userID.toString(), "Email" to userData?.userEmail, "Spot" to "Become a Podeor for more!", "Source" to "Home")
                FlurryFunctions.sendFlurryEventWithParams(context!!, "Signup banner selection", parameterValues)

                //Log mixPanel event
                val mixpanel: MixpanelAPI = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                val props = JSONObject()
                props.put("User", userData.userID.toString())
                props.put("Email", userData.userEmail)
                props.put("Spot", "Become a Podeor for more!")
                props.put("Source", "Home")
                mixpanel.track("Signup banner selection", props)
            }

            val intent = Intent(context, OnboardingActivity::class.java)
            intent.putExtra("isHomeRegister", true)
            context!!.startActivity(intent)
        }

        //Hide layout if the user is signed in
        viewHolder.itemView.visibility = if(!TempMemory.isGuest) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return 1
    }

    /**
     * Both buttons are looked up once per holder, so binding only attaches listeners and sets
     * visibility.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //Find the banner buttons
        var signinButton = itemView.findViewById<FancyButton>(R.id.signinButton)
        var signupButton = itemView.findViewById<FancyButton>(R.id.signupButton)
    }

}

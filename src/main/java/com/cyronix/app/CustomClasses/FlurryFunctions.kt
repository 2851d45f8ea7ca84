/*
 * Sends analytics to Flurry only when DeveloperOptions.enableAnalyticsLogging is true; otherwise
 * every function does nothing. Each function first builds the Flurry agent with logging on and the
 * key from CyronixKeys, so callers need no separate setup call. It then logs a plain event, logs
 * an event with parameters, or sets the user id and profile properties.
 */
package com.cyronix.app.CustomClasses

import android.content.Context

import com.flurry.android.FlurryAgent
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys

object FlurryFunctions {
    fun sendFlurryEvent(currentContext : Context, eventToTrack : String){
        if(DeveloperOptions.enableAnalyticsLogging) {
            FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(currentContext, CyronixKeys.flurryKey)
            FlurryAgent.logEvent(eventToTrack)
        }
    }

    fun sendFlurryEventWithParams(
        currentContext: Context,
        eventName: String,
        eventParams: Map<String, String?>
    ){
        if(DeveloperOptions.enableAnalyticsLogging) {
            FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(currentContext, CyronixKeys.flurryKey)
            // Parameter values may be null, as the map's value type allows.
            FlurryAgent.logEvent(eventName, eventParams)
        }
    }

    fun registerUser(
        currentContext: Context,
        userID : String,
        userFirstName: String,
        userLastName: String,
        userEmail : String
    ) {
        if(DeveloperOptions.enableAnalyticsLogging) {
            FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(currentContext, CyronixKeys.flurryKey)

            FlurryAgent.setUserId(userID)
            // The first and last names are joined with one space, so "Ana" and "Li" are stored as
            // "Ana Li".
            FlurryAgent.UserProperties.add("Name", "$userFirstName $userLastName")
            FlurryAgent.UserProperties.add("Email", userEmail)
            // The argument true is used for the IPv4 property here, and false for the IPv6 one
            // below.
            FlurryAgent.UserProperties.add("IPv4 Address", Utils.getIPAddress(true))
            FlurryAgent.UserProperties.add("IPv6 Address", Utils.getIPAddress(false))
        }
    }
}

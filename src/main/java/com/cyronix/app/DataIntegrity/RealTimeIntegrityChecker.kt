/*
 * Runs simple checks on value pairs and on views, and stops with false at the first failed check.
 * checkIntegrity walks a list of pairs, each tagged with an IntegrityFunctionality.
 * checkIntegrityOfView stores the view in the shared currentView and then picks a checker from a
 * type string.
 */
package com.cyronix.app.DataIntegrity

import android.app.Activity
import android.view.View

object RealTimeIntegrityChecker {

    var currentView: View? = null

    private object ViewCheckers {
        fun checkPlayerIntegrity() : Boolean {
            return true
        }
    }

    var currentActivity : Activity = Activity()

    fun checkIntegrity(dataToCheck : Pair<Activity, ArrayList<Pair<Pair<Any?, Any?>, IntegrityFunctionality>>>) : Boolean {
        // An empty list has no checks to fail, so it returns true.
        for(data in dataToCheck.second) {
            if(data.second == IntegrityFunctionality.isNullOrEmpty) {
                // The first value must be an ArrayList or null, because any other type throws
                // ClassCastException here. The second value is not read for this check.
                if((data.first.first as ArrayList<*>?).isNullOrEmpty()) {
                    return false
                }
            } else if(data.second == IntegrityFunctionality.isEqual) {
                // This uses equals, so two distinct lists holding equal items pass.
                if(data.first.first != data.first.second) {
                    return false
                }
            }
        }
        return true
    }

    fun checkIntegrityOfView(viewToCheck : View, viewType : String) : Boolean {
        currentView = viewToCheck
        when(viewType) {
           "Player" ->
               return ViewCheckers.checkPlayerIntegrity()
        }
        // View types with no matching branch pass.
        return true
    }

}

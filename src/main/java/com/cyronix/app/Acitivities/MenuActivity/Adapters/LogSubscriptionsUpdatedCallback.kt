/*
 * A callback that ignores its arguments and logs that subscriptions were updated.
 */
package com.cyronix.app.Acitivities.MenuActivity.Adapters

import android.util.Log

val LogSubscriptionsUpdatedCallback = { _: Boolean, _: String, _: String, _: ArrayList<Pair<Any, Any>> ->
    Log.i("[Cyronix]", "Subscriptions Updated")
}

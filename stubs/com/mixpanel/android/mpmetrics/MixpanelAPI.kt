// Stand-in for com.mixpanel.android.mpmetrics (MixpanelAPI): one instance per project token,
// which keeps every tracked event (name and properties) in memory; nothing is sent anywhere.
package com.mixpanel.android.mpmetrics

import android.content.Context
import org.json.JSONObject

class MixpanelAPI private constructor(val token: String?) {
    class Event(val name: String, val properties: JSONObject?)

    val events = ArrayList<Event>()

    fun track(eventName: String, properties: JSONObject?) {
        events.add(Event(eventName, properties))
    }

    companion object {
        private val instances = HashMap<String?, MixpanelAPI>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?, token: String?): MixpanelAPI = instances.getOrPut(token) { MixpanelAPI(token) }
    }
}

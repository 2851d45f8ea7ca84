// Stand-in for the Facebook SDK app events (com.facebook.appevents.AppEventsLogger): app
// activations are not reported anywhere here.
package com.facebook.appevents

import android.content.Context

object AppEventsLogger {
    @JvmStatic
    fun activateApp(context: Context?) {}
}

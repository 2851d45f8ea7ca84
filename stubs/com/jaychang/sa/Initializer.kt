// Stand-in for com.jaychang.sa (SimpleAuth's Initializer): holds the application Context for code
// that has none at hand. Like the library, which starts itself with the app, it needs no call from
// the app: unless set, it answers the running Application.
package com.jaychang.sa

import android.content.Context

object Initializer {
    private var appContext: Context? = null

    @get:JvmName("context")
    @set:JvmName("context")
    var context: Context
        get() = appContext ?: Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        set(value) { appContext = value }

    @JvmStatic
    fun getContext(): Context = context
}

// Stand-in for com.jaychang.sa (SimpleAuth's Initializer): holds the application Context for code
// that has none at hand. It must be set once at start-up (Initializer.context = application).
package com.jaychang.sa

import android.content.Context

object Initializer {
    @get:JvmName("context")
    @set:JvmName("context")
    lateinit var context: Context

    @JvmStatic
    fun getContext(): Context = context
}

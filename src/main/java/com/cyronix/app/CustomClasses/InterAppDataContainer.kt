package com.cyronix.app.CustomClasses

/**
 * Process-wide holder for objects handed from one screen to the next that are too big for an
 * intent. Values stay until clear() is called.
 */
class InterAppDataContainer private constructor() {
    private val extras = HashMap<String, Any?>()

    fun putExtra(key: String, value: Any?) {
        extras[key] = value
    }

    fun hasExtra(key: String): Boolean = extras.containsKey(key)

    fun getExtra(key: String): Any? = extras[key]

    fun clear() {
        extras.clear()
    }

    companion object {
        @JvmField
        val instance = InterAppDataContainer()

        fun getInstance() = instance
    }
}

// Stand-in for Firebase core (com.google.firebase.FirebaseApp): initializeApp only records the
// application context; there is no Firebase project behind it.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            if (instance == null) instance = FirebaseApp(context.applicationContext)
            return instance
        }
    }
}

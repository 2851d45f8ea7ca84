/*
 * Sets up process-wide state at app start by registering a receiver for connectivity-change
 * broadcasts, then applying cache settings with the Realm schema version kept in TempMemory.
 */
package com.cyronix.app

import android.app.Application
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.Services.ConnectivityReceiver
import com.torvirel.base.GlobalValues.TempMemory

class CyronixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerReceiver(ConnectivityReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        Helper.setCacheSettings(this, TempMemory.realmSchemaVersion)

    }

}

package com.cyronix.app.CustomClasses

import android.content.Context
import android.net.ConnectivityManager

import java.net.Inet4Address
import java.net.NetworkInterface

object Utils {
    /**
     * True when the active connection is the mobile network rather than Wi-Fi.
     */
    fun isUsingMobileData(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
    }

    /**
     * The device's first non-loopback IPv4 or IPv6 address, or "" when there is none.
     */
    fun getIPAddress(useIPv4: Boolean): String {
        try {
            for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                for (address in networkInterface.inetAddresses) {
                    if (!address.isLoopbackAddress && (address is Inet4Address) == useIPv4) {
                        // An IPv6 address may end in a zone such as "%wlan0".
                        return address.hostAddress.substringBefore('%')
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}

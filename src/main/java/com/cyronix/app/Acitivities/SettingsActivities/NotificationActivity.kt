/*
 * Shows the user's notifications by fetching user data with a Get and, on the UI thread, hiding
 * the loader and passing the notification entry to NotificationsAdapter.
 */
package com.cyronix.app.Acitivities.SettingsActivities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.cyronix.app.Acitivities.SettingsActivities.Adapters.NotificationsAdapter
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.base.Views.NotificationItem

class NotificationActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        APICallsV2.General.accessUserData(FuelCallMethod.Get, callback = {success, exception, msg, memberAttributes ->

            runOnUiThread {

                findViewById<LottieAnimationView>(R.id.loaderView).visibility = View.GONE

                // The loader is hidden whenever the callback arrives; the success flag is not
                // checked, so the list appears only if attributes come back.
                if (memberAttributes != null && memberAttributes.isNotEmpty()) {

                    for (item in memberAttributes) {

                        if (item.second == DirectoryType.notificationItems) {

                            // Each attribute is a pair of payload and DirectoryType. For
                            // notificationItems, the payload is itself a pair of the item list and
                            // a number, and the number is passed less one, so 3 becomes 2.
                            val adapter = NotificationsAdapter((item.first as Pair<*, *>).first as List<NotificationItem>,
                                ((item.first as Pair<*, *>).second as Number).toInt() - 1)
                            findViewById<RecyclerView>(R.id.settingsRecyclerView).adapter = adapter
                            findViewById<RecyclerView>(R.id.settingsRecyclerView).layoutManager = LinearLayoutManager(this)
                            findViewById<RecyclerView>(R.id.settingsRecyclerView).adapter!!.notifyDataSetChanged()

                        }

                    }

                }

            }

        })

    }

    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

}

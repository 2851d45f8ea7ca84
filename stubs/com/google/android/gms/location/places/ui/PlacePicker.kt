// Stand-in for the legacy place picker (com.google.android.gms.location.places.ui.PlacePicker),
// which Google has shut down: IntentBuilder builds the pick request; whatever answers it returns the
// picked point as the result intent's "latitude"/"longitude" extras (optionally "name", "address"),
// and getPlace turns those into a Place (named by its coordinates when no name is given).
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng

object PlacePicker {
    class IntentBuilder {
        fun build(activity: Activity) = Intent("com.google.android.gms.location.places.ui.PICK_PLACE")
    }

    @JvmStatic
    fun getPlace(context: Context, data: Intent?): Place {
        val point = LatLng(data!!.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0))
        return Place(data.getStringExtra("name") ?: "%.4f, %.4f".format(point.latitude, point.longitude), data.getStringExtra("address"), point)
    }
}

// Stand-in for Maps SDK model classes (com.google.android.gms.maps.model: LatLng, Marker,
// MarkerOptions): a point, a marker placed on a GoogleMap, and what a marker is made from.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    internal var at: LatLng? = null
    internal var label: String? = null
    fun position(latLng: LatLng) = apply { at = latLng }
    fun title(title: String?) = apply { label = title }
}

class Marker internal constructor(private val map: GoogleMap, val position: LatLng, val title: String?) {
    fun remove() = map.removeMarker(this)
}

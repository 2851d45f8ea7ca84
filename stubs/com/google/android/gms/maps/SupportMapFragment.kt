// Stand-in for the Maps SDK (com.google.android.gms.maps: SupportMapFragment, GoogleMap,
// OnMapReadyCallback, UiSettings, CameraUpdate, CameraUpdateFactory): a fragment whose view is a
// plain map face (no tiles) in Web Mercator around the camera target. It draws the markers added,
// turns a long press into the pressed LatLng for the long-click listener, and a tap on a marker
// goes to the marker-click listener (centring on it unless the listener returns true).
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sinh

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class UiSettings {
    /**
     * Nothing reads this flag, so no zoom buttons ever show, unlike the Maps SDK, which draws them
     * when it is on.
     */
    var isZoomControlsEnabled = true
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap internal constructor(private val view: View) {
    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng)
    }

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    val uiSettings = UiSettings()
    /**
     * Setting this shows no location dot or button and checks no permission, unlike the Maps SDK,
     * which does both and throws a SecurityException without location permission.
     */
    var isMyLocationEnabled = false
    internal val markers = ArrayList<Marker>()
    private var camera = CameraUpdate(LatLng(0.0, 0.0), 2f)
    private var longClickListener: OnMapLongClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null

    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) {
        longClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun addMarker(options: MarkerOptions) = Marker(this, options.at!!, options.label).also { markers.add(it); view.invalidate() }

    internal fun removeMarker(marker: Marker) {
        markers.remove(marker)
        view.invalidate()
    }

    fun animateCamera(update: CameraUpdate) {
        // The camera jumps to the target at once, while the Maps SDK animates the move.
        camera = update
        view.invalidate()
    }

    private val worldSize get() = 256 * view.resources.displayMetrics.density * Math.pow(2.0, camera.zoom.toDouble())

    private fun world(p: LatLng): PointF {
        val s = sin(Math.toRadians(p.latitude))
        return PointF(((p.longitude + 180) / 360 * worldSize).toFloat(), ((0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * worldSize).toFloat())
    }

    internal fun toScreen(p: LatLng): PointF {
        val w = world(p)
        val c = world(camera.target)
        return PointF(w.x - c.x + view.width / 2f, w.y - c.y + view.height / 2f)
    }

    internal fun longPressAt(x: Float, y: Float) {
        val c = world(camera.target)
        val wx = c.x + x - view.width / 2f
        val wy = c.y + y - view.height / 2f
        val lng = wx / worldSize * 360 - 180
        val lat = Math.toDegrees(atan(sinh(PI * (1 - 2 * wy / worldSize))))
        longClickListener?.onMapLongClick(LatLng(lat, lng))
    }

    internal fun tapAt(x: Float, y: Float) {
        val hit = markers.lastOrNull { toScreen(it.position).let { p -> hypot(p.x - x, p.y - y) < 48 } } ?: return
        if (markerClickListener?.onMarkerClick(hit) != true) animateCamera(CameraUpdate(hit.position, camera.zoom))
    }
}

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    fun getMapAsync(callback: OnMapReadyCallback) {
        val m = map
        if (m == null) waiting.add(callback) else requireView().post { callback.onMapReady(m) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapFace(requireContext()).also { face ->
            map = face.map
            waiting.forEach { cb -> face.post { cb.onMapReady(face.map) } }
            waiting.clear()
        }

    /**
     * This face has no tiles and no pan or pinch gestures; it handles only a long press and a tap
     * on a marker.
     */
    private class MapFace(context: Context) : View(context) {
        val map = GoogleMap(this)
        private var downX = 0f
        private var downY = 0f
        private val pin = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
        private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 32f }

        init {
            setBackgroundColor(Color.rgb(229, 227, 223))
            setOnLongClickListener { map.longPressAt(downX, downY); true }
            setOnClickListener { map.tapAt(downX, downY) }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) { downX = event.x; downY = event.y }
            return super.onTouchEvent(event)
        }

        override fun onDraw(canvas: Canvas) {
            for (m in map.markers) {
                val p = map.toScreen(m.position)
                canvas.drawCircle(p.x, p.y, 16f, pin)
                m.title?.let { canvas.drawText(it, p.x, p.y - 24f, label) }
            }
        }
    }
}

package com.cyronix.app.Acitivities.GetMeSomewhereActivity

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.SecondaryActivity
import com.cyronix.app.AppRun
import com.cyronix.app.R
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GetMeSomewhereV2ActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    @Before fun reset() = AppRun.reset()

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        AppRun.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.04; longitude = 31.23; time = System.currentTimeMillis() })
        val home = AppRun.launch() as HomeActivity
        var btn: View? = null
        AppRun.settle { btn = all(home.window.decorView).firstOrNull { it.id == R.id.homeItemBtn && it.isShown }; btn != null }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) btn!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        val hub = AppRun.start<SecondaryActivity>(AppRun.nextStarted()!!)
        hub.findViewById<View>(R.id.getMeSomewhereButton).performClick()
        val gms = AppRun.start<GetMeSomewhereV2Activity>(AppRun.nextStarted()!!)
        AppRun.settle(2)
        AppRun.show(gms)
        val map = gms.findViewById<View>(R.id.map).let { (it as? ViewGroup)?.getChildAt(0) ?: it }
        println("map " + map + " " + map.width + "x" + map.height)
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.width / 2f + 40, map.height / 2f, 0))
        AppRun.settle(2)
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.width / 2f + 40, map.height / 2f, 0))
        AppRun.show(gms)
        gms.findViewById<View>(R.id.goBtn).performClick()
        AppRun.settle { false }
        println(AppRun.nextStarted())
        AppRun.show(gms)
    }
}

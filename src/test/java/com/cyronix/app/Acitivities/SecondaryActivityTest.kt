/*
 * Tests the hub screen that home's row button opens. For a signed-in user it opens timed
 * listening, or the destination screen once fine location is granted. For a guest it starts
 * nothing and shows the guest message instead.
 */
package com.cyronix.app.Acitivities

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import com.cyronix.app.Acitivities.GetMeSomewhereActivity.GetMeSomewhereV2Activity
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.at
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.rows
import com.cyronix.app.Acitivities.HomePageActivities.HomeKit.tap
import com.cyronix.app.Acitivities.LimitedTimeActivity.LimitedTimeActivity
import com.cyronix.app.AppRun
import com.cyronix.app.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecondaryActivityTest {
    @Before fun setUp() = AppRun.reset()

    /** Home's first row button, and the hub it opens. */
    private fun hub(guest: Boolean): SecondaryActivity {
        // Builds home either as a guest or as a signed-in user, which decides how the hub reacts.
        val home = HomeKit.home(guest)
        // Taps homeItemBtn in the row at adapter position 1, and the hub is started from the
        // intent this records.
        tap(at(rows(home), 1).findViewById(R.id.homeItemBtn))
        return AppRun.start(AppRun.nextStarted()!!)
    }

    @Test
    fun signedInUsersGoOnToTimedListeningOrWithLocationToADestination() {
        val hub = hub(guest = false)
        hub.findViewById<View>(R.id.limitedTimeButton).performClick()
        assertEquals(LimitedTimeActivity::class.java.name, AppRun.nextStarted()!!.component!!.className)
        hub.findViewById<View>(R.id.getMeSomewhereButton).performClick()
        // Get-me-somewhere first asks for permission, which Robolectric records as a started
        // intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppRun.nextStarted()!!.action)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(hub).lastRequestedPermission.requestedPermissions.single())
        // Answering request code 1 with a grant completes the navigation.
        hub.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(GetMeSomewhereV2Activity::class.java.name, AppRun.nextStarted()!!.component!!.className)
    }

    @Test
    fun guestsGetTheMessageInstead() {
        val hub = hub(guest = true)
        hub.findViewById<View>(R.id.limitedTimeButton).performClick()
        hub.findViewById<View>(R.id.getMeSomewhereButton).performClick()
        // Neither button starts anything for a guest.
        assertNull(AppRun.nextStarted())
        assertTrue(AppRun.texts(hub).contains(hub.getString(R.string.string_message_guest)))
    }
}

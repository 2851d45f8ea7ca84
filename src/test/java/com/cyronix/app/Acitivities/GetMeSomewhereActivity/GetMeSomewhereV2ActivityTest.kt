/*
 * Robolectric tests for GetMeSomewhereV2Activity. The user is located, presses a map point or
 * picks a place, chooses a transport mode, and Go asks for a travel time, curates for it, and
 * opens PlaylistV2Activity. The playlists are handed over through InterAppDataContainer. Helpers
 * drive the map with raw touch events, wait for rows and dialogs, and read results from the
 * started Intent, the Realm UserAddress rows and the server's "/users" presets. lastLocation,
 * selectedIndex, the container and APIMemoryV2 are reached through their classes, so reset()
 * clears some of them and open() waits for a location.
 */
package com.cyronix.app.Acitivities.GetMeSomewhereActivity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ceryle.radiorealbutton.RadioRealButtonGroup
import com.cyronix.app.Acitivities.GetMeSomewhereActivity.Adapters.UserSavedLocationV2Adapter
import com.cyronix.app.Acitivities.PlaylistActivity.PlaylistV2Activity
import com.cyronix.app.Acitivities.SecondaryActivity
import com.cyronix.app.AppRun
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.GoogleCalls
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.UserAddress
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** Timed listening by destination: the travel time from here to a chosen or saved place, curated. */
@RunWith(RobolectricTestRunner::class)
class GetMeSomewhereV2ActivityTest {
    /**
     * A getter, so it reads RuntimeEnvironment's current application each time it is used.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by open(). Helpers that read it before the first open() throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var screen: GetMeSomewhereV2Activity
    /**
     * A getter, so after another open() it finds the list on the new screen.
     */
    private val rows get() = screen.findViewById<RecyclerView>(R.id.locationRecyclerView)

    @Before
    fun reset() {
        AppRun.reset()
        // Cleared so open() waits for a new fix. A test that never calls locateAt keeps it null,
        // as the no-location test asserts.
        GetMeSomewhereV2Activity.lastLocation = null
        InterAppDataContainer.instance.clear()
        // Granted by default. The hub test denies it to check the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Depth-first list of a view and all its descendants, each parent before its children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Android's last known location, which the location stand-in hands on. */
    private fun locateAt(lat: Double, lng: Double) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Enables GPS and sets a last fix at the given coordinates, stamped now. It must run
        // before open() to be the place the screen starts from.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
    }

    /** The hub's get-me-somewhere button, then the screen it opens, once the map has placed the user. */
    private fun open(hub: SecondaryActivity) {
        hub.findViewById<View>(R.id.getMeSomewhereButton).performClick()
        screen = AppRun.start(AppRun.nextStarted()!!)
        // The settle result is ignored, so without a location open() returns after waiting and
        // lastLocation stays null.
        AppRun.settle { GetMeSomewhereV2Activity.lastLocation != null }
    }

    private fun hub() = AppRun.start<SecondaryActivity>(Intent(app, SecondaryActivity::class.java))

    /** A long press on the map, dx pixels east of its centre (the user's place once located). */
    private fun pressMap(dx: Float) {
        val face = screen.supportFragmentManager.findFragmentById(R.id.map)!!.requireView()
        val t = SystemClock.uptimeMillis()
        // Down and up share downTime t at the same point, with a settle between them, so the map
        // sees one held press. The first test shows that 120 px east of 31.23 lands at a longitude
        // of 31.27 and some digits.
        face.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, face.width / 2f + dx, face.height / 2f, 0))
        AppRun.settle(1)
        face.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, face.width / 2f + dx, face.height / 2f, 0))
    }

    /** 0 driving, 1 transit, 2 bicycling, 3 walking. */
    private fun mode(index: Int) = screen.findViewById<RadioRealButtonGroup>(R.id.transportationSelectoion).getChildAt(index).performClick()

    private fun go() = screen.findViewById<View>(R.id.goBtn).performClick()

    /** The row at a position, once laid out again after a change. */
    private fun row(position: Int): View {
        var row: View? = null
        // Polls until the holder at that adapter position is laid out. row!! then throws if it
        // never appeared.
        AppRun.settle { row = rows.findViewHolderForAdapterPosition(position)?.itemView; row != null }
        return row!!
    }

    /**
     * Reads every adapter item's name through row(), in adapter order.
     */
    private fun rowTexts() = (0 until rows.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.locationNameTextView).text.toString() }

    /** Picks the named item of the list dialog a row opened. */
    private fun choose(item: String) {
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Picks the list dialog item whose text equals the given item.
        dialog.clickOnItem(dialog.items.indexOfFirst { it == item })
        AppRun.settle(1)
    }

    /** The playlists PlaylistV2Activity was opened with. */
    @Suppress("UNCHECKED_CAST")
    private fun opened(): ArrayList<Playlist> {
        var next: Intent? = null
        // Polls until some activity has been started. That Intent must be for PlaylistV2Activity.
        assertTrue(AppRun.settle { next = AppRun.nextStarted(); next != null })
        assertEquals(PlaylistV2Activity::class.java.name, next!!.component!!.className)
        // The playlists come through the container under KEY_PLAYLIST, not the Intent. Clearing it
        // makes the next opened() read only new ones.
        val playlists = InterAppDataContainer.instance.getExtra(KEY_PLAYLIST) as ArrayList<Playlist>
        InterAppDataContainer.instance.clear()
        // Each playlist's duration must fit the requested time. For example, a request of 600
        // allows 1 to 600.
        assertTrue(playlists.isNotEmpty() && playlists.all { it.playlistDuration in 1..APIMemoryV2.curationRequestedDuration })
        return playlists
    }

    /**
     * Sorted address ids of the cached UserAddress rows. In these tests Home is saved as 1 and Gym
     * as 3.
     */
    private fun cached() = Realm.getDefaultInstance().where(UserAddress::class.java).findAll().map { it.addressID }.sorted()

    /** The preset kinds the server holds for the signed-in user. */
    private fun onServer(): List<Int> {
        // Asks the test server directly with the stored bearer token. preset_category is read from
        // each user_presets entry and sorted, so order doesn't matter.
        val c = URL(AppRun.server.url + "/users").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + RealmManager.Get.UserPreferences.userCredentials.accessToken)
        val presets = JSONObject(c.inputStream.reader().readText()).getJSONObject("data").getJSONArray("user_presets")
        return (0 until presets.length()).map { presets.getJSONObject(it).getInt("preset_category") }.sorted()
    }

    @Test
    fun goCuratesForTheTravelTimeToThePressedPointByTheChosenModeAndOpensThePlaylists() {
        AppRun.signIn()
        locateAt(30.04, 31.23)
        val home = AppRun.launch()
        var button: View? = null
        // Walks the whole view tree until a shown homeItemBtn exists, since the button may sit
        // inside nested lists.
        AppRun.settle { button = all(home.window.decorView).firstOrNull { it.id == R.id.homeItemBtn && it.isShown }; button != null }
        // A down and up delivered straight to the button act as a tap, which starts the hub that
        // open() is given.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) button!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        open(AppRun.start(AppRun.nextStarted()!!))
        assertTrue(screen.getString(R.string.your_location) in AppRun.texts(screen))

        pressMap(120f)
        val place = screen.findViewById<TextView>(R.id.endLocationTextView).text.toString()
        // The place text reads "lat, lng" with four decimals. A press 120 px east moves the
        // longitude from 31.23 to 31.27 and some digits, and the latitude stays 30.04 and some
        // digits.
        assertTrue(place, place.matches(Regex("30\\.04\\d\\d, 31\\.27\\d\\d")))
        mode(3)
        go()
        opened()
        val walking = APIMemoryV2.curationRequestedDuration
        // The curation asks for exactly the trip time that the route answer produced.
        assertEquals(GoogleCalls.tripTime, walking)
        val asked = JSONObject(GoogleCalls.responseReceived)
        // The route request carries the origin as "lat,lng" with no space, and the destination as
        // chosenLat and chosenLong joined the same way.
        assertEquals("30.04,31.23", asked.getJSONArray("origin_addresses").getString(0))
        assertEquals("${screen.chosenLat},${screen.chosenLong}", asked.getJSONArray("destination_addresses").getString(0))

        // The same trip by bicycle (15 km/h against 5) takes a third of the time.
        mode(2)
        go()
        opened()
        // A delta of 1.0 allows for rounding. For example, 2700 walking expects 900, give or take
        // 1.
        assertEquals(walking / 3.0, APIMemoryV2.curationRequestedDuration.toDouble(), 1.0)
    }

    @Test
    fun theRouteIsFoundWhereTheDeviceWritesDecimalsWithAComma() {
        val locale = Locale.getDefault()
        // The default locale is shared by the whole JVM, so the finally block restores it even
        // when an assertion fails. Under GERMANY, decimals format with a comma, like "30,04".
        Locale.setDefault(Locale.GERMANY)
        try {
            AppRun.signIn()
            locateAt(30.04, 31.23)
            open(hub())
            pressMap(120f)
            mode(3)
            go()
            opened()
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun goWithoutAPlaceOrALocationOrARouteForTheModeShowsAMessage() {
        AppRun.signIn()
        open(hub())
        assertNull(GetMeSomewhereV2Activity.lastLocation)
        // Neither a location nor a place exists yet, so Go only shows the choose_location message.
        go()
        assertTrue(screen.getString(R.string.choose_location) in AppRun.texts(screen))
        // Waits for that message to go away before pressing again, so the next check sees a new
        // message.
        AppRun.settle { screen.getString(R.string.choose_location) !in AppRun.texts(screen) }
        pressMap(40f)
        go()
        assertTrue(screen.getString(R.string.choose_location) in AppRun.texts(screen))
        // A pressed point without a location still gives the message and starts no activity.
        assertNull(AppRun.nextStarted())

        // Located: a short drive fits no episode (the server's message, no playlists); a place
        // picked 111 km north is too far to walk but a drive.
        locateAt(30.04, 31.23)
        open(hub())
        pressMap(40f)
        go()
        // A 40 px drive is only a few minutes. The server's message is shown and no playlist
        // screen starts.
        assertTrue(AppRun.settle { AppRun.texts(screen).any { it.startsWith("Nothing fits in 3 minutes") } })
        assertNull(AppRun.nextStarted())
        screen.findViewById<View>(R.id.endLocationTextView).performClick()
        // The place field starts a place picker for a result. Both the for-result record and
        // nextStarted() are consumed here.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", AppRun.nextStarted()!!.action)
        // A latitude of 31.04 is one degree north of the located 30.04. The name and address are
        // shown as "name\naddress".
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra("latitude", 31.04).putExtra("longitude", 31.23).putExtra("name", "Tanta").putExtra("address", "Gharbia"))
        assertEquals("Tanta\nGharbia", screen.findViewById<TextView>(R.id.endLocationTextView).text.toString())
        mode(3)
        go()
        assertTrue(AppRun.settle { screen.getString(R.string.couldnt_find_time_using_this_mode_of_transportation) in AppRun.texts(screen) })
        // After a failed lookup the spinner layer is hidden again.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.spinnerLayer).visibility)
        mode(0)
        go()
        opened()
        // Driving succeeds, and the requested time is above 4 * 3600 = 14,400.
        assertTrue(APIMemoryV2.curationRequestedDuration > 4 * 3600)
    }

    @Test
    fun aPresetIsSavedWithTheDestinationAndASavedPlaceCuratesAtOnceUntilALongPressDeletesIt() {
        AppRun.signIn()
        locateAt(30.04, 31.23)
        open(hub())
        // A fresh screen has three rows: the home, office and other-places prompts, looked up by
        // resource name.
        assertEquals(listOf("save_as_home", "save_as_office", "other_places").map { screen.getString(screen.resources.getIdentifier(it, "string", screen.packageName)) }, rowTexts())
        mode(3)

        row(2).performClick()
        // Row 2 offers the kinds to save. Choosing Gym selects row 2 until Go saves it.
        assertEquals(listOf("Home", "Work", "Gym"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        choose("Gym")
        assertEquals(2, UserSavedLocationV2Adapter.selectedIndex)
        pressMap(120f)
        go()
        opened()
        val gym = Realm.getDefaultInstance().where(UserAddress::class.java).equalTo("addressID", 3).findFirst()!!
        // Go saved the Gym preset with id 3 and type "3", at the pressed point's coordinates.
        assertEquals(listOf("Gym", "3", screen.chosenLat, screen.chosenLong), listOf(gym.addressName, gym.addressType, gym.addressLat, gym.addressLong))
        assertEquals(listOf(3), cached())

        // Selecting row 0 and pressing Go at another point saves Home as id 1, next to Gym, both
        // cached and on the server.
        row(0).performClick()
        assertEquals(0, UserSavedLocationV2Adapter.selectedIndex)
        pressMap(-100f)
        go()
        opened()
        assertEquals(listOf(1, 3), cached())
        assertEquals(listOf(1, 3), onServer())

        // Back on a new screen: the saved places curate at once for their own coordinates.
        open(hub())
        mode(3)
        // On a new screen, saved Home replaces its prompt and a fourth saved_places row appears.
        assertEquals("Home", rowTexts()[0])
        assertEquals(screen.getString(R.string.saved_places), rowTexts()[3])
        row(2).performClick()
        // Gym is now saved, so row 2 offers only Work.
        assertEquals(listOf("Work"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        row(3).performClick()
        // Choosing a saved place curates at once for its own coordinates, without Go.
        choose("Gym")
        opened()
        assertEquals("${gym.addressLat},${gym.addressLong}", JSONObject(GoogleCalls.responseReceived).getJSONArray("destination_addresses").getString(0))
        row(0).performClick()
        // The saved Home row also curates at once.
        opened()

        // A long press on the saved-places row, then Gym, then confirming, deletes Gym. The list
        // falls back to three rows, and only Home remains cached and on the server.
        row(3).performLongClick()
        choose("Gym")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppRun.settle { rows.adapter!!.itemCount == 3 })
        assertEquals(listOf(1), cached())
        assertEquals(listOf(1), onServer())
    }

    @Test
    fun unsavedRowsToggleAPresetIsKeptWhenItsTripFitsNothingAndALongPressDeletesIt() {
        AppRun.signIn()
        locateAt(30.04, 31.23)
        open(hub())
        row(1).performClick()
        assertEquals(1, UserSavedLocationV2Adapter.selectedIndex)
        // Clicking the selected row again clears the selection to -1.
        row(1).performClick()
        assertEquals(-1, UserSavedLocationV2Adapter.selectedIndex)
        row(0).performClick()
        pressMap(40f)
        go()
        // The short trip fits nothing, so no playlist opens. The Home preset is still saved in the
        // cache and on the server.
        assertTrue(AppRun.settle { AppRun.texts(screen).any { it.startsWith("Nothing fits in") } })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.spinnerLayer).visibility)
        assertNull(AppRun.nextStarted())
        assertEquals(listOf(1), cached())
        assertEquals(listOf(1), onServer())

        open(hub())
        assertEquals("Home", rowTexts()[0])
        // A long press on a saved Home row goes straight to the confirm dialog. Deleting it brings
        // back the save_as_home prompt.
        row(0).performLongClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppRun.settle { rowTexts()[0] == screen.getString(R.string.save_as_home) })
        assertEquals(listOf<Int>(), cached())
        assertEquals(listOf<Int>(), onServer())
    }

    @Test
    fun theHubOpensTheScreenOnlyForAMemberWhoGrantsTheLocation() {
        AppRun.signIn()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val hub = hub()
        hub.findViewById<View>(R.id.getMeSomewhereButton).performClick()
        // With the permission denied, the button requests it instead of opening the screen.
        val asked = shadowOf(hub).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppRun.nextStarted()!!.action)
        // The result handler is called directly. A denial shows location_permission_needed and
        // starts nothing.
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(hub.getString(R.string.location_permission_needed) in AppRun.texts(hub))
        assertNull(AppRun.nextStarted())
        // A grant then starts GetMeSomewhereV2Activity.
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(GetMeSomewhereV2Activity::class.java.name, AppRun.nextStarted()!!.component!!.className)

        // As a guest, both the get-me-somewhere and limited-time buttons only show the guest
        // message and start nothing.
        TempMemory.isGuest = true
        val guest = hub()
        guest.findViewById<View>(R.id.getMeSomewhereButton).performClick()
        guest.findViewById<View>(R.id.limitedTimeButton).performClick()
        assertTrue(guest.getString(R.string.string_message_guest) in AppRun.texts(guest))
        assertNull(AppRun.nextStarted())
    }
}

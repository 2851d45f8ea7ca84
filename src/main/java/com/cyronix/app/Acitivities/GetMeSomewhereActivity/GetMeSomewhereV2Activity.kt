/*
 * Lets the user pick a destination by long-pressing the map, using the place picker or choosing
 * from a saved-location list, then turns the trip into a playlist. On the go button it asks
 * GoogleCalls for a travel time from the device's last known location with the selected transport
 * mode, requests a curated playlist of that length and opens PlaylistV2Activity. onCreate copies
 * the activity, context, list, transport selector and spinner into companion fields, so the
 * companion functions work only after onCreate has run. The map arrives asynchronously in
 * onMapReady, which then starts the location lookup. placeMarkerOnMap writes destinationMarker,
 * chosenLat and chosenLong, and goBtnClick reads them.
 */
package com.cyronix.app.Acitivities.GetMeSomewhereActivity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.ceryle.radiorealbutton.RadioRealButtonGroup
import com.cyronix.app.Acitivities.GetMeSomewhereActivity.Adapters.UserSavedLocationV2Adapter
import com.cyronix.app.Acitivities.PlaylistActivity.PlaylistV2Activity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.R
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.irozon.alertview.AlertActionStyle
import com.irozon.alertview.AlertStyle
import com.irozon.alertview.AlertView
import com.irozon.alertview.objects.AlertAction
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.GlobalValues.GoogleCalls
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.PresetsCache
import com.torvirel.cache.CacheV2.Tables.TutorialsPlayedCache
import com.torvirel.cache.CacheV2.Tables.UserAddress
import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.RoundedRectangle
import io.realm.Realm
import io.realm.kotlin.where
import java.util.Locale

/**
 * The activity is its own map-ready callback and marker-click listener, so the map fragment and
 * the map call back into this instance.
 */
class GetMeSomewhereV2Activity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    private var currentToast : Toast?=null
    private lateinit var map: GoogleMap
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Stays null until a destination is placed; goBtnClick treats null as no destination chosen.
     */
    private var destinationMarker: Marker? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * These getters call findViewById on every access, so they return views only after
     * setContentView has run.
     */
    private val endLocationTextView get() = findViewById<TextView>(R.id.endLocationTextView)
    private val userLocationTextView get() = findViewById<TextView>(R.id.userLocationTextView)
    private val goBtn get() = findViewById<View>(R.id.goBtn)

    companion object {
        // Shared by all instances and set only by setUpMap's success listener; it stays null when
        // no last location was ever delivered, and goBtnClick then refuses to start.
        var lastLocation: Location? = null
        // Index-aligned with the buttons of transportationSelection: position 0 gives "driving"
        // and position 3 gives "walking".
        private var modesOfTransportation = listOf("driving", "transit", "bicycling", "walking")

        // Reads a lateinit field, so calling this before onCreate has assigned
        // transportationSelection throws UninitializedPropertyAccessException.
        fun getModeOfTransportation(): String {
            return modesOfTransportation[transportationSelection.position]
        }

        private lateinit var transportationSelection: RadioRealButtonGroup
        private lateinit var spinnerLayer: RelativeLayout
        lateinit var currentContext: Context
        // Builds the entries for the saved-location list: a home entry, an office entry, an "other
        // places" header and, when needed, a "saved places" header, giving 3 or 4 items. Each
        // entry is a fresh UserAddress built with its constructor, not the Realm row itself, so
        // the list stays readable after this method closes its Realm instance.
        fun loadAddresses():ArrayList<UserAddress>{
            val userAddresses = ArrayList<UserAddress>()
            val realm = Realm.getDefaultInstance()

            val otherLocations = realm.where<UserAddress>().findAll()

            // Number of stored addresses already shown as the home/work entries
            var homeCache : UserAddress
            var offset = 1
            try{
                // findFirst returns null when no home row exists; the !! then throws, and the
                // catch below builds a placeholder instead.
                homeCache = realm.where<UserAddress>().equalTo("addressType", "1").findFirst()!!
                val userAddressModel = UserAddress()
                userAddressModel.addressID = homeCache.addressID
                userAddressModel.addressType = "1"
                userAddressModel.addressName = currentContext.getString(R.string.save_as_home)
                userAddressModel.addressLat = homeCache.addressLat
                userAddressModel.addressLong = homeCache.addressLong
                userAddressModel.addressServerID = homeCache.addressServerID
                userAddresses.add(userAddressModel)

            }
            catch (e:Exception){
                // Placeholder home entry with empty coordinates and fixed IDs of 1, shown so the
                // user can still save a home address.
                val userAddressModel = UserAddress()
                userAddressModel.addressID = 1
                userAddressModel.addressType = "1"
                userAddressModel.addressName = currentContext.getString(R.string.save_as_home)
                userAddressModel.addressLat = ""
                userAddressModel.addressLong = ""
                userAddressModel.addressServerID = 1
                userAddresses.add(userAddressModel)
                // No stored home row, so it does not count toward the offset.
                offset = 0
            }
            var workCache : UserAddress
            try{
                // As with home, a missing office row makes the !! throw, and the catch below
                // supplies the placeholder with IDs of 2.
                workCache = realm.where<UserAddress>().equalTo("addressType", "2").findFirst()!!
                val userAddressModel = UserAddress()
                userAddressModel.addressID = workCache.addressID
                userAddressModel.addressType = "1"
                userAddressModel.addressName = currentContext.getString(R.string.save_as_office)
                userAddressModel.addressLat = workCache.addressLat
                userAddressModel.addressLong = workCache.addressLong
                userAddressModel.addressServerID = workCache.addressServerID
                userAddresses.add(userAddressModel)
                // A stored office row counts toward the offset.
                offset += 1
            }
            catch (e : Exception){
                val userAddressModel = UserAddress()
                userAddressModel.addressID = 2
                userAddressModel.addressType = "0"
                userAddressModel.addressName = currentContext.getString(R.string.save_as_office)
                userAddressModel.addressLat = ""
                userAddressModel.addressLong = ""
                userAddressModel.addressServerID = 2
                userAddresses.add(userAddressModel)
            }
            // Separator entries for other and saved places
            val myLocation = UserAddress()
            // Header rows use -1 as both IDs, unlike the home and office entries, which carry
            // stored IDs or the fixed 1 and 2.
            myLocation.addressID = -1
            myLocation.addressType = "0"
            myLocation.addressName = currentContext.getString(R.string.other_places)
            myLocation.addressLat = ""
            myLocation.addressLong = ""
            myLocation.addressServerID = -1
            userAddresses.add(myLocation)
            // The "saved places" header appears only when rows exist beyond home and office.
            // Example: home, office and one more stored row give size 3 and offset 2, so 3 > 2
            // adds the header. With no home or office row, offset is 0 and any stored row adds it.
            if (otherLocations.size > offset) {
                val otherPlaces = UserAddress()
                otherPlaces.addressID = -1
                otherPlaces.addressType = "0"
                otherPlaces.addressName = currentContext.getString(R.string.saved_places)
                otherPlaces.addressLat = ""
                otherPlaces.addressLong = ""
                otherPlaces.addressServerID = -1
                userAddresses.add(otherPlaces)
            }
            // Closed before returning; this is possible only because every returned entry is a new
            // object rather than a managed row.
            realm.close()
            return userAddresses
        }

        // Shows a confirmation dialog. On yes it removes the entry locally by addressID, then
        // sends a backend delete. When that callback fires it rebuilds the list on the UI thread,
        // whatever the outcome passed to it.
        fun deletionDisclaimer(itemToDelete: UserAddress, itemPosition: Int) {
            val alert = AlertView(currentActivity.getString(R.string.oh_oh), currentActivity.getString(R.string.delete_location_message), AlertStyle.DIALOG)
            alert.addAction(AlertAction(currentActivity.getString(R.string.string_yes), AlertActionStyle.DEFAULT, { alertAction ->
                // Remove locally and on the backend, then reload the list
                RealmManager.Delete.Session.removePresetFromDB(itemToDelete.addressID)
                APICallsV2.General.accessUserData(FuelCallMethod.Delete, null, null, null, null, null, itemToDelete, null, null,
                        null, null, null, null, null, { _, _, _, _ ->
                    currentActivity.runOnUiThread {
                        // A fresh adapter is built from loadAddresses instead of removing one row,
                        // so the list reflects the Realm contents after the deletion.
                        val adapter = UserSavedLocationV2Adapter(loadAddresses(), currentActivity)
                        locationRecyclerView.adapter = adapter
                        locationRecyclerView.layoutManager = LinearLayoutManager(currentContext, RecyclerView.VERTICAL, false)
                        locationRecyclerView.isNestedScrollingEnabled = false
                        locationRecyclerView.adapter!!.notifyDataSetChanged()
                    }
                })
            }))

            // The cancel action has an empty handler, so nothing is deleted.
            alert.addAction(AlertAction(currentActivity.getString(R.string.string_cancel), AlertActionStyle.DEFAULT, { alertAction ->}))
            alert.show(currentActivity)
        }

        lateinit var currentActivity: AppCompatActivity

        lateinit var locationRecyclerView: RecyclerView

        // Posts to the UI thread, so network callbacks on other threads can call this and
        // hideLoader.
        fun showLoader(){
            currentActivity.runOnUiThread {
                spinnerLayer.visibility = View.VISIBLE
            }
        }

        fun hideLoader(){
            currentActivity.runOnUiThread {
                spinnerLayer.visibility = View.GONE
            }
        }
    }

    /**
     * These two codes separate the permission result from the place-picker result in the callbacks
     * below.
     */
    val LOCATION_PERMISSION_REQUEST_CODE = 1
    val PLACE_PICKER_REQUEST = 2
    /**
     * The first-run tutorial in onCreate is shown only while this is true.
     */
    var enableTutorials = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_me_somewhere_v2)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
        }

        // Resets the shared selection to -1, which goBtnClick reads as no preset chosen and so
        // takes the plain route branch.
        UserSavedLocationV2Adapter.selectedIndex = -1
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationRecyclerView = findViewById(R.id.locationRecyclerView)
        // The companion fields must be set before loadAddresses runs below, because it reads
        // currentContext for its strings.
        currentActivity = this
        currentContext = this
        transportationSelection = findViewById(R.id.transportationSelectoion)
        spinnerLayer = findViewById(R.id.spinnerLayer)
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady fires later, and map is lateinit, so nothing may touch map before that
        // callback.
        mapFragment.getMapAsync(this)

        FlurryFunctions.sendFlurryEvent(this, "[Android] Get Me Somewhere")

        val userAddresses = loadAddresses()
        val adapter = UserSavedLocationV2Adapter(userAddresses, this)

        locationRecyclerView.adapter = adapter
        locationRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        locationRecyclerView.isNestedScrollingEnabled = false
        locationRecyclerView.adapter!!.notifyDataSetChanged()

        endLocationTextView.setOnClickListener {
            loadPlacePicker()
        }

        // Runs once just before the first draw, when views have their measured sizes, which
        // setUpTutorial needs to size its highlight shapes.
        endLocationTextView.doOnPreDraw{
            val realm = Realm.getDefaultInstance()
            val tutorialsAlreadyPlayed = realm.where<TutorialsPlayedCache>().findFirst()
            if(tutorialsAlreadyPlayed != null && enableTutorials){
                if(!tutorialsAlreadyPlayed.hasPlayedOverGetMeSomewhere) {
                    // The played flag is written before the tutorial starts, so it will not show
                    // again even if the user leaves during it.
                    realm.executeTransaction {
                        tutorialsAlreadyPlayed.hasPlayedOverGetMeSomewhere = true
                    }
                    setUpTutorial()
                }
            }
            realm.close()


        }
    }

    /**
     * Builds a four-step spotlight tutorial over the destination field, the transport selector,
     * the saved-location list and the map, in that order. All overlays are inflated from the same
     * layout. Each step's text is filled in when the previous step's close button is tapped and
     * spotlight.next() moves on. The last step swaps close_target for close_spotlight, which
     * finishes the tour and shows the go button again.
     */
    fun setUpTutorial(){
        val targetList = ArrayList<Target>()
        val target1View = FrameLayout(this)
        val target1 = layoutInflater.inflate(R.layout.layout_target, target1View)

        targetList.add(Target.Builder()
                .setAnchor(endLocationTextView as View)
                .setShape(RoundedRectangle((endLocationTextView.height + 15f), (endLocationTextView.width + 25f), 2f))
                .setOverlay(target1)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {}
                    override fun onEnded() {}
                })
                .build())

        val target2View = FrameLayout(this)
        val target2 = layoutInflater.inflate(R.layout.layout_target, target2View)

        targetList.add(Target.Builder()
                .setAnchor(transportationSelection as View)
                .setShape(RoundedRectangle((transportationSelection.height + 15f), (transportationSelection.width + 25f), 2f))
                .setOverlay(target2)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {
                    }

                    override fun onEnded() {

                    }
                })
                .build())

        val target3View = FrameLayout(this)
        val target3 = layoutInflater.inflate(R.layout.layout_target, target3View)

        targetList.add(Target.Builder()
                .setAnchor(locationRecyclerView as View)
                .setShape(RoundedRectangle(locationRecyclerView.height + 5f, locationRecyclerView.width + 5f, 2f))
                .setOverlay(target3)
                .setOnTargetListener(object : OnTargetListener{
                    override fun onEnded() {}
                    override fun onStarted() {}
                })
                .build()
        )

        val target4View = FrameLayout(this)
        val target4 = layoutInflater.inflate(R.layout.layout_target, target4View)

        targetList.add(Target.Builder()
                .setAnchor(mapFragment.requireView())
                .setShape(RoundedRectangle(10f + mapFragment.requireView().height, 20f + mapFragment.requireView().width, 2f))
                .setOverlay(target4)
                .setOnTargetListener(object : OnTargetListener{
                    override fun onEnded() {}
                    override fun onStarted() {}
                })
                .build()
        )

        val spotlight = Spotlight.Builder(this)
                .setTargets(targetList)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.spotlightBackground))
                .setDuration(1000L)
                .setAnimation(DecelerateInterpolator(2F))
                .setOnSpotlightListener(object : OnSpotlightListener {
                    override fun onStarted() {}
                    override fun onEnded() {}
                })
                .build()
        spotlight.start()
        // The go button stays hidden until close_spotlight is tapped, so a trip cannot start while
        // the overlay covers the screen.
        goBtn.visibility = View.INVISIBLE

        val target1Text = target1.findViewById<TextView>(R.id.custom_text)
        val target2Text = target2.findViewById<TextView>(R.id.custom_text)
        val target3Text = target3.findViewById<TextView>(R.id.custom_text)
        val target4Text = target4.findViewById<TextView>(R.id.custom_text)

        target1Text.text = getString(R.string.end_location_notice)
        target1.findViewById<View>(R.id.close_target).setOnClickListener {
            spotlight.next()
            target2Text.text = getString(R.string.transportation_mode_notice)
        }

        target2.findViewById<View>(R.id.close_target).setOnClickListener {
            spotlight.next()
            target3Text.text = getString(R.string.saved_location_notice)
        }

        target3.findViewById<View>(R.id.close_target).setOnClickListener {
            spotlight.next()
            target4Text.text = getString(R.string.location_manually_notice)
            // The final overlay gets an opaque text background because it sits over the map
            // instead of over plain layout.
            target4Text.setBackgroundColor(ContextCompat.getColor(this, R.color.spotlightBackground))
            target4.findViewById<View>(R.id.close_spotlight).visibility = View.VISIBLE
            target4.findViewById<View>(R.id.close_target).visibility = View.INVISIBLE
        }

        target4.findViewById<View>(R.id.close_spotlight).setOnClickListener {
            spotlight.finish()
            goBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the spinner, then needs both a placed destination and a known device location;
     * otherwise it hides the spinner and asks the user to choose a location. With no preset
     * selected it goes straight to the travel time lookup. With a preset selected it first saves
     * the destination under that preset, then does the same lookup.
     */
    fun goBtnClick(view: View){
        val spinnerLayer = findViewById<RelativeLayout>(R.id.spinnerLayer)
        spinnerLayer.visibility = View.VISIBLE
        if(destinationMarker != null && lastLocation != null) {
            if (UserSavedLocationV2Adapter.selectedIndex == -1) {
                // The origin is sent as Double.toString values at full precision, while the
                // destination uses the 3-decimal chosenLat and chosenLong.
                GoogleCalls.findTravelTime(lastLocation!!.latitude.toString(), lastLocation!!.longitude.toString(), chosenLat, chosenLong, modesOfTransportation[transportationSelection.position]) { withSuccess ->
                    val tripTime = GoogleCalls.tripTime
                    // A missing trip time or a time of 0 is treated as failure, just like an
                    // unsuccessful call.
                    if (withSuccess && (tripTime != null && tripTime != 0)) {
                        runOnUiThread {
                            Log.i("CyronixCuration", "Trying to curate for ${GoogleCalls.tripTime}")
                            APICallsV2.Post.curateTimefull(GoogleCalls.tripTime!!) { isSuccessful, success, msg, curatedPlaylist, playlistUsed ->
                                runOnUiThread {
                                    hideLoader()
                                    if (isSuccessful) {
                                        this.findViewById<RelativeLayout>(R.id.spinnerLayer).visibility = View.GONE
                                        // The playlist is stored in the shared
                                        // InterAppDataContainer under KEY_PLAYLIST before the
                                        // playlist screen is started, not passed in the intent.
                                        InterAppDataContainer.instance!!.putExtra(KEY_PLAYLIST, playlistUsed!!)
                                        val intent = Intent(this, PlaylistV2Activity::class.java)
                                        startActivity(intent)
                                    }
                                    // A non-empty server message is shown whether or not curation
                                    // succeeded.
                                    if (msg != null  && msg.isNotEmpty()) createMessage(this, getString(R.string.oh_oh), msg)
                                }
                            }
                        }
                    } else {
                        runOnUiThread {
                            hideLoader()
                            createMessage(this, getString(R.string.oh_oh), getString(R.string.couldnt_find_time_using_this_mode_of_transportation))
                        }
                    }

                }
            } else {
                // Save the chosen preset location locally and on the backend, then curate for the trip
                val presetRealm = Realm.getDefaultInstance()
                // Presets are looked up by list position plus one, so selectedIndex 2 reads
                // presetID 3; the !! below throws if no such preset exists.
                val presetToAdd = presetRealm.where<PresetsCache>().equalTo("presetID", UserSavedLocationV2Adapter.selectedIndex + 1).findFirst()
                val copyRealmCache = UserAddress()
                copyRealmCache.addressID = presetToAdd!!.presetID
                copyRealmCache.addressName = presetToAdd.presetName
                // The preset's ID, written as a string, serves as the address type.
                copyRealmCache.addressType = presetToAdd.presetID.toString()
                copyRealmCache.addressLat = chosenLat
                copyRealmCache.addressLong = chosenLong
                // The preset's fields are copied into a new object before the Realm closes, since
                // a managed row cannot be read after its Realm instance is closed.
                presetRealm.close()

                val currentUserLocations = RealmManager.Get.UserPreferences.getUserSavedLocation()
                // The new address is appended to the stored list and the whole list is saved back.
                currentUserLocations.add(copyRealmCache)

                RealmManager.Set.UserPreferences.saveUserLocations(currentUserLocations)

                APICallsV2.General.accessUserData(FuelCallMethod.Post, null, null, null, null, null, copyRealmCache, null, null,
                        null, null, null, null, null, { _, _, _, _ ->
                    GoogleCalls.findTravelTime(lastLocation!!.latitude.toString(), lastLocation!!.longitude.toString(), chosenLat, chosenLong, modesOfTransportation[transportationSelection.position]) { withSucces ->
                        val tripTime = GoogleCalls.tripTime
                        if (withSucces && (tripTime != null && tripTime != 0)) {
                            APICallsV2.Post.curateTimefull(GoogleCalls.tripTime!!) { isSuccessful, success, msg, curatedPlaylist, playlistUsed ->
                                runOnUiThread {
                                    if (msg != null && msg.isNotEmpty()) createMessage(this, getString(R.string.oh_oh), msg )
                                    this.findViewById<RelativeLayout>(R.id.spinnerLayer).visibility = View.GONE
                                    if (isSuccessful) {
                                        InterAppDataContainer.instance!!.putExtra(KEY_PLAYLIST, playlistUsed!!)
                                        startActivity(Intent(this, PlaylistV2Activity::class.java))
                                    }
                                }
                            }
                        } else {
                            runOnUiThread {
                                hideLoader()
                                createMessage(this, getString(R.string.oh_oh), getString(R.string.couldnt_find_time_using_this_mode_of_transportation))
                            }
                        }
                    }
                })
            }
        }
        else{
            // The spinner is hidden again because it was made visible at the top of this method.
            spinnerLayer.visibility = View.GONE
            createMessage(this, getString(R.string.oh_oh), getString(R.string.choose_location))
        }
    }

    /**
     * Stores the map, then registers the marker-click and long-press listeners before setUpMap,
     * which may need the permission flow.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map.uiSettings.isZoomControlsEnabled = false

        map.setOnMarkerClickListener(this)

        map.setOnMapLongClickListener { latLng ->
            this.runOnUiThread {
                placeMarkerOnMap(latLng)
                // The field shows 4 decimals in the default locale, while chosenLat keeps 3
                // decimals in US format. Example: latitude 40.712776 displays as 40.7128 but is
                // stored as 40.713.
                endLocationTextView.setText("${"%.4f".format(destinationMarker!!.position.latitude)}, ${"%.4f".format(destinationMarker!!.position.longitude)}")
            }
        }
        setUpMap()
    }

    /**
     * Without fine-location permission it requests it and returns; onRequestPermissionsResult
     * calls this again once it is granted. The location fetch then runs.
     */
    private fun setUpMap() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
            return
        }

        map.isMyLocationEnabled = true

        // Tied to this activity, so the listener is dropped when the activity stops. A null
        // location leaves lastLocation and the map unchanged.
        fusedLocationClient.lastLocation.addOnSuccessListener(this) { loc ->
            loc?.let {
                this.runOnUiThread {
                    lastLocation = it
                    userLocationTextView.setText(getString(R.string.your_location))
                    val currentLatLong = LatLng(it.latitude, it.longitude)
                    placeMyLocationMarkerOnMap(currentLatLong)
                    // Zoom level 12, the same as for destination markers.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLong, 12f))
                }
            }
        }
    }

    /**
     * Empty until placeMarkerOnMap runs, and formatted with a dot decimal separator by that
     * method.
     */
    var chosenLat = ""
    var chosenLong = ""
    private fun placeMarkerOnMap(location: LatLng) {
        // The earlier destination marker is removed, so at most one destination marker is shown.
        destinationMarker?.remove()
        val markerOptions = MarkerOptions().position(location)
        destinationMarker = map.addMarker(markerOptions)
        // String.format is given Locale.US, so chosenLat and chosenLong always use a dot as the
        // decimal separator.
        chosenLat = String.format(Locale.US, "%.3f", destinationMarker!!.position.latitude)
        chosenLong = String.format(Locale.US, "%.3f", destinationMarker!!.position.longitude)
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 12f))
    }

    /**
     * This marker is not kept in a field, unlike destinationMarker, so nothing removes it later.
     */
    private fun placeMyLocationMarkerOnMap(location: LatLng) {
        val markerOptions = MarkerOptions().position(location)
        markerOptions.title(getString(R.string.my_location))
        map.addMarker(markerOptions)
    }

    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    /**
     * The pick comes back through onActivityResult with PLACE_PICKER_REQUEST. If Play services is
     * missing or needs repair, the exception is only printed and no picker opens.
     */
    private fun loadPlacePicker() {

        val builder = PlacePicker.IntentBuilder()

        try {
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }

    }

    /**
     * Returning false lets the map run its default behavior: centering on the marker and showing
     * its info window.
     */
    override fun onMarkerClick(p0: Marker?): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and other request codes leave the destination unchanged.
        if (requestCode == PLACE_PICKER_REQUEST
                && resultCode == Activity.RESULT_OK) {

            val place = PlacePicker.getPlace(this, data)
            // The field shows the place name and its address on two lines.
            var addressText = place.name.toString()
            addressText += "\n" + place.address
            endLocationTextView.setText(addressText)
            val latLong = place.latLng
            // Placing the marker also sets chosenLat and chosenLong from the picked place.
            placeMarkerOnMap(latLong)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, since one permission was requested. On denial nothing
        // happens, and the map stays without a device location.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setUpMap()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Hides the spinner left visible by goBtnClick when the user comes back from the playlist
        // screen.
        hideLoader()
    }
}

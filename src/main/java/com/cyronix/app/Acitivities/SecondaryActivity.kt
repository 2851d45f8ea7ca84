/*
 * Screen offering two options: a duration option that opens LimitedTimeActivity and a destination
 * option that opens GetMeSomewhereV2Activity. Both open only for users who are not guests; guests
 * get a message instead. onCreate colours the system bars, logs a Flurry event, may ask for
 * phone-state access and looks up the views. onPostResume then styles the buttons, so those
 * lookups must already have run. The destination option needs fine location: if it is missing, the
 * permission is requested and onRequestPermissionsResult finishes the launch. A spinner layer is
 * shown before that launch and hidden again in onRestart.
 */
package com.cyronix.app.Acitivities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.cyronix.app.Acitivities.GetMeSomewhereActivity.GetMeSomewhereV2Activity
import com.cyronix.app.Acitivities.LimitedTimeActivity.LimitedTimeActivity
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager

import mehdi.sakout.fancybuttons.FancyButton

import org.json.JSONObject

class SecondaryActivity : AppCompatActivity() {

    private lateinit var btnsLayout: LinearLayout
    /**
     * Nullable views filled in onCreate; the !! uses in other methods assume onCreate has already
     * run.
     */
    private var getMeSomewhereBtn: FancyButton? = null
    private var limitedTimeBtn: FancyButton? = null
    private var spinnerLayer: RelativeLayout? = null

    /**
     * Checked in onRequestPermissionsResult so that only the location request triggers the launch;
     * the phone-state request uses 10 instead.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secondary)

        // Bar colours can only be set from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed
        // for them to take effect, so older devices keep the theme colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
        }

        FlurryFunctions.sendFlurryEvent(this, "[Android] Timed Option")

        askForPermission()

        btnsLayout = findViewById(R.id.btnsLayout)
        limitedTimeBtn = findViewById(R.id.limitedTimeButton)
        getMeSomewhereBtn = findViewById(R.id.getMeSomewhereButton)
        spinnerLayer = findViewById(R.id.transitionSpinnerActivity_layer)
    }

    /**
     * Sets labels, font and icon layout on both buttons; because onPostResume calls it, it is
     * reapplied on every return to this screen.
     */
    fun stylizeButtons(){
        limitedTimeBtn!!.text = getString(R.string.how_much_time)
        getMeSomewhereBtn!!.text = getString(R.string.get_me_somewhere_title)

        limitedTimeBtn!!.setCustomTextFont("fonts/poppins_bold.ttf")
        getMeSomewhereBtn!!.setCustomTextFont("fonts/poppins_bold.ttf")

        limitedTimeBtn!!.iconImageObject.scaleType = ImageView.ScaleType.CENTER
        limitedTimeBtn!!.iconPosition = 3
        // These LayoutParams take pixels, not dp, so the icon's physical size changes with screen
        // density.
        limitedTimeBtn!!.iconImageObject.layoutParams = LinearLayout.LayoutParams(200,200)

        getMeSomewhereBtn!!.iconImageObject.scaleType = ImageView.ScaleType.CENTER
        getMeSomewhereBtn!!.iconPosition = 3
        getMeSomewhereBtn!!.iconImageObject.layoutParams = LinearLayout.LayoutParams(200,200)

    }

    /**
     * Opens LimitedTimeActivity for users who are not guests, and sends analytics first only when
     * DeveloperOptions.enableAnalyticsLogging is on.
     */
    fun goToLimitedTime(view: View){


        if(!TempMemory.isGuest) {

            if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest){

                // The same user ID and email go to Flurry as a string map and to Mixpanel as JSON,
                // with fixed Spot and Source values.
                val userInfo = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(userInfo.userID.toString())

                val map = mapOf(
                    Pair<String, String>("User",userInfo?.userID.toString()),
                    Pair<String, String?>("Email",userInfo?.userEmail),
                    Pair<String, String>("Spot","Timed (Duration) option"),
                    Pair<String, String>("Source", "Home"))

                FlurryFunctions.sendFlurryEventWithParams(applicationContext,"Duration option", map)

                val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

                val props = JSONObject()
                props.put("User", userInfo.userID.toString())
                props.put("Email", userInfo.userEmail)
                props.put("Spot", "Timed (Duration) option")
                props.put("Source", "Home")

                mixpanel.track("Duration option", props)
            }

            val myintent = Intent(this, LimitedTimeActivity::class.java)

            startActivity(myintent)
        }
        else{
            // Guests stay on this screen and see only the message.
            createMessage(this, getString(R.string.oh_oh), getString(R.string.string_message_guest))
        }

    }

    /**
     * Opens the destination flow for users who are not guests, but only once fine location has
     * been granted.
     */
    fun goToGetMeSomewhere(view: View){

        if(!TempMemory.isGuest) {

            // When location is missing, nothing starts here; the launch continues in
            // onRequestPermissionsResult after the user answers.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
            } else{
                // The spinner covers the screen while the next activity starts; onRestart hides it
                // when the user comes back.
                spinnerLayer!!.visibility = View.VISIBLE

                if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest){


                    val userInfo = RealmManager.Get.UserPreferences.userCredentials
                    FlurryAgent.setUserId(userInfo.userID.toString())

                    val map = mapOf(
                            Pair<String, String>("User",userInfo?.userID.toString()),
                            Pair<String, String?>("Email",userInfo?.userEmail),
                            Pair<String, String>("Spot","Timed (Destination) option"),
                            Pair<String, String>("Source", "Home"))

                    FlurryFunctions.sendFlurryEventWithParams(applicationContext,"Destination option", map)

                    val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

                    val props = JSONObject()
                    props.put("User", userInfo.userID.toString())
                    props.put("Email", userInfo.userEmail)
                    props.put("Spot", "Timed (Destination) option")
                    props.put("Source", "Home")

                    mixpanel.track("Destination option", props)
                }

                var myintent = Intent(this, GetMeSomewhereV2Activity::class.java)
                startActivity(myintent)

            }
        }
        else{
            createMessage(this, getString(R.string.oh_oh), getString(R.string.string_message_guest))
        }
    }

    /**
     * Lets a layout view act as a back button by passing the click on to the normal back handling.
     */
    fun onBackArrowClick(view: View){
        onBackPressed()
    }

    /**
     * onRestart runs when this activity comes back from being stopped, such as after the opened
     * activity closes, which clears the spinner shown before the launch.
     */
    override fun onRestart(){
        super.onRestart()
        spinnerLayer!!.visibility = View.GONE
    }

    override fun onPostResume() {
        super.onPostResume()

        stylizeButtons()
    }

    /**
     * Requests READ_PHONE_STATE only when the system says a rationale should be shown, and then
     * only after the dialog's OK is pressed. If access is missing and no rationale is due, as on
     * the very first ask, nothing is requested.
     */
    private fun askForPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                var builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.string_phone_permission))
                // Request code 10 is not checked in onRequestPermissionsResult, so the user's
                // answer has no follow-up in this class.
                builder.setPositiveButton(getString(R.string.string_okay)) { dialog, which ->
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 10)
                }
                builder.show()
            }
        }
    }

    /**
     * Handles only the location request. An empty grantResults, as when the request is cancelled,
     * counts as denied and shows the message. On grant it shows the spinner and launches, like
     * goToGetMeSomewhere does, but sends no analytics events.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                spinnerLayer!!.visibility = View.VISIBLE
                val myintent = Intent(this, GetMeSomewhereV2Activity::class.java)
                startActivity(myintent)
            } else {
                createMessage(this, getString(R.string.oh_oh), getString(R.string.location_permission_needed))
            }
        }
    }
}

/*
 * Developer settings screen with four switches bound to global DeveloperOptions flags. onCreate
 * copies the current flags onto the switches. onChangeClick writes them back, asks for the
 * playlist to be reloaded and opens HomeActivity. The endpoint switch is inverted relative to its
 * flag.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.R
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.TempMemory

class DeveloperActivity : AppCompatActivity() {

    private var endpointSwitch: Switch? = null
    private var paymentSwitch: Switch? = null
    private var languageSwitch: Switch? = null
    private var cyronixFeaturesSwitch: Switch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer)
        endpointSwitch = findViewById(R.id.endpointSwitch)
        paymentSwitch = findViewById(R.id.paymentSwitch)
        languageSwitch = findViewById(R.id.languageSwitch)
        cyronixFeaturesSwitch = findViewById(R.id.cyronixFeaturesSwitch)

        // The endpoint switch is checked when deploymentEndPoint is false: a true flag shows as
        // unchecked.
        endpointSwitch!!.isChecked = !DeveloperOptions.deploymentEndPoint
        paymentSwitch!!.isChecked = DeveloperOptions.premiumEnabled
        languageSwitch!!.isChecked = DeveloperOptions.isMultiLingual
        cyronixFeaturesSwitch!!.isChecked = DeveloperOptions.enableCyronixFeatures
    }

    fun onChangeClick(view: View) {
        // Inverts the switch back, so checking the endpoint switch sets deploymentEndPoint to
        // false.
        DeveloperOptions.deploymentEndPoint = !endpointSwitch!!.isChecked
        DeveloperOptions.premiumEnabled = paymentSwitch!!.isChecked
        DeveloperOptions.isMultiLingual = languageSwitch!!.isChecked
        DeveloperOptions.enableCyronixFeatures = cyronixFeaturesSwitch!!.isChecked
        // Flags the playlist for a reload so the home screen picks up the changed options.
        TempMemory.shouldReloadUntimePlaylist = true
        // Starts HomeActivity without finishing this screen, which stays on the back stack.
        startActivity(Intent(this, HomeActivity::class.java))

    }
}

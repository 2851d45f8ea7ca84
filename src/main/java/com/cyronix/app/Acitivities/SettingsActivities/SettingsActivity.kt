/*
 * Builds the settings screen from seven localized labels and seven SettingsOption values, paired
 * by index, which go into a SettingsAdapter shown in a vertical RecyclerView. The adapter handles
 * every row tap, and the back arrow simply delegates to the activity's back handling.
 */
package com.cyronix.app.Acitivities.SettingsActivities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.SettingsActivities.Adapters.SettingsAdapter
import com.cyronix.app.CustomClasses.SettingsOption
import com.cyronix.app.R

class SettingsActivity : AppCompatActivity() {

    var settingsItems : List<String> = emptyList()
    /**
     * The order must match settingsItems entry for entry, because the adapter runs the option at
     * the tapped label's position. A mismatch sends a tap to the wrong action.
     */
    var settingsFunctions : List<SettingsOption> = listOf(SettingsOption.account,
            SettingsOption.prefrences,
            SettingsOption.notifications,
            SettingsOption.about,
            SettingsOption.share,
            SettingsOption.join,
            SettingsOption.signout)



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)


        // Filled in onCreate rather than at declaration because getString needs the activity's
        // resources, which are not available while fields are initialized.
        settingsItems = listOf(
                getString(R.string.string_account),
                getString(R.string.string_preferences),
                getString(R.string.string_notifications),
                getString(R.string.string_about),
                getString(R.string.string_share),
                getString(R.string.string_podcaster),
                getString(R.string.string_sign_out))

        //*****************************
        //*********************** Load Views
        //*****************************

        val itemsAdapter = SettingsAdapter(settingsItems, settingsFunctions) //Making an adapter
        val itemsRecyclerView = findViewById<RecyclerView>(R.id.settingsRecyclerView) //Finding Recycler View
        itemsRecyclerView.adapter = itemsAdapter // setting Adapter
        itemsRecyclerView.layoutManager = LinearLayoutManager(this)
        itemsRecyclerView.adapter!!.notifyDataSetChanged()



    }



    fun onBackArrowClick(view : View){

        onBackPressed()

    }

}

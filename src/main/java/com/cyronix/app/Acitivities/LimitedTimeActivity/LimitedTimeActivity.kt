/*
 * Lets the user pick a session length in minutes, either by dragging a circular seek bar or by
 * tapping a preset cell, and then requests a curated playlist of that length. The seek bar's
 * progress is always 10 below the minutes, so chosenTime = progress + 10. chosenTime and
 * LimitedTimeAdapter.currentChosenValue are written together, and the list is refreshed so the
 * matching preset lights up. The FAB converts minutes to seconds and calls curateTimefull. On
 * reply, it hides the spinner, shows any error and, if a playlist came back, passes it through
 * InterAppDataContainer to PlaylistV2Activity.
 */
package com.cyronix.app.Acitivities.LimitedTimeActivity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.LimitedTimeActivity.Adapters.LimitedTimeAdapter
import com.cyronix.app.Acitivities.PlaylistActivity.PlaylistV2Activity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import io.feeeei.circleseekbar.CircleSeekBar

class LimitedTimeActivity : AppCompatActivity() {


    /**
     * Preset minutes are stored as strings. The adapter matches them by text and parses them with
     * toInt on tap, so each one must be an integer string.
     */
    var timeList = listOf("15", "30", "45", "60", "90", "120", "150")

    companion object {
        var chosenTime = 30
        // The seek bar is held statically so the adapter can move it without an activity
        // reference. It is assigned in onCreate, and calling changeSeekerTo before that throws
        // UninitializedPropertyAccessException.
        private lateinit var timeSeeker : CircleSeekBar

        fun changeSeekerTo(time : Int) {
            // This undoes the listener's +10 offset: 60 minutes sets progress 50.
            timeSeeker.setCurProcess(time - 10)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_limited_time)

        FlurryFunctions.sendFlurryEvent(this, "[Android] Limited Time")


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
        }

        //region Setup Seekbar
        timeSeeker = findViewById(R.id.limitedTimeSeekbar)
        // Progress 20 plus the offset of 10 gives 30 minutes, which matches chosenTime and the
        // "30" preset set just below.
        timeSeeker.setCurProcess(20)
        chosenTime = 30
        LimitedTimeAdapter.currentChosenValue = chosenTime.toString()
        timeSeeker.setOnSeekBarChangeListener { _, curValue ->

            findViewById<TextView>(R.id.timeTextView).text = Helper.formatTimeText(curValue + 10, this)
            // Example: progress 35 gives 45 minutes, so the "45" cell is highlighted after the
            // refresh.
            chosenTime = curValue + 10
            LimitedTimeAdapter.currentChosenValue = chosenTime.toString()
            // The adapter is attached further down in onCreate. The !! throws if this runs while
            // no adapter is attached.
            findViewById<RecyclerView>(R.id.limitedTimeRecyclerView).adapter!!.notifyDataSetChanged()
        }
        //endregion

        //region Setup RecyclerView
        var adapter = LimitedTimeAdapter(timeList, this@LimitedTimeActivity)
        findViewById<RecyclerView>(R.id.limitedTimeRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.limitedTimeRecyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.limitedTimeRecyclerView).adapter!!.notifyDataSetChanged()
        //endregion

    }

    //region OnClick Functions
    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    fun onFabClick(view: View) {
        // Minutes to seconds
        val seconds = chosenTime * 60


        // Show Loading Spinner
        findViewById<RelativeLayout>(R.id.spinnerLayer).visibility = View.VISIBLE

        // seconds (30 minutes becomes 1800) is the unit passed to curateTimefull.
        Log.i("CyronixCuration", "Trying to curate for $seconds")

        // The callback uses only the error message and the playlist. View work inside it is posted
        // with runOnUiThread so it runs on the main thread.
        APICallsV2.Post.curateTimefull(duration = seconds, callback = { _, _, errorMessage, _, playlist ->

            runOnUiThread {

                // Hide Loading Spinner
                findViewById<RelativeLayout>(R.id.spinnerLayer).visibility = View.GONE

                // Show the error, if any
                runOnUiThread {
                    // A null message and an empty message both mean there was no error.
                    if (errorMessage != null && errorMessage != "") {
                        createMessage(this@LimitedTimeActivity, getString(R.string.oh_oh), errorMessage)
                    }
                }

                if (playlist != null) {
                    // The playlist is stored in the shared container under KEY_PLAYLIST, not in
                    // the Intent extras, before the next screen starts.
                    InterAppDataContainer.instance!!.putExtra(KEY_PLAYLIST, playlist)
                    var intent = Intent(this@LimitedTimeActivity, PlaylistV2Activity::class.java)
                    startActivity(intent)
                }

            }
        })


    }
    //endregion
}

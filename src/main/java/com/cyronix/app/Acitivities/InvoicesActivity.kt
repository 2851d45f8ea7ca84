/*
 * Opens the invoices screen with the error message hidden and a shimmer placeholder running, and
 * sends a Flurry event when the screen is created. onResume registers the activity with the audio
 * engine and shows the mini player only when episodes are queued.
 */
package com.cyronix.app.Acitivities

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.MiniAudioPlayerV2
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.R
import android.os.Bundle

class InvoicesActivity : BaseActivity() {

    private var playerLayout: View? = null
    private var invoicesRecyclerView: RecyclerView? = null
    private var errorMessage: View? = null
    private var mShimmerViewContainer: ShimmerFrameLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoices)

        invoicesRecyclerView = findViewById<RecyclerView>(R.id.invoiceRecyclerView)

        errorMessage = findViewById(R.id.errorMessage)


        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)

        playerLayout = findViewById(R.id.player_layout)

        // The error message starts hidden while the shimmer is shown and animating.
        errorMessage!!.visibility = View.GONE

        mShimmerViewContainer!!.visibility = View.VISIBLE
        // start shimmer view
        mShimmerViewContainer!!.startShimmer()

        // Sent from onCreate, so the event is logged once each time the activity is created.
        FlurryFunctions.sendFlurryEvent(this, "[Android] User Invoices" )
    }

    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        AudioPlayerV2Engine.currentActivity = this
        // The mini player is shown and bound only when the engine has queued episodes; otherwise
        // its visibility is not changed here.
        if (AudioPlayerV2Engine.episodesToPlay.isNotEmpty()){
            playerLayout!!.visibility = View.VISIBLE
            MiniAudioPlayerV2.initializeView(playerLayout!!)
        }


    }

    override fun onPause() {
        super.onPause()
        // Only logs, under the "Cyronix" tag, that the activity paused.
        Log.i("Cyronix", "onPause Called")

    }


}

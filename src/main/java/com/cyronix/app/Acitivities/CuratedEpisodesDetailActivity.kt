/*
 * Shows the personal episodes held in APIDataHandler's memory as a vertical RecyclerView list. The
 * views are bound in onCreate, and the adapter gets the list, the player layout and this activity.
 * Each onResume makes this activity the player engine's current activity. If episodes are queued,
 * it also shows and initializes the mini player and pads the list so the player does not cover its
 * end.
 */
package com.cyronix.app.Acitivities

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Adapters.CuratedEpisodesDetailAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.MiniAudioPlayerV2
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APIDataHandler
import android.os.Bundle

class CuratedEpisodesDetailActivity : BaseActivity() {

    private var episodesRecyclerView: RecyclerView? = null

    private var playerLayout: View? = null
    /**
     * Assigned in onCreate, so calling the progress methods before onCreate throws.
     */
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_curated_episodes_detail)

        episodesRecyclerView = findViewById(R.id.episodeRecyclerView)
        playerLayout = findViewById(R.id.player_layout)
        progressBar = findViewById(R.id.progressBar)



        var linearLayoutManager: LinearLayoutManager?


        val episodesReceived = APIDataHandler.Read.readPersonalEpisodesFromMemory()


        // Requires player_layout to exist in the layout, because it is passed on non-null.
        val curatedEpisodesDetailAdapter =
            CuratedEpisodesDetailAdapter(episodesReceived, playerLayout!!,this)

        episodesRecyclerView!!.adapter = curatedEpisodesDetailAdapter


        linearLayoutManager = LinearLayoutManager(this)
        episodesRecyclerView!!.layoutManager = linearLayoutManager

        episodesRecyclerView!!.adapter!!.notifyDataSetChanged()

    }
    /**
     * Public, so other code holding this activity can show or hide the spinner.
     */
    fun showProgressView() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressView() {
        progressBar.visibility = View.GONE
    }

    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {

        super.onBackPressed()

    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the engine refers to whichever activity resumed last.
        AudioPlayerV2Engine.currentActivity = this

        // The mini player is shown only while the play queue has entries, otherwise the layout
        // keeps its XML visibility.
        if(AudioPlayerV2Engine.episodesToPlay.isNotEmpty()) {

            playerLayout!!.visibility = View.VISIBLE
            MiniAudioPlayerV2.initializeView(playerLayout!!)

            // A bottom padding of 180 pixels keeps the last rows above the mini player. It is not
            // reset if the queue later becomes empty.
            episodesRecyclerView!!.setPadding(0, 0, 0, 180)

        }
    }
    override fun onPause() {
        super.onPause()
        Log.i("Cyronix", "onPause Called");
    }
}

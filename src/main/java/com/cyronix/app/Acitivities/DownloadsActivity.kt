package com.cyronix.app.Acitivities

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Adapters.ProviderEpisodeAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2

/**
 * Lists the episodes being downloaded and those already on the device, with the space they take.
 */
class DownloadsActivity : AppCompatActivity() {

    private var episodesRecyclerView: RecyclerView? = null
    private var playerLayout: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)

        episodesRecyclerView = findViewById(R.id.episodesRecycleView)
        episodesRecyclerView!!.layoutManager = LinearLayoutManager(this)
        playerLayout = findViewById(R.id.player_layout)
    }

    /**
     * The list is rebuilt on each resume, so downloads started or removed elsewhere show up.
     */
    override fun onResume() {
        super.onResume()
        AudioPlayerV2Engine.currentActivity = this
        shownActivity = this
        createDownloadList()
    }

    override fun onDestroy() {
        if (shownActivity == this) shownActivity = null
        super.onDestroy()
    }

    /**
     * Scans the downloads folder again and shows running downloads first, then finished ones.
     */
    fun createDownloadList() {
        Downloads.getFiles {
            val episodes = ArrayList(Downloads.currentlyDownloadingEpisodes)
            episodes.addAll(Downloads.downloadedEpisodes)
            episodesRecyclerView!!.adapter = ProviderEpisodeAdapter(episodes, playerLayout, this, true, false, false, findViewById(R.id.rootView))
            findViewById<TextView>(R.id.fileSizeTextView).text = updateDownloadSize()
        }
    }

    fun updateDownloadSize(): String = Downloads.getAllFileSizes()

    companion object {
        private var shownActivity: DownloadsActivity? = null

        /**
         * Called after a download was deleted: the server gets the downloads that remain, and the
         * downloads screen, if open, is rebuilt without it.
         */
        fun removeItem() {
            Downloads.getFiles {
                val episodeIDs = ArrayList((Downloads.currentlyDownloadingEpisodes + Downloads.downloadedEpisodes).map { it.episodeID }.distinct())
                APICallsV2.General.accessUserData(FuelCallMethod.Put, downloadedEpisodes = episodeIDs) { _, _, _, _ -> }
            }
            shownActivity?.createDownloadList()
        }
    }
}

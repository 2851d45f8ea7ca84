/*
 * Queues episode downloads with the system DownloadManager and tracks them per episode in
 * AudioPlayerV2Engine.episodesDownloadInfo. A caller builds the start intent with
 * getDownloadService, which stores the context and adds a zero-progress entry. The service then
 * enqueues the request on its worker thread, writes the returned request ID into that entry and
 * may push every known downloaded episode ID to the API. The companion's helpers look up each
 * episode's request ID to report status or progress, or to cancel it.
 */
package com.cyronix.app.Services

import android.app.DownloadManager
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.Downloads.Downloads
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.BaseHelper
import com.torvirel.base.Views.EpisodeDownloadInfo

class DownloadEpisodeService : IntentService("CyronixDownloadService") {

    companion object {
        private const val DOWNLOAD_PATH = "com.cyronix.app.androiddownloadmanager_DownloadSongService_Download_path"
        private const val DESTINATION_PATH = "com.cyronix.app.androiddownloadmanager_DownloadSongService_Destination_path"
        /**
         * Null until startDownload assigns it. While it is null, checkIfDownloadIsRunning returns
         * false, getProgress returns 0.0 and cancelDownloadTask only clears the lists.
         */
        var downloadManager: DownloadManager? = null
        /**
         * Holds only the ID of the most recently enqueued request; the ID for each episode is kept
         * in its download info entry.
         */
        var requestID: Long? = -1
        var progress = 0.0
        var context: Context? = null

        /**
         * Must run before the service handles the intent, because startDownload reads the context
         * stored here. Calling it twice for one episode adds a second entry, and the ID lookups
         * then use the first one.
         */
        fun getDownloadService(callingClassContext: Context, downloadPath: String, destinationPath: String, episodeID: Int, shouldPostToAPI: Boolean? = true): Intent {
            DownloadEpisodeService.context = callingClassContext
            AudioPlayerV2Engine.episodesDownloadInfo.add(EpisodeDownloadInfo(episodeID, 0, 0.0))
            return Intent(callingClassContext, DownloadEpisodeService::class.java).putExtra(DOWNLOAD_PATH, downloadPath).putExtra(DESTINATION_PATH, destinationPath).putExtra("episodeID", episodeID).putExtra("shouldPostToAPI", shouldPostToAPI).putExtra("downloadID", 1243)
        }

        /**
         * Returns the request ID of the first entry for the episode, or -1 when there is none. The
         * result is 0 while the entry still holds the placeholder from getDownloadService.
         */
        private fun getRequestIDForEpisode(episodeID: Int): Long {
            for (episodeInfo in AudioPlayerV2Engine.episodesDownloadInfo) {
                if (episodeInfo.episodeID == episodeID) {
                    return episodeInfo.requestID
                }
            }
            return -1
        }

        /**
         * Writes the new percentage into every entry for the episode.
         */
        private fun setProgressForEpisode(episodeID: Int, percent: Double) {
            var gotTheEpisode = false
            for (episodeInfo in AudioPlayerV2Engine.episodesDownloadInfo) {
                if (episodeInfo.episodeID == episodeID) {
                    episodeInfo.percentageDownloaded = percent
                    gotTheEpisode = true
                }
            }
            if (!gotTheEpisode) {
                AudioPlayerV2Engine.episodesDownloadInfo.add(EpisodeDownloadInfo(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID, requestID!!, progress))
            }
        }

        /**
         * True while the system reports the request as paused, pending, running or failed. A
         * successful request, or one the DownloadManager no longer lists, gives false unless
         * another entry for the same episode matches.
         */
        fun checkIfDownloadIsRunning(episodeID: Int): Boolean {
            if (downloadManager != null) {
                for (episodeInfo in AudioPlayerV2Engine.episodesDownloadInfo) {
                    if (episodeInfo.episodeID == episodeID) {
                        // To check the download Manager if it's still downloading.
                        val cursor = downloadManager!!.query(DownloadManager.Query().setFilterById(episodeInfo.requestID))
                        if (cursor.moveToFirst()) {
                            // Checking the status of the file in the download manager
                            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            cursor.close()
                            when (status) {
                                DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_FAILED -> return true
                            }
                        } else {
                            cursor.close()
                        }
                    }
                }
            }
            return false
        }

        /**
         * Removes the request from the DownloadManager when a manager exists. It then drops the
         * episode from both the downloading list and the info list, so later progress queries for
         * it return 0.0.
         */
        fun cancelDownloadTask(episodeID: Int) {
            val episodeDownloadID = getRequestIDForEpisode(episodeID)
            if (downloadManager != null)
                downloadManager!!.remove(episodeDownloadID)
            Downloads.currentlyDownloadingEpisodes.removeAll { it.episodeID == episodeID }
            AudioPlayerV2Engine.episodesDownloadInfo.removeAll { it.episodeID == episodeID }
        }

        /**
         * Returns 0.0 when no manager exists, when the episode has no entry, when the system has
         * no row for the request, or when any exception is raised during the query.
         */
        fun getProgress(episodeID: Int): Double {
            val query = DownloadManager.Query()
            if (downloadManager != null) {
                try {
                    val episodeDownloadID = getRequestIDForEpisode(episodeID)
                    if (episodeDownloadID != (-1).toLong()) {
                        query.setFilterById(episodeDownloadID)
                        val cursor = downloadManager!!.query(query)
                        if (cursor.moveToFirst()) {
                            val colTotal = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            val colStatus = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val total = cursor.getInt(colTotal)
                            val current = cursor.getInt(colStatus)
                            cursor.close()
                            // Total is -1 while the size is still unknown, so this episode's last
                            // stored progress value is reused.
                            if (total != -1) {
                                // For example, 2500000 of 10000000 bytes gives 25.0, so the result
                                // is a percentage from 0 to 100 rather than a fraction. The value
                                // is stored back so it can be reused while the total is unknown.
                                progress = (current * 100.0) / total
                            } else {
                                progress = AudioPlayerV2Engine.episodesDownloadInfo.first { it.episodeID == episodeID }.percentageDownloaded
                            }
                            setProgressForEpisode(episodeID, progress)
                            Log.i("CyronixDownloadProgres", "" + progress)
                            return progress
                        }
                        cursor.close()
                    }
                } catch (e: Exception) {
                }
            }
            return 0.0
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. An intent missing either
     * path, or whose download path lacks http, enqueues nothing and leaves the episode's entry
     * with its placeholder request ID.
     */
    override fun onHandleIntent(intent: Intent?) {

        val downloadPath = intent!!.getStringExtra(DOWNLOAD_PATH)
        val destinationPath = intent.getStringExtra(DESTINATION_PATH)
        val episodeID = intent.getIntExtra("episodeID", -1)
        val shouldPostToAPI = intent.getBooleanExtra("shouldPostToAPI", true)

        if (downloadPath != null && destinationPath != null && downloadPath.contains("http")) {
            try {
                startDownload(downloadPath, destinationPath, episodeID, shouldPostToAPI)
            } catch (e: IllegalArgumentException) {
                // Invalid download requests are ignored.
            }
        }
    }

    private fun startDownload(downloadPath: String, destinationPath: String, episodeID: Int, shouldPostToAPI: Boolean) {
        val uri = Uri.parse(downloadPath)
        // The file goes under the app's external files dir, in destinationPath, named by the rule
        // the callers look it up by. This needs context, which is set only by getDownloadService.
        val request = DownloadManager.Request(uri)
        // Allows both Wi-Fi and mobile networks and hides the system download notification.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                .setDestinationInExternalFilesDir(context!!, destinationPath, URLUtil.guessFileName(downloadPath, null, null))
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        requestID = downloadManager!!.enqueue(request)
        Log.i("[Cyronix]", requestID.toString())
        // Writes the new ID into every entry for the episode, replacing the 0 placeholder. If
        // getDownloadService was not called for this episode, no entry is updated and the ID is
        // kept only in requestID.
        for (episodeInfo in AudioPlayerV2Engine.episodesDownloadInfo) {
            if (episodeInfo.episodeID == episodeID) {
                AudioPlayerV2Engine.episodesDownloadInfo[AudioPlayerV2Engine.episodesDownloadInfo.indexOf(episodeInfo)].requestID = requestID!!
            }
        }
        if (shouldPostToAPI) {
            // After Downloads.getFiles runs its callback, this builds one list of IDs. It merges
            // the downloading, downloaded and tracked episodes plus this one, removes duplicates,
            // and sends the list in a PUT to the user data call, whose response is ignored.
            Downloads.getFiles {
                val allDownloads = ArrayList(Downloads.currentlyDownloadingEpisodes)
                allDownloads.addAll(Downloads.downloadedEpisodes)
                val episodeIDs = arrayListOf<Int>()
                allDownloads.forEach { episodeIDs.add(it.episodeID) }
                AudioPlayerV2Engine.episodesDownloadInfo.forEach { episodeIDs.add(it.episodeID) }
                episodeIDs.add(episodeID)
                val allDownloadedEpisodeIDs = BaseHelper.removeDuplicates(episodeIDs)
                Log.i("[Cyronix]", allDownloadedEpisodeIDs.toString())

                APICallsV2.General.accessUserData(FuelCallMethod.Put, downloadedEpisodes = allDownloadedEpisodeIDs) {_, _, _, _ ->

                }
            }
        }
    }

}

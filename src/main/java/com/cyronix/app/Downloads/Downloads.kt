/*
 * Keeps the app's picture of downloaded episodes by comparing the files in one downloads folder
 * against the episodes the Realm cache marks as downloads. setFileDownloadPath must run first,
 * because every other method builds its paths from downloadsPath. getFiles rebuilds the three
 * shared companion lists from scratch on each call and then reports back through its callback. The
 * remaining methods check, delete and total the files in that folder directly.
 */
package com.cyronix.app.Downloads

import android.content.Context
import android.util.Log

import com.cyronix.app.Services.DownloadEpisodeService
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

import io.realm.Realm

import java.io.File
import java.util.ArrayList

class Downloads {

    companion object {
        /**
         * Shared lists that getFiles clears and refills together; downloadedIDs holds the
         * episodeID of each entry in downloadedEpisodes.
         */
        var downloadedEpisodes = ArrayList<Episode>()
        var currentlyDownloadingEpisodes = ArrayList<Episode>()
        var downloadedIDs = ArrayList<Int>()

        /**
         * Empty until setFileDownloadPath runs, so any earlier call works on relative paths.
         */
        private var downloadsPath: String = ""

        fun setFileDownloadPath(context: Context) {
            // Throws if the app-specific external files directory is unavailable, because of the
            // not-null assertion.
            downloadsPath = context.getExternalFilesDir(null)!!.absolutePath + "/Downloads"
        }

        /**
         * Creates the folder if it is missing, then compares names exactly; returns false for an
         * empty or unreadable folder.
         */
        fun doesFileExist(fileName: String): Boolean {
            var fileExists = false
            val folder = File(downloadsPath)

            if (!folder.exists() && !folder.isDirectory) {
                Log.i("[Cyronix]", "Creating downloads folder")
                folder.mkdir()
            }

            val listOfFiles = folder.listFiles()
            if (listOfFiles != null && listOfFiles.isNotEmpty()) {
                for (i in listOfFiles.indices) {
                    if (listOfFiles[i].name == fileName) {
                        fileExists = true
                        break
                    }
                }
            }
            return fileExists
        }

        fun getFiles(callback: (isDoneChecking: Boolean) -> Unit) {
            downloadedEpisodes.clear()
            currentlyDownloadingEpisodes.clear()
            downloadedIDs.clear()
            // Lists the folder before the folder is created, so on a first run files is null and
            // the loop below is skipped.
            val files = File(downloadsPath).listFiles()


            // Opened here and closed only after the callback, so the instance stays open while the
            // callback runs.
            val realm = Realm.getDefaultInstance()
            val downloadedSavedEpisodes =
                RealmManager.Get.Episodes.getDownloadsEpisodes()

            if (files == null) {
                val folder = File(downloadsPath)
                if (!folder.exists() && !folder.isDirectory) {
                    Log.i("Cyronix", "Creating downloads folder")
                }
                folder.mkdir()
            }

            if (files != null && files.isNotEmpty()) {
                for (i in files.indices) {
                    // Each file is checked against each saved episode, so the cost is files times
                    // episodes.
                    for (episode in downloadedSavedEpisodes) {
                        val episodeObject = Episode(
                            episode,
                            episode.downloadID,
                            downloadsPath + "/" + episode.downloadFileName
                        )
                        // Skips episodes already placed in either list, so an episode is added at
                        // most once even though the outer loop revisits it for every file.
                        if (currentlyDownloadingEpisodes.none { it.episodeID == episode.episodeID } && downloadedEpisodes.none { it.episodeID == episode.episodeID }) {
                            // A running download is listed as in progress whatever the current
                            // file name is, and it is caught on the first file checked.
                            if (DownloadEpisodeService.checkIfDownloadIsRunning(episode.episodeID)) {
                                currentlyDownloadingEpisodes.add(episodeObject)
                            } else if (files[i].name == episode.downloadFileName) {
                                downloadedEpisodes.add(episodeObject)
                                downloadedIDs.add(episodeObject.episodeID)
                            }
                        }
                    }
                }
            }

            Log.i("[Cyronix]", "Found ${downloadedEpisodes.size} downloads and ${currentlyDownloadingEpisodes.size} currently downloading")
            // Runs synchronously and always passes true.
            callback(true)
            realm.close()
        }

        /**
         * Only the exact name inside the downloads folder is affected; a missing file is ignored.
         */
        fun deleteFile(fileName: String) {
            val fileToDelete = File(downloadsPath + "/" + fileName)
            if (fileToDelete.exists()) {
                fileToDelete.delete()
            }
        }

        fun deleteAllFiles() {
            val files = File(downloadsPath).listFiles()
            // Logs the folder path before deleting each entry in it; subfolders are not walked.
            Log.i("CyronixDownloads", downloadsPath)
            if (files != null && files.isNotEmpty()) {
                for (i in files.indices) {
                    val fileToDelete = File("$downloadsPath/${files[i].name}")
                    Log.i("CyronixDownloads", "Removed $downloadsPath/${files[i].name}")
                    if (fileToDelete.exists()) {
                        fileToDelete.delete()
                    }
                }
            }
        }

        /**
         * Sums the byte lengths of the top-level entries and formats them with decimal units, 1000
         * bytes per step.
         */
        fun getAllFileSizes(): String {
            val files = File(downloadsPath).listFiles()
            var totalAudioSize = 0L
            if (files != null && files.isNotEmpty()) {
                for (i in files.indices) {
                    totalAudioSize += File("$downloadsPath/${files[i].name}").length()
                }
            }
            var result = totalAudioSize.toDouble()
            // Totals under 1000 keep their exact byte count, for example 512 gives "512 B".
            if (result < 1000.0) return "$totalAudioSize B"
            val unitsToUse = "kMGTPE"
            // Divide by 1000 until the value is below 1000 or the largest unit is reached
            var i = 0
            while (true) {
                result /= 1000.0
                // Example: 1,500,000 bytes becomes 1500 after the first pass, i moves to 1, then
                // 1.5 stops the loop, giving "1.5 MB"; i stops at 5, which is 'E'.
                if (result < 1000.0 || i == 5) break
                i++
            }
            return with(StringBuilder(9)) {
                append(String.format("%.1f ", result))
                append(unitsToUse[i])
                append('B')
            }.toString()
        }
    }
}

/*
 * Reacts to the current episode being deleted. It logs an analytics event naming that episode.
 * Then, on the UI thread, it reloads the download files and sends the server a list of
 * downloaded-episode IDs with that episode removed.
 */
package com.cyronix.app.AudioPlayerV2

import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.Downloads.Downloads
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.BaseHelper
import com.torvirel.cache.CacheV2.Tables.Episode

internal class DeletedEpisodeCallback(
    private val audioPlayer: AudioPlayerV2
) : Function1<Boolean, Unit> {

    override fun invoke(isDeleted: Boolean) {
        FlurryFunctions.sendFlurryEvent(
            audioPlayer,
            "[Android] Deleted Episode ${(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode).episodeName}"
        )

        AudioPlayerV2Engine.currentActivity!!.runOnUiThread {
            Downloads.getFiles { _ ->
                val episodesToCheck = Downloads.currentlyDownloadingEpisodes
                episodesToCheck.addAll(Downloads.downloadedEpisodes)

                // IDs from downloads in progress and finished downloads are merged and
                // deduplicated, so an episode that is in both appears once: [4, 7] plus [7, 9]
                // gives [4, 7, 9].
                val updatedEpisodeIDs = BaseHelper.removeDuplicates(ArrayList(episodesToCheck.map { it.episodeID }))
                // Removing the current episode's ID leaves the IDs to keep. With the current
                // episode 7, the PUT carries [4, 9].
                updatedEpisodeIDs.remove((AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode).episodeID)

                val episodeIDsToDelete = updatedEpisodeIDs

                APICallsV2.General.accessUserData(
                    method = FuelCallMethod.Put,
                    downloadedEpisodes = episodeIDsToDelete
                ) { _, _, _, _ -> }
            }
        }
    }
}

/*
 * Cancels the adapter's episode download and sends the server the remaining downloaded episode
 * IDs. In-progress and finished downloads are merged, deduplicated and stripped of that episode,
 * then the local task is cancelled and the list is sent with PUT to a callback that ignores the
 * result.
 */
package com.cyronix.app.Acitivities.MenuActivity.Adapters

import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.Services.DownloadEpisodeService
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.BaseHelper

class CancelDownloadCallback(private val adapter: MenuAdapter) : Function1<Boolean, Unit> {
    override fun invoke(action: Boolean) {
        // The copy keeps addAll from changing Downloads.currentlyDownloadingEpisodes.
        val allDownloadedEpisodes = ArrayList(Downloads.currentlyDownloadingEpisodes)
        allDownloadedEpisodes.addAll(Downloads.downloadedEpisodes)

        // IDs of all downloaded episodes except the cancelled one
        val downloadIDList = BaseHelper.removeDuplicates(allDownloadedEpisodes.mapTo(ArrayList()) {
            it.episodeID
        })
        // After deduplication the ID appears at most once, so one remove clears it; givenEpisode
        // must be non-null here.
        downloadIDList.remove(adapter.givenEpisode!!.episodeID)

        DownloadEpisodeService.cancelDownloadTask(adapter.givenEpisode!!.episodeID)

        APICallsV2.General.accessUserData(
            FuelCallMethod.Put,
            downloadedEpisodes = downloadIDList,
            callback = EmptyDownloadResultCallback
        )
    }
}

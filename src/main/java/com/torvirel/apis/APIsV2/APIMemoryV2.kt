/*
 * Holds process-wide mutable state for the V2 API layer as one singleton. It keeps pending
 * curation and search requests, curation parameters, cached playlists and episodes, home session
 * entries, player paging, and key, secret and search strings. Every field is a public var, so any
 * caller may read or replace it at any time, and no call order is enforced.
 */
package com.torvirel.apis.APIsV2

import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist

object APIMemoryV2 {
    var curationRequest: CancellableRequest? = null
    var searchRequest: Request? = null

    /**
     * Nullable, yet it starts at 0 rather than null.
     */
    var curationRequestID: Int?  = 0
    var curationRequestedDuration: Int = -1
    var universalCuratedPlaylist: Playlist?  = null
    /**
     * Each entry pairs a payload with the controller type and data type that describe it.
     */
    var currentSessionData : ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>> = ArrayList()
    var userSubscriptionsPlaylist: Playlist?  = null

    var currentPlaylistID = -1
    var currentCustomPlaylistID = -1

    var universalCuratedPodcastEpisodes: ArrayList<Episode> = ArrayList()
    var currentPlayerPage = 1

    var hasDownloads: Boolean = false
    var givenKey: String = ""
    var givenSecret: String = ""
    var searchTerm: String = ""
}

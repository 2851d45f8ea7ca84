/*
 * Realm table caching episode records together with their podcast details and playback fields
 * (date listened, ratio played, skip flag) in one flat row.
 */
package com.torvirel.cache.CacheV2.Tables

import com.torvirel.cache.RealmPrimitives.RealmString
import io.realm.RealmList
import io.realm.RealmObject

/**
 * With no primary key, Realm keeps rows with the same episodeID as separate entries.
 */
open class UserHistoryCache : RealmObject() {
    var episodeID: Int = 0
    var episodeName: String = ""
    var episodeURL: String = ""
    var episodeImageUrl: String = ""
    var episodePostDate: String = ""
    var episodeAuthor: String = ""
    var episodeDuration: Int = 0
    var episodeDescription: String = ""
    /**
     * All four attribute lists hold RealmString entries and start empty on new rows.
     */
    var isAttributes: RealmList<RealmString> = RealmList()
    var hasAttributes: RealmList<RealmString> = RealmList()
    var podcastIsAttributes: RealmList<RealmString> = RealmList()
    var podcastHasAttributes: RealmList<RealmString> = RealmList()
    var episodeDateListened: String = ""
    var episodeRatioPlayed: Double = 0.0
    var episodeUserSkip: Boolean = false
    var episodePodcastID: Int = 0
    var episodePodcastName: String = ""
    var episodePodcastDescription: String = ""
    var episodePodcastImageURL: String = ""
    var episodePodcastTotalListens: Int = -1
}

/*
 * Realm table row holding one podcast language's ID, name and slug.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject

open class PodcastLanguageCache: RealmObject() {
    var podcastLanguageID: Int = -1
    var podcastLanguageName: String = ""
    var podcastLanguageSlug: String = ""
}

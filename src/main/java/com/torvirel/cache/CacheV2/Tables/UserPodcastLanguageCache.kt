/*
 * Realm table storing one language ID per row, without a primary key.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject

open class UserPodcastLanguageCache : RealmObject() {
    var languageID: Int = -1
}

/*
 * Realm table of search terms, one per row, with nothing preventing duplicate terms.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject

open class UserSearchHistory : RealmObject() {
    var searchTerm: String = ""
}

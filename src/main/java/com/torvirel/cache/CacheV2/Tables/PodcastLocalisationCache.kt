/*
 * Realm table row pairing a localisation ID with its name.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject

open class PodcastLocalisationCache: RealmObject() {
    var localisationID: Int = -1
    var localisationName: String = ""
}

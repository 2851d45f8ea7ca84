/*
 * Realm row of seven flags, each false until set, recording which tutorials have played; no
 * primary key is declared, so nothing here limits it to one row.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject

open class TutorialsPlayedCache: RealmObject() {
    var hasPlayedOverGetMeSomewhere:Boolean = false
    var hasPlayedOverLocationPopOver:Boolean = false
    var hasPlayedOverGoogleMaps:Boolean = false
    var hasPlayedOverPlaylists:Boolean = false
    var hasPlayedOverProviders:Boolean = false
    var hasPlayedOverProviderDetails:Boolean = false
    var hasPlayedOverUserHistory:Boolean = false
}

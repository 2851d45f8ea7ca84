/*
 * Realm table storing preset names and URLs, each keyed uniquely by presetID.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PresetsCache: RealmObject() {
    @PrimaryKey var presetID: Int = 0
    var presetName: String = ""
    var presetURL: String = ""
}

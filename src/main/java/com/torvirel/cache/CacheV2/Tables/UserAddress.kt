/*
 * Realm row for a user address keyed by local addressID, with latitude and longitude kept as
 * strings beside a separate server ID.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserAddress: RealmObject() {
    @PrimaryKey
    var addressID:Int = 0
    var addressType:String = ""
    var addressName:String = ""
    var addressLat:String = ""
    var addressLong:String = ""
    var addressServerID:Int = 0
}

/*
 * Stores one interest as a Realm object keyed by interestID, with a name, an image URL and two
 * colour strings that all start empty.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class InterestCache : RealmObject() {

    @PrimaryKey
    var interestID: Int = 0
    var interestName: String
    var interestImageURL: String
    var interestSelectedColor: String
    var interestUnselectedColor: String

    init {
        interestName = ""
        interestImageURL = ""
        interestSelectedColor = ""
        interestUnselectedColor = ""
    }
}

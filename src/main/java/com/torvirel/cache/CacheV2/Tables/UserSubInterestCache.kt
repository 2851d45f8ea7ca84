/*
 * Realm-persisted record of one sub-interest, tied to its parent through parentInterestID, with an
 * image URL and two colour strings.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject

open class UserSubInterestCache: RealmObject() {

    var interestID: Int = 0
    var interestName: String = ""
    var interestImageURL: String = ""
    var parentInterestID: Int = 0
    var interestSelectedColor: String = ""
    var interestUnselectedColor: String = ""
}

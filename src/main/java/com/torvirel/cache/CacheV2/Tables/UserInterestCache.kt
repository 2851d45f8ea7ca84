/*
 * Realm table of interests with name, image URL and selected and unselected colors.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserInterestCache : RealmObject() {
    /**
     * Unique key, so an existing interestID can only be updated.
     */
    @PrimaryKey
    var interestID: Int = 0
    var interestName: String = ""
    var interestImageURL: String = ""
    var interestSelectedColor: String = ""
    var interestUnselectedColor: String = ""
}

/*
 * Realm row for a sub-interest keyed by subInterestID, holding its name, image URL, parent
 * interest ID and selected and unselected colours.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SubInterestCache: RealmObject() {
    @PrimaryKey
    var subInterestID:Int = 0
    var subInterestName:String = ""
    var subInterestImageUrl:String = ""
    var parentInterestID:Int = 0
    var interestSelectedColor:String = ""
    var interestUnselectedColor:String = ""
}

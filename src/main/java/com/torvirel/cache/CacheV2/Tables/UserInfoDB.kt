/*
 * Realm table holding a user's profile, tokens and subscription state, keyed by userID.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserInfoDB : RealmObject() {
    /**
     * As primary key, userID must be unique, so a second insert with the same value must be an
     * update.
     */
    @PrimaryKey
    var userID: Int = 0
    var firstName: String = ""
    var lastName: String = ""
    var userEmail: String = ""
    var accessToken: String = ""
    var refreshToken: String = ""
    var userImage: String = ""
    var isUserVerified: Boolean = false
    var isUserNew: Int = 1
    var isPremium: Boolean = false
    var expiryDate: String = ""
    var renewalDate: String = ""
    var isTrial: Boolean = false
}

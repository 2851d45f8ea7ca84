/*
 * Builds the header maps sent with API requests. basicHeaders is rebuilt on every read and sends
 * "ar" when the chosen language is Arabic, otherwise "en". basicHeadersWithAuthentication adds a
 * bearer token taken from the first stored user record, and falls back to the basic headers if any
 * step throws.
 */
package com.torvirel.apis.APIsV2

import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm

private var partnerID = "0"
private var appBuild = "2"


internal val basicHeaders: Map<String,String> get() {
    val languageHeader =  if (TempMemory.chosenLanguage == "Arabic")
        "ar"
    else
        "en"

    return mapOf(
        "Accept" to "application/json",
        "Content-Type" to "application/json",
        "fa-partner-id" to partnerID,
        "fa-lang" to languageHeader
    )
}

internal val basicHeadersWithAuthentication: Map<String,String> get() {
    var openedRealm: Realm? = null
    try {
        val realm = Realm.getDefaultInstance()
        openedRealm = realm
        val userInfo = realm.where(UserInfoDB::class.java).findFirst()
        var map = basicHeaders
        // With no stored record, userID reads as null, which is not 0, so the build header is left
        // out.
        map += if (userInfo?.userID == 0){
            mapOf(
                "fa-app-build" to appBuild
            )
        } else {
            mapOf()
        }
        map += mapOf(
            "Authorization" to "Bearer ${userInfo?.accessToken}"
        )
        return map
    } catch (e: Exception) {
        e.printStackTrace()
        return basicHeaders
    } finally {
        openedRealm?.close()
    }
}

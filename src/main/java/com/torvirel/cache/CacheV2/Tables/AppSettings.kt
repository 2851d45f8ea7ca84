/*
 * Holds app-wide settings as a Realm object: a chosen language defaulting to "English", three
 * integer settings that start at -1, and a listen total starting at 0.0.
 */
package com.torvirel.cache.CacheV2.Tables

import io.realm.RealmObject

open class AppSettings : RealmObject() {
    var selectedAppLanguage: String
    var shouldPlayLocalContent: Int
    var currentUserLocalisation: Int
    var currentUserPodcastLanguage: Int
    var totalListenTime: Double = 0.0

    init {
        selectedAppLanguage = "English"
        shouldPlayLocalContent = -1
        currentUserLocalisation = -1
        currentUserPodcastLanguage = -1
    }

    fun updateLanguage(language: String) {
        selectedAppLanguage = language
    }
}

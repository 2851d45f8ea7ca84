package com.torvirel.base.GlobalValues

import android.net.Uri

class TempMemory {

    /**
     * Process-wide in-memory state. Nothing here is persisted, so every value returns to these
     * defaults when the process restarts.
     */
    companion object {
        /**
         * Typed Any?, so readers must cast it to the expected type.
         */
        var subscriptionPlaylist : Any? = null
        var link : Uri? = null
        var realmSchemaVersion : Long = 15
        const val nonExistentPodcastID = -1
        const val nonRealisticDuration = -1
        var chosenLanguage = "English" // Used to detect the global language of the app
        var isUserPremium = false // Used as a flag to determine whether a user has premium funcitonality.
        var isGuest = false // Used as a flag to determine whether a user is a guest.
        var shouldOpenPlayer = false // Used as a flag to whether the player should open.
        var initialStartUp = true // Used as a flag to determine whether this is the initial launch.
        var shouldReloadUntimePlaylist = false
        var shouldRefreshHomePage = false
        var isUserOnline = false
    }
}

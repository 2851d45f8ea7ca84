/*
 * Builds placeholder AppSettings and UserInfoDB records with fixed starting values for the cache.
 * Each call constructs and returns a new instance, so a caller can change its copy without
 * changing what later calls return.
 */
package com.cyronix.app.DataIntegrity

import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.UserInfoDB

object Defaults {
    object Cache {



        fun defaultAppSettings() : AppSettings {
            val defaults = AppSettings()
            defaults.currentUserLocalisation = 0
            defaults.currentUserPodcastLanguage = 0
            defaults.selectedAppLanguage = "Not Set"
            // The listen time starts negative and the language fields start at 0, so these values
            // differ from any real accumulated total.
            defaults.totalListenTime = -1.0

            return defaults
        }

        fun defaultUser() : UserInfoDB {
            val defaults = UserInfoDB()
            defaults.userID = 0
            defaults.firstName = "Torvirel"
            defaults.lastName = "User"
            defaults.userEmail = ""
            defaults.accessToken = ""
            defaults.refreshToken = ""
            defaults.userImage = ""
            defaults.isUserVerified = false
            // isUserNew is an Int flag set to 1, unlike the Boolean flags next to it.
            defaults.isUserNew = 1
            defaults.isPremium = false
            defaults.expiryDate = ""
            defaults.renewalDate = ""
            defaults.isTrial = false

            return defaults
        }
    }
}

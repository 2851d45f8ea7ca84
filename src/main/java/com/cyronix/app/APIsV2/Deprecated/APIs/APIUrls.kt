/*
 * Holds the server endpoint URLs, each built once when the object initialises by appending a path
 * to a base URL. DeveloperOptions.deploymentEndPoint picks the base, and the cyronix.server system
 * property replaces either choice when it is set.
 */
package com.cyronix.app.APIsV2.Deprecated.APIs

import com.torvirel.base.GlobalValues.DeveloperOptions

object APIUrls {
    private fun setupBaseURL(): String {
        return if (DeveloperOptions.deploymentEndPoint)
            System.getProperty("cyronix.server", "https://app.makerhost.example")
        else
            System.getProperty("cyronix.server", "https://testing.makerhost.example")
    }

    /**
     * Set only as a side effect of the loginAPIUrl initializer below; reading it before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var baseURL: String
    /**
     * Must stay the first initializer, because every later URL reads baseURL, which is set here
     * via also. For base B this yields B/api/login and, below, B/api/search.
     */
    var loginAPIUrl = ("${setupBaseURL().also { baseURL = it }}/api/login")
    /**
     * Reassigning baseURL later does not update these URLs, since each string is fixed at
     * initialisation.
     */
    var registerAPIUrl = ("$baseURL/api/register")
    var playlistCurationAPIURL = ("$baseURL/api/playlists")
    var dataCurationAPIURL = ("$baseURL/api/curations/init")
    var episodeCurationURL = ("$baseURL/api/playlist-episodes")
    var dynamicEpisodeCurationURL = ("$baseURL/api/dynamic-episodes")
    var getInterestsURL = ("$baseURL/api/interests")
    var updateUserInterestsURL = ("$baseURL/api/user-interests")
    var getPodcastLocalisationsURL = ("$baseURL/api/localisations")
    var getUserPodcastLocalisationsURL = ("$baseURL/api/user-localisations")
    var getPodcastEpisodesURL = ("$baseURL/api/podcasts")
    var getUserHistoryURL = ("$baseURL/api/log-actions")
    var getFavoritesURL = ("$baseURL/api/favorite-episodes")
    /**
     * Same string as updateUserInterestsURL but a separate var, so changing one leaves the other
     * as it was.
     */
    var getUserInterestsURL = ("$baseURL/api/user-interests")
    var uploadUserPhotoURL = ("$baseURL/api/photos")
    var searchURL = ("$baseURL/api/search")
    var getUserPresetsURL = ("$baseURL/api/user-presets/1")
    var getPresetsURL = ("$baseURL/api/preset-categories")
    var addUserLocationURL = ("$baseURL/api/user-presets")
    var getLanguagesURL = ("$baseURL/api/languages")
    var updateUserSettingsURL = ("$baseURL/api/user-settings")
    var socialLoginURL = ("$baseURL/api/social-login")
    var getUserSettingsURL = ("$baseURL/api/user-settings")
    var getUserVerificationURL = ("$baseURL/api/user-verifications")
    var resetPasswordURL = ("$baseURL/api/reset-password")
    var userCustomPlaylistsURL = ("$baseURL/api/user-playlists")
    var registerPushTokenURL = ("$baseURL/api/push-tokens")
    var getPodcastsForCategoryURL = ("$baseURL/api/categorized-podcasts")
    var changePasswordURL = ("$baseURL/api/change-password")
    var getLivePodcastsURL = ("$baseURL/api/live-episodes")
    var subscriptionsURL = ("$baseURL/api/subscriptions")
    var couponsURL = ("$baseURL/api/coupons")
    var getCacheURL = ("$baseURL/api/init")
}

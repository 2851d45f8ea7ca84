/*
 * Builds every endpoint URL once, when the top-level properties initialize, by appending fixed
 * paths to a base chosen by getBaseURL.
 */
package com.torvirel.apis.APIsV2

import com.torvirel.base.GlobalValues.DeveloperOptions

const val API_ERROR_401 : String = "401"

/**
 * Must stay above the URLs built from it, because top-level properties initialize in declaration
 * order.
 */
val API_URL_BASE : String = getBaseURL()

val API_URL_REGISTER : String = API_URL_BASE + "/register"
val API_URL_LOGIN : String = API_URL_BASE + "/login"
val API_URL_CURATE : String = API_URL_BASE + "/curations"
val API_URL_CURATE_TIMELESS : String = API_URL_CURATE + "/timeless"
val API_URL_CURATE_TIMEFULL : String = API_URL_CURATE + "/timefull"
val API_URL_ACCESS_USER_DATA : String = API_URL_BASE + "/users"
/**
 * Nests under the users path, giving base + "/users/actions".
 */
val API_URL_USER_ACTIONS : String = API_URL_ACCESS_USER_DATA + "/actions"
val API_URL_SEARCH : String = API_URL_BASE + "/search"
val API_URL_PASSWORD_CHANGE : String = API_URL_BASE + "/change-password"
val API_URL_EMAIL_VALIDATION : String = API_URL_ACCESS_USER_DATA + "/validate-email"
val API_URL_PASSWORD_RESET  : String = API_URL_BASE + "/reset-password"
val API_URL_UNIVERSAL_LINKING_EPISODES : String = API_URL_BASE + "/episodes"
val API_URL_UNIVERSAL_LINKING_PLAYLISTS : String = API_URL_BASE + "/shared-playlists"
val API_URL_UNIVERSAL_LINKING_PODCASTS : String = API_URL_BASE + "/shared-podcasts"
val API_URL_LIST_PLAYLISTS : String = API_URL_BASE + "/playlists"

private fun getBaseURL() : String
{
    // A set cyronix.server system property overrides either default; without it,
    // deploymentEndPoint chooses between the deployment and testing servers.
    if(DeveloperOptions.deploymentEndPoint)
        return System.getProperty("cyronix.server", "https://v2.api.example")
    else
        return System.getProperty("cyronix.server", "https://testing.api.example")
}

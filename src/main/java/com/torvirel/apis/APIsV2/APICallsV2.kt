/*
 * Builds JSON request bodies for the app's backend and sends them asynchronously with Fuel. Each
 * response goes to a per-endpoint callback class that wraps the caller's lambda. Calls are grouped
 * into POST requests, GET requests, a user-data call routed by FuelCallMethod, and universal-link
 * resolution. APIMemoryV2 holds state shared across calls: the in-flight curation and search
 * requests, which are cancelled before a replacement starts, plus the current playlist ID,
 * requested curation duration and last search term. No method returns a value, so results arrive
 * only through callbacks.
 */
package com.torvirel.apis.APIsV2

import android.net.Uri
import android.text.format.DateFormat
import android.util.Log

import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.torvirel.cache.CacheV2.Tables.UserAddress

import java.util.ArrayList
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own. Every mutable value these calls touch lives in APIMemoryV2 or in the
 * Realm-backed RealmManager.
 */
object APICallsV2 {

    object Post {

        /**
         * With a null hashedPassword no credentials or names are added, so the body carries only
         * push_token. Exceptions thrown while building the request are reported as callback(false,
         * null, null, null); server failures reach RegisterUserCallback instead.
         */
        fun registerUser(firstName: String? = null, lastName: String? = null, email: String? = null, hashedPassword: String? = null, firebaseData: Pair<String, String>, callback: (isSuccessful: Boolean, message: String?, error: String?, components: ArrayList<Pair<Any, Any>>?) -> Unit) {
            Log.i("[Cyronix]", "Calling API to register user")
            val params = JSONObject()
            if (hashedPassword != null) {
                Log.i("[Cyronix]", "Registering User through Email")
                // Android's JSONObject.put removes the key when the value is null, so a null
                // email, firstName or lastName is left out of the body rather than sent as null.
                params.put("email", email)
                params.put("password", hashedPassword)
                params.put("first_name", firstName)
                params.put("last_name", lastName)
            }

            val pushToken = JSONObject()
            pushToken.put("token", firebaseData.first)
            pushToken.put("platform_id", 2)
            pushToken.put("phone_id", firebaseData.second)

            params.put("push_token", pushToken)
            try {
                API_URL_REGISTER.httpPost().jsonBody(params.toString()).header(basicHeaders).responseString(RegisterUserCallback(callback))
            } catch (e: Exception) {
                e.printStackTrace()
                callback(false, null, null, null)
            }
        }

        /**
         * Sends the request as one of three login kinds, email, social or guest, depending on
         * which of hashedPassword and platformID are blank. Only exceptions raised while building
         * or enqueuing the request are caught here. The server's answer goes to LoginUserCallback.
         */
        fun loginUser(firstName: String? = null, lastName: String? = null, email: String? = null, hashedPassword: String? = null, platformID: String? = null, platformType: String? = null, platformToken: String? = null, callback: (isSuccessful: Boolean, message: String?, error: String?, components: ArrayList<Pair<Any, Any>>?) -> Unit) {
            Log.i("[Cyronix]", "Calling API to login user")
            val params = JSONObject()
            // Email login needs a non-blank hashedPassword and a null or blank platformID, and
            // social login needs the reverse. Any other mix falls to the guest branch. For
            // example, hashedPassword "abc" with platformID "p1" sends the guest body, and so does
            // a call where both are null.
            if (!hashedPassword.isNullOrBlank() && platformID.isNullOrBlank()) {
                Log.i("[Cyronix]", "Logging User through Email")
                params.put("email", email)
                params.put("password", hashedPassword)
            } else if (hashedPassword.isNullOrBlank() && !platformID.isNullOrBlank()) {
                Log.i("[Cyronix]", "Logging User in through his Social Media")
                // In this branch null values simply drop their keys. A social login without an
                // email or names still sends platform_id, platform and access_token if those are
                // non-null.
                params.put("email", email)
                params.put("first_name", firstName)
                params.put("last_name", lastName)
                params.put("platform_id", platformID)
                params.put("platform", platformType)
                params.put("access_token", platformToken)
            } else {
                Log.i("[Cyronix]", "Logging User as guest")
                params.put("app_build", 2)
                params.put("app_id", 36)
                params.put("app_secret", "YOUR_APP_SECRET")
            }
            try {
                API_URL_LOGIN.httpPost().jsonBody(params.toString()).header(basicHeaders).responseString(LoginUserCallback(callback))
            } catch (e: Exception) {
                e.printStackTrace()
                callback(false, null, null, null)
            }
        }

        fun curateMainDataDynamically(callback: (isSuccessful: Boolean, message: String?, error: String?, curatedMainViewDataWithTypes: ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>?) -> Unit) {
            Log.i("[Cyronix]", "Curating Main Data")
            try {
                // Formats today's date in the device's local time zone as yyyy-MM-dd, so the
                // server curates for the user's calendar day.
                val currentDate = DateFormat.format("yyyy-MM-dd", Date())
                // Cancels any curation still in flight before the new one is stored, so
                // APIMemoryV2.curationRequest always refers to the latest request.
                APIMemoryV2.curationRequest?.apply {
                    tryCancel(true)
                }
                // The body is built by string interpolation rather than JSONObject. The read
                // timeout is raised to 25000 ms for this call.
                APIMemoryV2.curationRequest = API_URL_CURATE.httpPost().jsonBody("{\"date\": \"$currentDate\"}").header(basicHeadersWithAuthentication).timeoutRead(25000).responseString(APICallsV2PostCurateMainDataDynamicallyCallback(callback))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun curateForCategory(category: Int, page: Int, callback: (isSuccessful: Boolean, message: String?, error: String?, category: Category?) -> Unit) {
            try {
                val currentDate = DateFormat.format("yyyy-MM-dd", Date())
                // This hits the same endpoint as curateMainDataDynamically but adds a page and is
                // not stored in APIMemoryV2, so it is never cancelled by a later call. The
                // category ID is not put in the body. It goes only to the callback class.
                API_URL_CURATE.httpPost().jsonBody("{\"date\": \"$currentDate\", \"page\": $page}").header(basicHeadersWithAuthentication).timeoutRead(25000).responseString(APICallsV2PostCurateForCategoryCallback(category, callback))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun curateTimeless(requestID: Int? = null, playlistID: Int? = null, customPlaylistID: Int? = null, page: Int? = null, podcastID: Int? = null, callback: (isSuccessful: Boolean, message: String?, error: String?, episodes: ArrayList<Episode>?) -> Unit) {
            Log.i("[Cyronix]", "Calling API to curate timeless")
            val params = JSONObject()
            // The branch is chosen by the sign of playlistID. Values below 1, including 0 and
            // negatives, mean a dynamic playlist, and 1 or more means a static one. For example,
            // requestID 5 with playlistID 0 takes this branch and sends request_id 5.
            if (requestID != null && playlistID != null && playlistID < 1) {
                Log.i("[Cyronix]", "Curating for dynamic playlist")
                if (page != null && page == 1) {
                    // Only the first page resets currentPlaylistID to -1. Later pages of a dynamic
                    // playlist leave whatever value is already stored.
                    APIMemoryV2.currentPlaylistID = -1
                }
                params.put("request_id", requestID)
                // A null page throws here, outside any try, so the exception reaches the
                // caller and the callback never runs.
                params.put("page", page!!)
            } else if (requestID != null && playlistID != null && playlistID >= 1) {
                Log.i("[Cyronix]", "Curating for static playlist")
                params.put("playlist_id", playlistID)
                params.put("page", page!!)
                // A static playlist records its real ID. Custom playlists store -2 below, and
                // podcast curation leaves currentPlaylistID untouched.
                APIMemoryV2.currentPlaylistID = playlistID
            } else if (customPlaylistID != null) {
                Log.i("[Cyronix]", "Curating for custom playlist")
                params.put("user_playlist_id", customPlaylistID)
                params.put("page", page!!)
                APIMemoryV2.currentPlaylistID = -2
            } else if (podcastID != null) {
                Log.i("[Cyronix]", "Curating for podcast")
                params.put("podcast_id", podcastID)
                params.put("page", page!!)
            }
            Log.i("[Cyronix]", params.toString())
            // If no branch matched, an empty JSON object is posted. This request is not wrapped in
            // try, so an exception while building it reaches the caller. It uses timeout rather
            // than the timeoutRead set on the other curate calls.
            API_URL_CURATE_TIMELESS.httpPost()
                    .jsonBody(params.toString())
                    .header(basicHeadersWithAuthentication).timeout(25000).responseString(CurateTimelessCallback(callback))
        }

        fun curateTimefull(duration: Int, requestID: Int? = null, playlistID: Int? = null, customPlaylistID: Int? = null, currentPage: Int? = null, podcastID: Int? = null, callback: (isSuccessful: Boolean, message: String?, error: String?, episodes: ArrayList<Episode>?, closestPlaylists: ArrayList<Playlist>?) -> Unit) {
            var curationValid = true
            // The duration is stored before the parameters are checked, so it is updated even when
            // curationValid ends up false.
            APIMemoryV2.curationRequestedDuration = duration
            print("[Cyronix]: Calling API to curate timefull")
            val params = JSONObject()
            // The dynamic and static cases here need requestID above 0 and playlistID strictly
            // below or above 0. Unlike curateTimeless, playlistID 0 matches neither. For example,
            // requestID 3 and playlistID 0 with no custom or podcast ID sets curationValid to
            // false.
            if (requestID != null && playlistID != null && requestID > 0 && playlistID < 0) {
                Log.i("[Cyronix]", "Curating for dynamic playlist")
                params.put("request_id", requestID)
                params.put("page", currentPage!!)
            } else if (requestID != null && playlistID != null && requestID > 0 && playlistID > 0) {
                Log.i("[Cyronix]", "Curating for static playlist")
                params.put("playlist_id", playlistID)
                params.put("page", currentPage!!)
            } else if (customPlaylistID != null) {
                Log.i("[Cyronix]", "Curating for custom playlist")
                params.put("user_playlist_id", customPlaylistID)
                params.put("page", currentPage!!)
            } else if (podcastID != null) {
                Log.i("[Cyronix]", "Curating for podcast")
                params.put("podcast_id", podcastID)
                params.put("page", currentPage!!)
            } else {
                // An invalid curation is still posted with only "duration". curationValid lets
                // CurateTimefullCallback tell this case apart.
                curationValid = false
            }
            // Duration is added after the branch, so every body carries it, including the invalid
            // case.
            params.put("duration", duration)
            API_URL_CURATE_TIMEFULL.httpPost().jsonBody(params.toString()).header(basicHeadersWithAuthentication).responseString(CurateTimefullCallback(curationValid, callback))
        }

        fun sendUserAnalytics(callback: (isSuccessful: Boolean, message: String?, error: String?, components: ArrayList<Pair<Any, Any>>?) -> Unit) {
            val params = JSONObject()

            // When the stored analytics list is null or empty, nothing is added and an empty JSON
            // object is still posted.
            RealmManager.Get.Episodes.getAnalyticsEpisodes()?.apply {
                if (isNotEmpty()) {
                    val episodesObject = JSONArray()
                    forEach {
                        val episodeInformationObject = JSONObject()
                        episodeInformationObject.put("episode_id", it.episodeID)
                        episodeInformationObject.put("user_skip", it.episodeUserSkip)
                        episodeInformationObject.put("user_like", it.episodeUserLike)
                        episodeInformationObject.put("episode_share", it.episodeUserShare)
                        episodeInformationObject.put("ratio_played", it.episodePlayRatio)
                        episodeInformationObject.put("playback_speed", it.episodePlayBackSpeed)
                        episodeInformationObject.put("end_trip", it.episodeEndTrip)
                        episodesObject.put(episodeInformationObject)
                    }
                    // Only the first episode's episodeCurationID is sent as request_id, for the
                    // whole batch. first() cannot throw here because of the isNotEmpty check
                    // above.
                    first()?.apply {
                        params.put("request_id", episodeCurationID)
                    }
                    params.put("episodes", episodesObject)
                }
            }

            API_URL_USER_ACTIONS.httpPost().jsonBody(params.toString()).header(basicHeadersWithAuthentication).responseString(SendUserAnalyticsCallback(callback))
        }

        fun changeUserPassword(oldPassword: String, newPassword: String, confirmNewPassword: String, callback: (isSuccessful: Boolean, message: String?, errorMessage: String?) -> Unit) {
            // The email comes from the stored credentials rather than a parameter. newPassword and
            // confirmNewPassword are not compared locally, and both are sent as given.
            val userCredentials = RealmManager.Get.UserPreferences.userCredentials
            val params = JSONObject()
            params.put("email", userCredentials.userEmail)
            params.put("old_password", oldPassword)
            params.put("password", newPassword)
            params.put("confirm_password", confirmNewPassword)
            API_URL_PASSWORD_CHANGE.httpPost().jsonBody(params.toString()).header(basicHeadersWithAuthentication).responseString(APICallsV2PostChangeUserPasswordCallback(callback))
        }

        fun resetPassowrd(email: String, callback: (isSuccessful: Boolean, message: String?, errorMessage: String?) -> Unit) {
            val params = JSONObject()
            params.put("email", email)
            // Only the email is sent. The result comes back through ResetPassowrdCallback as
            // success flag, message and error message.
            API_URL_PASSWORD_RESET.httpPost().jsonBody(params.toString()).header(basicHeadersWithAuthentication).responseString(ResetPassowrdCallback(callback))
        }
    }

    object Get {

        fun getAllPlaylists(page: Int, callback: (allPlaylists: ArrayList<Playlist>?) -> Unit) {
            val allPlaylists = ArrayList<Playlist>()
            Log.i("[Cyronix]", "Trying to get all playlists")
            // The page number is sent as the fa-page header. Adding the pair builds a header map
            // for this request only.
            API_URL_LIST_PLAYLISTS.httpGet().header(basicHeadersWithAuthentication + ("fa-page" to page.toString())).responseString(APICallsV2GetGetAllPlaylistsCallback(callback))
        }

        fun searchFor(text: String, category: Category?, page: Int, callback: (isSuccessful: Boolean, message: String?, error: String?, episodes: ArrayList<Episode>?, podcasts: ArrayList<Podcast>?, playlists: ArrayList<Playlist>?) -> Unit) {
            Log.i("[Cyronix]", "Calling API to Search")
            // Cancels an earlier search still in flight, so that APIMemoryV2.searchRequest holds
            // only the newest one.
            APIMemoryV2.searchRequest?.apply {
                tryCancel(true)
            }
            val episodes = ArrayList<Episode>()
            val playlists = ArrayList<Playlist>()
            val podcasts = ArrayList<Podcast>()
            // The term is stored before the request is sent, so it reflects the latest call even
            // if this request fails or is later cancelled.
            APIMemoryV2.searchTerm = text
            // Uri.encode percent-encodes the term into one path segment. For example, "rock &
            // roll" becomes "rock%20%26%20roll".
            var searchURL = "$API_URL_SEARCH/${Uri.encode(text)}"
            if (category != null) {
                // A category adds its ID as another path segment. For example, text "jazz" with
                // categoryID 4 gives "$API_URL_SEARCH/jazz/4".
                searchURL = "$searchURL/${category.categoryID}"
            }
            // The page travels as the "fa-page" header rather than in the URL. The three lists
            // start empty and are handed to APICallsV2GetSearchForCallback to fill.
            APIMemoryV2.searchRequest = searchURL.httpGet().header(basicHeadersWithAuthentication + ("fa-page" to page.toString())).responseString(APICallsV2GetSearchForCallback(episodes, playlists, podcasts, callback))
        }
    }

    object General {

        /**
         * One method serves GET, POST, PUT and DELETE on the same user-data endpoint. For non-GET
         * methods, each non-null optional argument adds its own key to the body, and null
         * arguments are omitted. Any mix of fields can go in one request.
         */
        fun accessUserData(method: FuelCallMethod, firstName: String? = null, lastName: String? = null, firebaseData: Pair<String, String>? = null, userLocalContent: Int? = null, customPlaylist: Pair<Playlist, Int>? = null, userLocation: UserAddress? = null, favoriteEpisode: Int? = null, userInterests: ArrayList<Int>? = null, userLocalisation: Int? = null, userLanguage: Int? = null, userPhoto: String? = null, downloadedEpisodes: ArrayList<Int>? = null, notificationID: Int? = null, callback: (isSuccessful: Boolean, message: String?, error: String?, components: ArrayList<Pair<Any, Any>>?) -> Unit) {
            Log.i("[Cyronix]", "Calling User Data API")
            val params = JSONObject()

            // Stays 0 unless a custom playlist is given. It is passed only to the POST callback,
            // alongside being sent as "subscription".
            var editPlaylistOption = 0

            // For Get every optional argument is ignored, and the request carries no body.
            if (method != FuelCallMethod.Get) {
                if (firebaseData != null) {
                    val pushToken = JSONObject()
                    pushToken.put("token", firebaseData.first)
                    pushToken.put("platform_id", 2)
                    pushToken.put("phone_id", firebaseData.second)
                    params.put("push_token", pushToken)
                }

                if (firstName != null) {
                    params.put("first_name", firstName)
                }

                if (lastName != null) {
                    params.put("last_name", lastName)
                }

                if (userPhoto != null) {
                    params.put("image", userPhoto)
                }

                if (userLocalContent != null) {
                    params.put("local_content", userLocalContent)
                }

                if (notificationID != null) {
                    params.put("notification_level", notificationID)
                }

                if (customPlaylist != null) {

                    val customPlaylistObject = customPlaylist.first
                    editPlaylistOption = customPlaylist.second
                    val userAssociatedPodcasts = JSONArray()
                    // playlistPodcasts is asserted non-null even for Delete, which sends only the
                    // ID. A null list throws here, outside any try, and the callback never runs.
                    customPlaylistObject.playlistPodcasts!!.forEach { userAssociatedPodcasts.put(it.podcastID) }
                    val customPlaylistParams = JSONObject()

                    // Deleting needs only the playlist ID. Every other method sends the full
                    // playlist with its podcast IDs.
                    if (method == FuelCallMethod.Delete) {
                        customPlaylistParams.put("id", customPlaylistObject.playlistID)
                    } else {
                        customPlaylistParams.put("id", customPlaylistObject.playlistID)
                        customPlaylistParams.put("name", customPlaylistObject.playlistTitle)
                        customPlaylistParams.put("description", customPlaylistObject.playlistDescription)
                        // The image key is always sent as an empty string, whatever the playlist
                        // holds.
                        customPlaylistParams.put("image", "")
                        customPlaylistParams.put("podcasts", userAssociatedPodcasts)
                        customPlaylistParams.put("subscription", editPlaylistOption)
                    }

                    params.put("custom_playlist", customPlaylistParams)
                }

                if (userLocation != null) {
                    val userLocationObject = JSONObject()
                    // The address ID is sent under the key "category", and latitude and longitude
                    // as "lat" and "lng" inside a "preset" object.
                    userLocationObject.put("category", userLocation.addressID)
                    userLocationObject.put("name", userLocation.addressName)
                    userLocationObject.put("lat", userLocation.addressLat)
                    userLocationObject.put("lng", userLocation.addressLong)
                    params.put("preset", userLocationObject)
                }

                if (favoriteEpisode != null) {
                    params.put("favorite", favoriteEpisode)
                }

                // A non-null but empty list still sends an empty "interests" array. Only null
                // leaves the key out. The same holds for "downloads".
                if (userInterests != null) {
                    val userInterestsObject = JSONArray()
                    userInterests.forEach {
                        userInterestsObject.put(it)
                    }
                    params.put("interests", userInterestsObject)
                }

                if (downloadedEpisodes != null) {
                    val downloadIDsObject = JSONArray()
                    downloadedEpisodes.forEach {
                        downloadIDsObject.put(it)
                    }
                    params.put("downloads", downloadIDsObject)
                }

                if (userLocalisation != null) {
                    params.put("localisation", userLocalisation)
                }

                if (userLanguage != null) {
                    params.put("languages_id", userLanguage)
                }
            }

            // If method is none of these four, no request is sent and callback never runs.
            if (method == FuelCallMethod.Get) {
                // GET reads the user data with the authenticated headers alone, so params, even if
                // filled, is not used.
                API_URL_ACCESS_USER_DATA.httpGet().header(basicHeadersWithAuthentication).responseString(APICallsV2GeneralAccessUserDataGetCallback(callback))
            } else if (method == FuelCallMethod.Post) {
                // Only POST hands editPlaylistOption to its callback. The other methods pass just
                // the caller's lambda.
                API_URL_ACCESS_USER_DATA.httpPost().jsonBody(params.toString()).header(basicHeadersWithAuthentication).responseString(APICallsV2GeneralAccessUserDataPostCallback(editPlaylistOption, callback))
            } else if (method == FuelCallMethod.Put) {
                API_URL_ACCESS_USER_DATA.httpPut().jsonBody(params.toString()).header(basicHeadersWithAuthentication).responseString(APICallsV2GeneralAccessUserDataPutCallback(callback))
            } else if (method == FuelCallMethod.Delete) {
                API_URL_ACCESS_USER_DATA.httpDelete().jsonBody(params.toString()).header(basicHeadersWithAuthentication).responseString(APICallsV2GeneralAccessUserDataDeleteCallback(callback))
            }
        }
    }

    object UniversalLinking{

        fun processUniversalLink(endPoint: String, params: String, shouldActAsView: Boolean, callback: (isSuccessful: Boolean, message: String?, error: String?, callBackData: ArrayList<Episode>?, playlist: Playlist?) -> Unit) {
            try {
                // Episodes is the default endpoint. "playlist" is tested before "podcast", so an
                // endPoint containing both words, such as "podcast/playlist", resolves to the
                // playlists URL.
                var finalEndPoint = API_URL_UNIVERSAL_LINKING_EPISODES
                if (endPoint.contains("playlist")) {
                    finalEndPoint = API_URL_UNIVERSAL_LINKING_PLAYLISTS
                } else if (endPoint.contains("podcast")) {
                    finalEndPoint = API_URL_UNIVERSAL_LINKING_PODCASTS
                }
                Log.i("[CyronixAPI]", finalEndPoint)
                Log.i("[CyronixAPI]", params)
                // params is sent unchanged as a raw JSON string. The chosen URL and
                // shouldActAsView are also passed to the callback along with the caller's lambda.
                finalEndPoint.httpPost().jsonBody(params).header(basicHeadersWithAuthentication).responseString(ProcessUniversalLinkCallback(shouldActAsView, finalEndPoint, callback))
            } catch (e: Exception) {
                // Exceptions while building the request report failure with every other callback
                // argument null.
                e.printStackTrace()
                callback(false, null, null, null, null)
            }
        }
    }
}

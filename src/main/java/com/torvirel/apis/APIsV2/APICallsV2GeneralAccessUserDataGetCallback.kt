/*
 * Handles the Fuel result of a user-data fetch. When the server reports status 1, it converts the
 * "data" payload into a list of (value, DirectoryType) pairs for the callback to store. The list
 * starts with a fresh UserInfoDB that takes name, email and verified flag from the payload and its
 * remaining fields from the user already stored in the default Realm. It then gains app and user
 * cache entries from APIDataParser, notification levels and downloaded episodes. Any other status
 * gives true with a null list, and a failed request gives false.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import android.webkit.URLUtil
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.torvirel.base.Views.NotificationItem
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.json.JSONObject
import java.nio.charset.StandardCharsets

internal class APICallsV2GeneralAccessUserDataGetCallback(
    private val callback: (Boolean, String, String, ArrayList<Pair<Any, Any>>?) -> Unit
) : (Request, Response, Result<String, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when (result) {
            is Result.Success -> {
                val data = result.value
                val jsonObj = JSONObject(data)

                val status = jsonObj.optInt("status")
                val error = jsonObj.optString("error")
                val message = jsonObj.optString("message")
                val dataPayload = jsonObj.optJSONObject("data")

                // Only status 1 reads "data", and this branch needs the payload to be present,
                // since dataPayload is dereferenced without a null check.
                if (status == 1) {
                    val realm = Realm.getDefaultInstance()
                    // findFirst returns null when no user is stored yet; the new record then keeps
                    // whatever values UserInfoDB() starts with for the carried-over fields.
                    val existingData = realm.where(UserInfoDB::class.java).findFirst()

                    val userInfo = UserInfoDB()
                    userInfo.firstName = dataPayload.optString("first_name")
                    userInfo.lastName = dataPayload.optString("last_name")
                    userInfo.userEmail = dataPayload.optString("email")
                    userInfo.isUserVerified = dataPayload.optBoolean("verified")

                    // Carry over session and subscription fields from the stored user
                    if (existingData != null) {
                        userInfo.userID = existingData.userID
                        userInfo.accessToken = existingData.accessToken
                        userInfo.refreshToken = existingData.refreshToken
                        userInfo.userImage = existingData.userImage
                        userInfo.isUserNew = existingData.isUserNew
                        userInfo.isPremium = existingData.isPremium
                        userInfo.expiryDate = existingData.expiryDate
                        userInfo.renewalDate = existingData.renewalDate
                        userInfo.isTrial = existingData.isTrial
                    }
                    // Credentials come first, then the pairs returned by parseAppCacheData and
                    // parseUserCacheData in that order; "+" builds a new list each time, so list
                    // is reassigned.
                    var list = arrayListOf<Pair<Any, Any>>().apply { add(Pair(userInfo, DirectoryType.userCredentials)) }
                    list = (list + APIDataParser.parseAppCacheData(dataPayload)) as ArrayList<Pair<Any, Any>>
                    list = (list + APIDataParser.parseUserCacheData(dataPayload)) as ArrayList<Pair<Any, Any>>

                    // A missing "notification_levels" array adds no entry. Otherwise each element
                    // becomes NotificationItem(id, label), and the items travel with the user's
                    // chosen level: for [{"id":2,"label":"Daily"}] and user_notification_level 2
                    // the entry is Pair(Pair([NotificationItem(2, "Daily")], 2),
                    // notificationItems).
                    val notificationLevels = dataPayload.optJSONArray("notification_levels")
                    notificationLevels?.let {
                        val itemList = ArrayList<NotificationItem>()
                        for (i in 0 until notificationLevels.length()) {
                            val levelObj = notificationLevels.optJSONObject(i)
                            val notificationItem = NotificationItem(levelObj.optInt("id"), levelObj.optString("label"))
                            itemList.add(notificationItem)
                        }
                        val temp = Pair(itemList, dataPayload.optInt("user_notification_level"))
                        list.add(Pair(temp, DirectoryType.notificationItems))
                    }

                    // Each download is built as an Episode tagged downloads. Its local file name
                    // is guessed from its MP3 URL by URLUtil.guessFileName with no content
                    // disposition or MIME type, so a URL ending in /ep12.mp3 gives ep12.mp3. A
                    // missing array adds no entry.
                    val downloadsArray = dataPayload.optJSONArray("downloads")
                    downloadsArray?.let {
                        val downloadsList = ArrayList<Episode>()
                        for (i in 0 until downloadsArray.length()) {
                            val dObject = downloadsArray.optJSONObject(i)
                            val downloadedEpisode = Episode(dObject, DirectoryType.downloads)
                            downloadedEpisode.downloadFileName = URLUtil.guessFileName(downloadedEpisode.episodeMP3Url, null, null)
                            downloadsList.add(downloadedEpisode)
                        }
                        list.add(Pair(downloadsList, DirectoryType.downloads))
                    }

                    Log.i("[Cyronix]", "User Data Call successful")
                    callback(true, error, message, list)
                } else {
                    Log.i("[Cyronix]", "User Data Call failed")
                    // The first argument stays true for any status other than 1; only the list is
                    // null.
                    callback(true, error, message, null)
                }
            }
            is Result.Failure -> {
                val ex = result.error.exception
                Log.i("[Cyronix]", "Error reaching API $ex")
                // On failure, the response body is read as UTF-8 so the server's "error" and
                // "message" can reach the callback. They are empty strings when the keys are
                // absent or the body is not JSON (empty when the server can't be reached).
                val errorString = response.data.toString(charset = StandardCharsets.UTF_8)
                val errObject = APIHelper.jsonOrEmpty(errorString)
                val error = errObject.optString("error")
                val message = errObject.optString("message")
                callback(false, error, message, null)
            }
        }
    }
}

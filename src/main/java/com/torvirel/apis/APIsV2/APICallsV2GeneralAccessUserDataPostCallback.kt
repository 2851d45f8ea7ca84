/*
 * Handles the Fuel result of a user-data post. When the caller passed subscriptionFlag 1 and the
 * server returned status 1, it copies the subscription playlist ID from the response into the two
 * in-memory playlist holders. The callback gets true with the body's "error" and "message" for any
 * parsed body, and false with those fields from the raw body on a failed request. It never
 * receives a list.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.Playlist
import org.json.JSONObject
import java.nio.charset.StandardCharsets

/**
 * The response changes the playlist ID only when subscriptionFlag is 1.
 */
internal class APICallsV2GeneralAccessUserDataPostCallback(
    private val subscriptionFlag: Int,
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

                if (status == 1) {
                    if(subscriptionFlag == 1){
                        val customPlaythis = dataPayload.optJSONObject("custom_playlist")
                        customPlaythis?.let {
                            // This subscriptionFlag is the playlist's own "subscription" value and
                            // shadows the constructor parameter of the same name.
                            val subscriptionFlag = it.optInt("subscription")
                            if(subscriptionFlag == 1){
                                val subscriptionID = it.optInt("id")
                                // The ID is applied only when it is non-zero and a subscriptions
                                // playlist is already held. For example,
                                // {"subscription":1,"id":57} sets both playlistID values to 57,
                                // while a missing id reads as 0 and changes nothing.
                                // TempMemory.subscriptionPlaylist must then hold a Playlist, as it
                                // is cast.
                                if(subscriptionID != 0 && APIMemoryV2.userSubscriptionsPlaylist != null){
                                    APIMemoryV2.userSubscriptionsPlaylist!!.playlistID = subscriptionID
                                    (TempMemory.subscriptionPlaylist as Playlist).playlistID = subscriptionID
                                }
                            }
                        }
                    }

                    Log.i("[Cyronix]", "User Data Call successful")
                    callback(true, error, message, null)
                } else {
                    Log.i("[Cyronix]", "User Data Call failed")
                    callback(true, error, message, null)
                }
            }
            is Result.Failure -> {
                val ex = result.error.exception
                Log.i("[Cyronix]", "Error reaching API $ex")
                val errorString = response.data.toString(charset = StandardCharsets.UTF_8)
                val errObject = APIHelper.jsonOrEmpty(errorString)
                val error = errObject.optString("error")
                val message = errObject.optString("message")
                callback(false, error, message, null)
            }
        }
    }
}

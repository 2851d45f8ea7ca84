/*
 * Cancels the current user's subscription on the server and stores the returned end date as the
 * local premium state. The method reads the first cached UserInfoDB row from the default Realm and
 * posts its user_id, with authenticated headers, to the subscriptions cancel endpoint. The method
 * returns at once, and the result arrives later in Fuel's responseString callback. A response with
 * status 1 has its "ends_at" date compared against today, which feeds RealmManager before
 * callback(true) runs. The companion fields are shared by every call.
 */
package com.cyronix.app.APIsV2.Deprecated.APIs.POST

import android.util.Log
import com.cyronix.app.APIsV2.Deprecated.APIs.APIMiddleware
import com.cyronix.app.APIsV2.Deprecated.APIs.APIUrls
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.result.Result
import com.torvirel.base.DateUtils
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class cancelSubscriptionAPI {
    companion object {
        /**
         * Set to true after a successful cancel and never reset, so it stays true for later calls.
         */
        private var dataPosted: Boolean = false
        private var responseReceived: String = ""
        /**
         * Replaced by a new default instance on every call, so it only ever refers to the instance
         * from the latest call.
         */
        private var realm: Realm? = null
        fun cancelSubscription(callback: (dataSubmitted: Boolean) -> Unit) {
            val URL = APIUrls.subscriptionsURL+"/cancel"
            realm = Realm.getDefaultInstance()
            try {
                // Only the first cached user is used. With no row, nothing is posted and the
                // callback is never invoked.
                val userInfo = realm!!.where(UserInfoDB::class.java).findFirst()
                if(userInfo!=null) {


                    // The request runs asynchronously, so the surrounding try/catch does not cover
                    // anything inside this response lambda.
                    Fuel.post(URL).jsonBody("{\"user_id\":" + userInfo.userID + "}")
                        .header(APIMiddleware.getAuthenticatedHeaders()).responseString { request, response, result ->
                            when (result) {
                                is Result.Success -> {
                                    responseReceived = result.value
                                    try {
                                        val responseJSON = JSONObject(responseReceived)
                                        val status = responseJSON.getInt("status")
                                        // "data" is read before status is checked, so a response
                                        // without it throws here and neither callback(true) nor
                                        // callback(false) runs.
                                        val dataJSON = responseJSON.getJSONObject("data")
                                        if (status == 1) {
                                            Log.i(
                                                "Cyronix",
                                                responseJSON.toString()
                                            )
                                            val validTill = dataJSON.getString("ends_at")
                                            // Formatting today and parsing it back drops the time
                                            // of day, so a current time such as 15:30 becomes
                                            // 00:00 of the same day before the comparison.
                                            val sdf = SimpleDateFormat("yyyy-MM-dd")
                                            val cDate: Date = sdf.parse(sdf.format(Date()))
                                            // DateFormat.parse reads only the leading yyyy-MM-dd
                                            // part, so any time suffix after the date in "ends_at"
                                            // is ignored.
                                            val vDate: Date = sdf.parse(validTill)
                                            // Passes the day comparison of today against the end
                                            // date, the raw end-date string, an empty string and
                                            // false.
                                            RealmManager.Set.UserPreferences.updatePremiumStatus(
                                                DateUtils.isBeforeDay(cDate, vDate),
                                                validTill,
                                                "",
                                                false
                                            )
                                            dataPosted = true
                                            callback(true)
                                        } else {
                                            callback(false)
                                        }

                                    } catch (ex: JSONException) {
                                        // A malformed body only prints the stack trace, so the
                                        // caller's callback is never invoked.
                                        ex.printStackTrace()
                                    }

                                }
                                is Result.Failure -> {
                                    val error = result.error
                                    // Logs the request and response for a failed call, then
                                    // reports false.
                                    Log.i("CyronixSubCancel", request.toString())
                                    Log.i("CyronixSubCancel", response.toString())
                                    callback(false)
                                }
                            }
                        }
                }
            } catch (ex: Exception) {
                // Catches only errors from the synchronous part: the Realm query and building the
                // request.
                ex.printStackTrace()
            }
        }
    }
}

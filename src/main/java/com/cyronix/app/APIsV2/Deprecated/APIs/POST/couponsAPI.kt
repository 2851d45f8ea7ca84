/*
 * Redeems a coupon code for the first cached user by posting the user_id and the code to the
 * coupons endpoint with authenticated headers. The response is handled asynchronously in Fuel's
 * responseString callback. Only the "status" field is read: 1 reports true, and any other value
 * reports false. No local state is written apart from the shared companion fields.
 */
package com.cyronix.app.APIsV2.Deprecated.APIs.POST

import android.util.Log
import com.cyronix.app.APIsV2.Deprecated.APIs.APIMiddleware
import com.cyronix.app.APIsV2.Deprecated.APIs.APIUrls
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.result.Result
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject

class couponsAPI {
    companion object {
        /**
         * Shared by every call and never reset, so after one successful redeem the log in the
         * finally block prints true even when later redeems fail.
         */
        private var dataPosted: Boolean = false
        private var responseReceived: String = ""
        private var realm: Realm? = null
        fun redeemCoupon(couponCode: String, callback: (dataSubmitted: Boolean) -> Unit) {
            val URL = APIUrls.couponsURL
            realm = Realm.getDefaultInstance()
            try {
                // With no cached user row, no request is made and the callback is never invoked.
                val userInfo = realm!!.where(UserInfoDB::class.java).findFirst()
                if(userInfo!=null) {


                    // The coupon code is quoted and escaped so it cannot break the JSON body
                    Fuel.post(URL).jsonBody("{\"user_id\":" + userInfo.userID + ", \"coupon\": " + JSONObject.quote(couponCode) + "}")
                        .header(APIMiddleware.getAuthenticatedHeaders()).responseString { request, response, result ->
                            when (result) {
                                is Result.Success -> {
                                    responseReceived = result.value
                                    try {
                                        val responseJSON = JSONObject(responseReceived)
                                        // A missing or non-integer "status" throws JSONException,
                                        // which skips both callback calls.
                                        val status = responseJSON.getInt("status")

                                        if (status == 1) {
                                            dataPosted = true
                                            callback(true)
                                        } else {
                                            callback(false)
                                        }


                                    } catch (ex: JSONException) {
                                        // Parse failures are only printed, so the caller gets no
                                        // callback in this case.
                                        ex.printStackTrace()
                                    }finally {
                                        // Runs after either branch and after a parse failure,
                                        // logging the shared flag rather than this call's outcome.
                                        Log.i("CyronixCoupon ", dataPosted.toString())
                                    }

                                }
                                is Result.Failure -> {
                                    val error = result.error
                                    // These log tags differ from the coupon tag used above, so
                                    // failures appear under separate tags.
                                    Log.i("FavoritesRequest", request.toString())
                                    Log.i("FavoritesResponse", response.toString())
                                    callback(false)
                                }
                            }
                        }
                }
            } catch (ex: Exception) {
                // Covers only the synchronous Realm query and request setup, not the response
                // lambda.
                ex.printStackTrace()
            }
        }
    }
}

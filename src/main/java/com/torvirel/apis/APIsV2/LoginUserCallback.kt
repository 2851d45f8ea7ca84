/*
 * Handles a login response. On status 1 it records whether the user has downloads and gathers
 * key-value pairs from the data object for the callback to store. The pairs come from three
 * parsers in a fixed order: user credentials, then app cache data, then user cache data. A
 * JSONException from that parsing, a status other than 1, or a request failure each send false
 * with null data.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.StandardCharsets

class LoginUserCallback(private val callback: (Boolean, String, String, ArrayList<Pair<Any, Any>>?) -> Unit): (Request, Response, Result<String, FuelError>) -> Unit {

    override fun invoke(p1: Request, p2: Response, p3: Result<String, FuelError>) {
        when(p3){

            is Result.Success ->{

                val jsonObject = JSONObject(p3.value)
                val status = jsonObject.optInt("status")
                val error = jsonObject.optString("error")
                val message = jsonObject.optString("message")
                val data = jsonObject.optJSONObject("data")

                val relamData = ArrayList<Pair<Any, Any>>()
                // The try covers only the handling of data; the JSONObject constructor above sits
                // outside it.
                try {

                    if (status == 1){

                        // This is set before the parsers run, so it keeps the new value even if a
                        // parser then throws; a missing key gives false.
                        APIMemoryV2.hasDownloads = data.optBoolean("has_downloads", false)

                        relamData.addAll(APIDataParser.parseUserCredentials(data))
                        relamData.addAll(APIDataParser.parseAppCacheData(data))
                        relamData.addAll(APIDataParser.parseUserCacheData(data))

                        Log.i("[Cyronix]", "User Login Successful")
                        callback.invoke(true, error, message, relamData)
                    } else {
                        Log.i("[Cyronix]", "User Login Failed")
                        callback.invoke(false, error, message, null)
                    }

                } catch (e: JSONException){
                    Log.i("[Cyronix]", "User Login Failed")
                    callback.invoke(false, error, message, null)
                    e.printStackTrace()
                }

            }

            is Result.Failure ->{
                // The log shows the exception wrapped in the FuelError, and the response body is
                // then read for error and message.
                Log.i("[Cyronix]", "Error reaching API ${p3.error.exception}")
                val errorObj = String(p2.data, StandardCharsets.UTF_8)
                val jsonObj = APIHelper.jsonOrEmpty(errorObj)
                val error = jsonObj.optString("error")
                val message = jsonObj.optString("message")
                callback.invoke(false, error, message, null)
            }

        }
    }

}

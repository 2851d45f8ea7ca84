/*
 * Handles a registration response in the same way as the login handler but with less data. On
 * status 1 it gathers credential pairs and then app cache pairs from data and passes them to the
 * callback. It neither reads has_downloads nor parses user cache data. Any other status, a
 * JSONException while parsing, or a request failure gives false and null.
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

class RegisterUserCallback(private val callback: (Boolean, String, String, ArrayList<Pair<Any, Any>>?) -> Unit) : (Request, Response, Result<String, FuelError>) -> Unit {
    override fun invoke(p1: Request, p2: Response, p3: Result<String, FuelError>) {
        when(p3){

            is Result.Success ->{

                val jsonObject = JSONObject(p3.value)
                val status = jsonObject.optInt("status")
                val error = jsonObject.optString("error")
                val message = jsonObject.optString("message")
                val data = jsonObject.optJSONObject("data")

                val relamData = ArrayList<Pair<Any, Any>>()
                try {

                    if (status == 1){

                        relamData.addAll(APIDataParser.parseUserCredentials(data))
                        relamData.addAll(APIDataParser.parseAppCacheData(data))

                        Log.i("[Cyronix]", "User registration successful")
                        callback.invoke(true, error, message, relamData)
                    } else {
                        Log.i("[Cyronix]", "User registration failed")
                        callback.invoke(false, error, message, null)
                    }

                } catch (e: JSONException){
                    // Unlike the other failure paths, this one writes no log line before reporting
                    // failure.
                    callback.invoke(false, error, message, null)
                    e.printStackTrace()
                }

            }

            is Result.Failure ->{
                // The log here prints the response body rather than the FuelError.
                Log.i("[Cyronix]", "Error reaching API ${p2.body()}")
                val errorObj = String(p2.data, StandardCharsets.UTF_8)
                val jsonObj = APIHelper.jsonOrEmpty(errorObj)
                val error = jsonObj.optString("error")
                val message = jsonObj.optString("message")
                callback.invoke(false, error, message, null)
            }

        }
    }

}

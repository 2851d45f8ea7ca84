/*
 * Turns the Fuel result of a user-data put request into one call of the supplied callback, logging
 * the raw body first. Any parsed body gives true with its "error" and "message", whatever its
 * status. A failed request gives false with those fields read from the raw response body. No list
 * is ever passed.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import org.json.JSONObject
import java.nio.charset.StandardCharsets

internal class APICallsV2GeneralAccessUserDataPutCallback(
    private val callback: (Boolean, String, String, ArrayList<Pair<Any, Any>>?) -> Unit
) : (Request, Response, Result<String, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when (result) {
            is Result.Success -> {
                val data = result.value
                // JSONObject throws if the body is not a JSON object, so a successful response
                // must carry one.
                val jsonObj = JSONObject(data)

                val status = jsonObj.optInt("status")
                val error = jsonObj.optString("error")
                val message = jsonObj.optString("message")
                val dataPayload = jsonObj.optJSONObject("data")

                Log.i("[Cyronix]", data)
                // A missing or non-numeric "status" reads as 0 and counts as a failed call.
                if (status == 1) {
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

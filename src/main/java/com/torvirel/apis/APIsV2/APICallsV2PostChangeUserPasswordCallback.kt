/*
 * Reports the outcome of a password change request to a callback as a success flag, an error and a
 * message, logging each outcome. A body with status 1 counts as success, and any other status or a
 * failed request reports false.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

internal class APICallsV2PostChangeUserPasswordCallback(private val callback: (Boolean, String, String?) -> Unit): Function3<Request, Response, Result<String, FuelError>, Unit> {
    override fun invoke(p1: Request, p2: Response, p3: Result<String, FuelError>) {
        when (p3)
        {
            is Result.Success ->
            {
                val data = p3.value
                val dataObject = JSONObject(data)

                // A missing or non-numeric status reads as 0 and is reported as failure.
                val status = dataObject.optInt("status")
                val responseError = dataObject.optString("error")
                val message = dataObject.optString("message")
                val objectData = dataObject.optJSONObject("data")

                if (status == 1)
                {
                    // Success
                    Log.i("[Cyronix]", "Password Changed")

                    callback(true, responseError, message)
                }
                else
                {
                    Log.i("[Cyronix]", "Cannot change password")

                    callback(false, responseError, message)
                }
            }
            is Result.Failure ->
            {
                val error1 = p3.error

                // Failure
                Log.i("[Cyronix]", "Error calling API")

                // A failed request's body is read as UTF-8 JSON; if it does not parse, the
                // FuelError message, or an empty string when it has none, is reported instead, and
                // the return stops the second callback below.
                val objectData = try {
                    JSONObject(String(p2.data, StandardCharsets.UTF_8))
                } catch (e: JSONException) {
                    callback(false, error1.message ?: "", null)
                    return
                }
                val responseError = objectData.optString("error")
                val message = objectData.optString("message")

                // Here the body's message is passed in the error slot and the third argument is
                // null.
                callback(false, message, null)
            }
        }
    }
}

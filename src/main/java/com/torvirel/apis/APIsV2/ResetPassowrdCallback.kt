/*
 * Handles a password reset response, reporting only success plus the envelope's error and message
 * strings. Status 1 means success; anything else means failure, including a missing status, which
 * optInt reads as 0.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import org.json.JSONObject
import java.nio.charset.StandardCharsets

/**
 * The third value is typed nullable, yet each call below passes a string from optString.
 */
class ResetPassowrdCallback(private val callback: (Boolean, String, String?) -> Unit): (Request, Response, Result<String, FuelError>) -> Unit {

    override fun invoke(p1: Request, p2: Response, p3: Result<String, FuelError>) {
        when(p3){

            is Result.Success ->{

                val jsonObject = JSONObject(p3.value)
                val status = jsonObject.optInt("status")
                val error = jsonObject.optString("error")
                val message = jsonObject.optString("message")
                val data = jsonObject.optJSONObject("data")


                if (status == 1){
                    Log.i("[Cyronix]", "Password Reset Done")
                    callback.invoke(true, error, message)
                } else {
                    Log.i("[Cyronix]", "Cannot Reset Password")
                    callback.invoke(false, error, message)
                }

            }

            is Result.Failure ->{
                Log.i("[Cyronix]", "Error calling API")
                // For a request failure, error and message come from the response body text rather
                // than from the FuelError.
                val errorObj = String(p2.data, StandardCharsets.UTF_8)
                val jsonObj = APIHelper.jsonOrEmpty(errorObj)
                val error = jsonObj.optString("error")
                val message = jsonObj.optString("message")
                callback.invoke(false, error, message)
            }

        }
    }

}

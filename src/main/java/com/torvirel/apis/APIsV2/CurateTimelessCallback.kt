/*
 * Handles the response of a timeless curation request, passing a success flag, the envelope's
 * error and message, and the parsed episodes to the callback. Only a status of 1 leads to parsing
 * data into episodes; any other status, or a request failure, gives false and a null list.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.torvirel.cache.CacheV2.Tables.Episode
import org.json.JSONObject
import java.nio.charset.StandardCharsets

class CurateTimelessCallback(private val callback: (Boolean, String, String, ArrayList<Episode>?) -> Unit): (Request, Response, Result<String, FuelError>) -> Unit {
    override fun invoke(p1: Request, p2: Response, p3: Result<String, FuelError>) {

        when(p3){

            is Result.Success ->{

                val jsonObject = JSONObject(p3.value)
                val status = jsonObject.optInt("status")
                val error = jsonObject.optString("error")
                val message = jsonObject.optString("message")
                val data = jsonObject.optJSONObject("data")

                // This empty list never reaches the callback: success replaces it with the parsed
                // episodes, and failure passes null instead.
                var episodes = ArrayList<Episode>()
                if (status == 1){

                    episodes = APIDataParser.parseEpisodes(data)

                    Log.i("[Cyronix]", "Curation Successful")
                    callback.invoke(true, error, message, episodes)
                } else {
                    Log.i("[Cyronix]", "Curation Failed")
                    callback.invoke(false, error, message, null)
                }

            }

            is Result.Failure ->{
                Log.i("[Cyronix]", "Error reaching API ${p3.error}")
                // On failure, error and message are read from the raw response body rather than
                // from the Result.
                val errorObj = String(p2.data, StandardCharsets.UTF_8)
                val jsonObj = APIHelper.jsonOrEmpty(errorObj)
                val error = jsonObj.optString("error")
                val message = jsonObj.optString("message")
                callback.invoke(false, error, message, null)
            }

        }
    }

}

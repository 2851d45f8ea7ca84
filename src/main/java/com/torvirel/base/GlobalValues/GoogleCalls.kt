/*
 * Asks the Google Distance Matrix API for the travel time between two coordinates and reports
 * through a callback whether a time was found. findTravelTime builds the request URL, sends it
 * asynchronously with Fuel, and on success parses the first element of the first row. The duration
 * is not passed to the callback, which only gets true or false; it is left in the shared companion
 * field tripTime. Each call resets that field, so all calls share one value.
 */
package com.torvirel.base.GlobalValues

import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import org.json.JSONException
import org.json.JSONObject

class GoogleCalls {


    companion object {

        /**
         * Holds the last parsed duration in seconds. It is 0 while a request is pending or when
         * none was parsed.
         */
        var tripTime : Int? = null
        /**
         * Raw body of the last successful response. The parser reads it from here, not from a
         * local.
         */
        var responseReceived = ""

        fun findTravelTime(currentLat: String, currentLong: String, passedLat: String, passedLong: String, modeOfTransportation: String, callback: (Boolean) -> Unit){
            // Resetting to 0 lets the finally block tell whether a duration was parsed. A non-OK
            // status or a JSONException leaves it at 0 and yields callback(false).
            tripTime = 0
            val googleAppKey = CyronixKeys.googleDestinationMatrixAPIKey
            val origins = "$currentLat,$currentLong"
            val destination = "$passedLat,$passedLong"
            // The host comes from the system property "cyronix.server" and defaults to Google's
            // maps host. For example, origins "51.5,-0.1" and mode "driving" give
            // ...?origins=51.5,-0.1&destinations=...&mode=driving&language=en-US...&key=...
            val baseURL = System.getProperty("cyronix.server", "https://maps.googleapis.com") + "/maps/api/distancematrix/json?origins="
            val mid = "&destinations="
            val end = "&mode="
            val passingtraffic = "&language=en-US&departure_time=now&traffic_model=pessimistic&key="
            val requestURL = baseURL + origins + mid + destination + end + modeOfTransportation + passingtraffic + googleAppKey
            try {
                Fuel.get(requestURL)
                        .header("Accept" to "application/json")
                        .header("Content-Type" to "application/json")
                        .responseString { request, response, result ->
                            when (result) {
                                is Result.Success -> {
                                    responseReceived = result.value

                                    try {
                                        val jsonObj: JSONObject
                                        try {
                                            jsonObj = JSONObject(GoogleCalls.responseReceived)
                                            Log.i("Cyronix", GoogleCalls.responseReceived)
                                            val arr = jsonObj.getJSONArray("rows")
                                            val finalArr = arr.getJSONObject(0)
                                            val elements = finalArr.getJSONArray("elements")
                                            val tripElement = elements.getJSONObject(0)
                                            if (tripElement.getString("status") == "OK") {
                                                try {
                                                    // Without this field, getJSONObject throws. The
                                                    // catch then falls back to the plain "duration"
                                                    // value.
                                                    val inTraffic = tripElement.getJSONObject("duration_in_traffic")
                                                    tripTime = inTraffic.getInt("value")
                                                    Log.i("GoogleAPI", tripTime.toString())
                                                } catch (exception: Exception) {
                                                    val withoutTraffic = tripElement.getJSONObject("duration")
                                                    tripTime = withoutTraffic.getInt("value") // In seconds
                                                    Log.i("GoogleAPI", tripTime.toString())
                                                }
                                            }

                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }
                                    } finally {
                                        // Runs even when parsing throws. A real duration of 0
                                        // seconds also reports false.
                                        if (tripTime == 0) {
                                            callback(false)
                                        } else {

                                            callback(true)

                                        }
                                    }
                                }
                                is Result.Failure -> {
                                    val ex = result.error
                                    Log.i("GoogleRequest",request.toString())
                                    Log.i("GoogleAPIFailed",response.toString())
                                    Log.i("APIError",ex.toString())
                                    callback(false)

                                }
                            }
                        }

            } catch (e: Exception) {
                // Catches only errors raised while building or sending the request. Response
                // handling happens later, in the Fuel callback.
                e.printStackTrace()
            }
        }
    }
}

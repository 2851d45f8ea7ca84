/*
 * Builds the ordered list of home screen sections from a curation response and hands it to a
 * callback. The schema array in the data object gives the section order. For each name, the
 * matching data key's value is passed to APIDataParser.parseCurationObject, and names with no key
 * or no parsed result get a placeholder from APIDataParser.tryParseKey. Before any of this, every
 * call that was not interrupted clears the shared curation fields in APIMemoryV2, whether the
 * request succeeded or failed.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

internal class APICallsV2PostCurateMainDataDynamicallyCallback(private val callback: (Boolean, String, String?, ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>?) -> Unit): Function3<Request, Response, Result<String, FuelError>, Unit> {
    override fun invoke(p1: Request, p2: Response, p3: Result<String, FuelError>) {
        // Returning before the resets below leaves the APIMemoryV2 fields untouched when Fuel
        // reports the request as interrupted.
        if (p3 is Result.Failure && p3.error.causedByInterruption) return // cancelled by a newer curation
        // Reset these on curation
        APIMemoryV2.curationRequestID = 0
        APIMemoryV2.curationRequestedDuration = -1
        APIMemoryV2.givenKey = ""
        APIMemoryV2.givenSecret = ""
        APIMemoryV2.userSubscriptionsPlaylist = null

        when (p3)
        {
            is Result.Success ->
            {
                val data = p3.value
                val dataObject = JSONObject(data)

                val status = dataObject.optInt("status")
                val responseError = dataObject.optString("error")
                val message = dataObject.optString("message")
                val objectData = dataObject.optJSONObject("data")

                try
                {
                    if (status == 1)
                    {
                        val returnValue = ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>()
                        // A missing data object or schema array ends with a single false callback
                        // instead of an exception.
                        val schemaList = objectData?.optJSONArray("schema")
                        if (schemaList == null)
                        {
                            Log.i("[Cyronix]", "Something went wrong with curations (missing schema)")
                            callback(false, responseError, message, null)
                            return
                        }

                        // Output follows schema order, and one schema name can add several pairs
                        // when parseCurationObject returns more than one.
                        for(index in 0 until schemaList.length())
                        {
                            val schemaItem = schemaList.optString(index)
                            // Each schema name is matched by scanning every key of data, so 5
                            // schema names and 8 keys make 40 comparisons.
                            val keyList = objectData.names()
                            val keyValueList = ArrayList<Any>()

                            // The [keyValue] passed in will always be an array or single object
                            var isPairSuccessKey = false

                            for(keyIndex in 0 until keyList.length())
                            {
                                val keyItem = keyList.optString(keyIndex)

                                if(keyItem == schemaItem)
                                {
                                    // For a given value at most one of these is non-null,
                                    // depending on whether it is an object or an array; the parser
                                    // receives both and decides.
                                    val keyItemSingleObject = objectData.optJSONObject(keyItem)
                                    val keyItemJSONArray = objectData.optJSONArray(keyItem)

                                    // Parse the response given to determine how this key will be identified
                                    val parseResponse = APIDataParser.parseCurationObject(keyItem, keyItemSingleObject, keyItemJSONArray)

                                    Log.i("[Cyronix]", "$schemaItem")

                                    if(parseResponse.isNotEmpty())
                                    {
                                        returnValue.addAll(parseResponse)
                                        isPairSuccessKey = true
                                    }
                                }
                            }

                            // The fallback runs when no data key matched the name or every
                            // matching parse came back empty; the pair it adds carries the empty
                            // keyValueList as its value.
                            if(!isPairSuccessKey)
                            {
                                print("[Cyronix]: Parsing Key ${schemaItem.firstOrNull()}")

                                Log.i("[Cyronix]", "Parsing Key $schemaItem ")

                                val parseResponse = APIDataParser.tryParseKey(schemaItem.toString()) // This will the set to the identifier and [keyValueList] will be empty
                                val parsePair = Pair(parseResponse.first, parseResponse.second)

                                returnValue.add(Pair(keyValueList, parsePair))
                            }
                        }

                        Log.i("[Cyronix]", "Dynamic Main Curations Complete")
                        callback(true, responseError, message, returnValue)
                    }
                    else
                    {
                        Log.i("[Cyronix]", "Something went wrong with curations (parsing stage)")

                        callback(false, responseError, message, null)
                    }
                }
                catch (e: JSONException)
                {
                    // A JSONException here is only logged and no callback is made.
                    Log.i("[Cyronix]", "Something went wrong with curations [Status 0]")

                    e.printStackTrace()
                }
            }
            is Result.Failure ->
            {
                val error1 = p3.error

                Log.i("[Cyronix]", "Something went wrong with curations [Failure]")
                Log.i("[Cyronix]", error1.cause.toString())

                // No return follows, so a 401 reaches the callback twice: once with the status
                // code as the error and again at the end with the body's values.
                if(p2.statusCode == 401)
                {
                    callback(false, p2.statusCode.toString(), null, null)
                }

                // A body that is not a JSON object gives empty error and message strings.
                val dataObject = APIHelper.jsonOrEmpty(String(p2.data, StandardCharsets.UTF_8))

                val responseError = dataObject.optString("error")
                val message = dataObject.optString("message")

                callback(false, responseError, message, null)
            }
        }
    }

}

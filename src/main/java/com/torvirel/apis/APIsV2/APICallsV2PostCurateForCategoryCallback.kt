/*
 * Picks one category out of a curation response and passes it to a callback. On a status 1 body it
 * walks the data object's podcast_categories array and builds a Category from each entry whose id
 * equals the constructor's categoryId, calling back with true for each match. A non-1 status or an
 * exception while building reports false with the body's error and message. A failed request
 * reports false with values read from its body.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.torvirel.cache.CacheV2.Tables.Category
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

internal class APICallsV2PostCurateForCategoryCallback(private val categoryId: Int, private val callback: (Boolean, String, String?, Category?) -> Unit): (Request, Response, Result<String, FuelError>) -> Unit {
    override fun invoke(p1: Request, p2: Response, p3: Result<String, FuelError>) {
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
                        try
                        {
                            // objectData is null when data is absent; the call then throws and the
                            // inner catch reports false.
                            val root = objectData.optJSONArray("podcast_categories")

                            // With a missing array, an empty one, or no entry whose id matches,
                            // the loop ends without any callback.
                            if(root != null)
                            {
                                for (index in 0 until root.length())
                                {
                                    val category = root.optJSONObject(index)

                                    // optInt reads a missing id as 0, so a categoryId of 0 also
                                    // matches entries without an id; duplicate ids give one
                                    // callback per match, since the loop does not stop at the
                                    // first.
                                    if(categoryId == category.optInt("id"))
                                    {
                                        val finalCategory = Category(category)

                                        Log.i("[Cyronix]", "Category Curations Complete")
                                        callback(true, responseError, message, finalCategory)
                                    }
                                }
                            }
                        }
                        catch (e: Exception)
                        {
                            Log.i("[Cyronix]", "Something went wrong with category curations (building stage)")

                            e.printStackTrace()
                            callback(false, responseError, message, null)
                        }
                    }
                    else
                    {
                        Log.i("[Cyronix]", "Something went wrong with category curations (parsing stage)")

                        callback(false, responseError, message, null)
                    }
                }
                catch (e: JSONException)
                {
                    // The inner catch takes every Exception from the building stage, so this
                    // handler only logs and makes no callback.
                    Log.i("[Cyronix]", "Something went wrong with category curations [Status 0]")

                    e.printStackTrace()
                }
            }
            is Result.Failure ->
            {
                val error1 = p3.error

                Log.i("[Cyronix]", "Something went wrong with category curations [Failure]")
                Log.i("[Cyronix]", error1.response.toString())

                // No return follows, so a 401 is reported first with the status code as the error
                // and then again by the callback at the end.
                if(p2.statusCode == 401)
                {
                    callback(false, p2.statusCode.toString(), null, null)
                }

                // The failure body is decoded as UTF-8; a body that is not a JSON object (empty
                // when the server can't be reached) gives an empty error and message.
                val dataObject = APIHelper.jsonOrEmpty(String(p2.data, StandardCharsets.UTF_8))

                val responseError = dataObject.optString("error")
                val message = dataObject.optString("message")

                callback(false, responseError, message, null)
            }
        }
    }
}

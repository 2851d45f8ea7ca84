/*
 * Handles the HTTP result of posting user analytics as a Fuel response handler. On status 1 it
 * turns the returned data into a list of pairs via APIDataParser.parseUserHistory. It then appends
 * a new AppSettings that carries the stored settings plus the server's total listen time. Any
 * other status reports failure with an empty list. A transport failure reports failure with a null
 * list, plus the error and message read from the error body.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.Tables.AppSettings
import io.realm.Realm
import org.json.JSONObject
import java.nio.charset.StandardCharsets

internal class SendUserAnalyticsCallback(private val callback: (Boolean, String, String, ArrayList<Pair<Any, Any>>?) -> Unit) : (Request, Response, Result<String, FuelError>) -> Unit
{
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>)
    {
        when (result)
        {
            is Result.Success ->
            {
                val data = result.value
                val sorted : JSONObject = JSONObject(data)
                val status : Int = sorted.optInt("status")
                val error : String = sorted.optString("error")
                val message : String = sorted.optString("message")
                val dataFound = sorted.optJSONObject("data")

                val returned : ArrayList<Pair<Any, Any>> = ArrayList()

                if (status == 1)
                {
                    var updated : ArrayList<Pair<Any, Any>> = APIDataParser.parseUserHistory(dataFound)
                    // Reads the first stored AppSettings and detaches it with copyFromRealm, so
                    // its fields stay readable after use closes the Realm. It is null when no
                    // settings row exists, and then the new settings keep their defaults apart
                    // from totalListenTime.
                    var currentAppSettings : AppSettings? = Realm.getDefaultInstance().use { realm -> realm.where(AppSettings::class.java).findFirst()?.let { realm.copyFromRealm(it) } }
                    var duration : Double = 0.0
                    // For data {"user_history": {"total_listened": {"s": 120.5}}} the duration
                    // becomes 120.5.
                    var dict : JSONObject? = dataFound.optJSONObject("user_history")
                    if (dict != null)
                    {
                        // A missing "s" or "total_listened" gives -1.0; when "user_history" is
                        // absent, duration stays 0.0.
                        duration = dict.optJSONObject("total_listened")?.optDouble("s", -1.0) ?: -1.0
                    }
                    // Carry over the stored settings, replacing only the total listen time
                    var newAppSettings = AppSettings()
                    if (currentAppSettings != null)
                    {
                        newAppSettings.currentUserLocalisation = currentAppSettings.currentUserLocalisation
                        newAppSettings.currentUserPodcastLanguage = currentAppSettings.currentUserPodcastLanguage
                        newAppSettings.selectedAppLanguage = currentAppSettings.selectedAppLanguage
                        newAppSettings.shouldPlayLocalContent = currentAppSettings.shouldPlayLocalContent
                    }
                    newAppSettings.totalListenTime = duration
                    var duplet : Pair<Any, Any> = Pair(newAppSettings, DirectoryType.appSettings)
                    // Added after the parsed history entries, so the settings pair is always the
                    // last element of the list passed on success.
                    updated.add(duplet)
                    Log.i("[Cyronix]", "Analytics Posted")
                    callback(true, error, message, updated)
                }
                else
                {
                    Log.i("[Cyronix]", "Couldn't post analytics")
                    // A failure status on a received body passes an empty list, while the
                    // transport-failure branch passes null.
                    callback(false, error, message, returned)
                }
            }

            is Result.Failure ->
            {
                val ex = result.error
                var body = response.data
                // The error body bytes are decoded as UTF-8 and parsed leniently, so error and
                // description come from the server's JSON when it sends one.
                val rawData = String(body,StandardCharsets.UTF_8)
                val sorted = APIHelper.jsonOrEmpty(rawData)
                val error = sorted.optString("error")
                val description = sorted.optString("message")
                callback(false, error, description, null)
            }
        }
    }
}

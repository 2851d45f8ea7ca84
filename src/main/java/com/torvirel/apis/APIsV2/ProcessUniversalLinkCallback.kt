/*
 * Handles the HTTP result of a universal-link lookup as a Fuel response handler. A successful body
 * is parsed as JSON. Status 1 then leads either to one Playlist built from the "playlists" object,
 * or to an Episode built from each element of the "episodes" array. Any other status, or a JSON
 * parse error, reports failure with the server's error and message. A transport failure reports
 * failure with every value null.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns a universal-link lookup into callback(success, error, message, episodes, playlist). On
 * success exactly one of episodes or playlist is non-null. urlToUse picks the
 * branch.
 */
internal class ProcessUniversalLinkCallback(private val shouldActAsView : Boolean, private val urlToUse : String, private val callback: (Boolean, String?, String?, ArrayList<Episode>?, Playlist?) -> Unit) : (Request, Response, Result<String, FuelError>) -> Unit
{
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>)
    {
        when(result)
        {
            is Result.Success ->
            {
                val data = result.value
                val sorted = JSONObject(data)
                // optInt yields 0 when status is absent, so a body without it is reported as a
                // failure.
                val status:Int = sorted.optInt("status")
                val error:String = sorted.optString("error")
                val message:String = sorted.optString("message")
                val dataFound = sorted.optJSONObject("data")
                Log.i("[CyronixAPI]", dataFound.toString())
                try
                {
                    var episodes : ArrayList<Episode> = ArrayList()
                    if (status == 1)
                    {
                        // Viewed links other than shared podcasts resolve to a single playlist
                        if (shouldActAsView && urlToUse != API_URL_UNIVERSAL_LINKING_PODCASTS)
                        {
                            // Any exception while building the playlist is caught here and
                            // reported as failure, not only JSON errors.
                            try
                            {
                                val playlistObject = dataFound.optJSONObject("playlists")
                                val playlist: Playlist = Playlist(playlistObject)
                                playlist.playlistDuration = -1
                                playlist.playlistID = -1
                                callback(true, error, message, null, playlist)
                            }
                            catch (e: Exception)
                            {
                                Log.i("[UniversalLink]", "Something went wrong while using type = 1")
                                callback(false, error, message, null, null)
                            }
                        }
                        else
                        {
                            // Reached for shared-podcast URLs or when shouldActAsView is false. An
                            // empty episodes array still reports success with an empty list.
                            val episodesArray = dataFound.optJSONArray("episodes")
                            val size: Int = episodesArray.length()
                            if (size > 0)
                            {
                                var counter = 0
                                // Reads indices 0 to size-1 and checks the bound after each add.
                                // With size 3 it adds elements 0, 1 and 2, then breaks once
                                // counter reaches 3.
                                while (true)
                                {
                                    val currentID = counter
                                    counter = counter.inc()
                                    val currentEpisodeData = episodesArray.getJSONObject(currentID)
                                    val currentEpisode = Episode(currentEpisodeData, DirectoryType.unknown)
                                    episodes.add(currentEpisode)
                                    if (!(counter < size))
                                    {
                                        break
                                    }
                                }
                            }
                            callback(true, error, message, episodes, null)
                        }
                    }
                    else
                    {
                        callback(false, error, message, null, null)
                    }
                }
                catch (parseException: JSONException)
                {
                    callback(false, error, message, null, null)
                    parseException.printStackTrace()
                }
            }

            is Result.Failure ->
            {
                val ex = result.error
                Log.i("EpisodeCurationRequest", request.toString())
                Log.i("EpisodeCurationResponse", response.toString())
                // The request and response are only logged, and the error itself is not passed on.
                callback(false, null, null, null, null)
            }
        }
    }
}

/*
 * Turns the Fuel result of a fetch of all playlists into a list of Playlist objects built from
 * data.playlists, or into null. The callback receives null both when the request fails and when
 * "data" or "playlists" is missing. It receives an empty list when the array is empty.
 */
package com.torvirel.apis.APIsV2

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import io.realm.RealmList
import org.json.JSONArray
import org.json.JSONObject

internal class APICallsV2GetGetAllPlaylistsCallback(
    private val callback: (ArrayList<Playlist>?) -> Unit
) : (Request, Response, Result<String, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when (result) {
            is Result.Success -> {
                val data = result.value
                val returnList = ArrayList<Playlist>()
                val mainJSONObject = JSONObject(data)
                val dataJson = mainJSONObject.optJSONObject("data")
                // The elvis return ends invoke right after callback(null), so the loop below only
                // runs with an array in hand.
                val playlistsArray = dataJson?.optJSONArray("playlists") ?: return callback(null)

                for (i in 0 until playlistsArray.length()){
                    // getJSONObject throws if an element is not a JSON object, so every entry must
                    // be one.
                    val playlistJSONObject = playlistsArray.getJSONObject(i)
                    // A missing "podcasts" is read as an empty list, as Playlist(json) reads it.
                    val podcastsArray = playlistJSONObject.optJSONArray("podcasts") ?: JSONArray()

                    val podcastsList = RealmList<Podcast>()

                    for (j in 0 until podcastsArray.length()){
                        val podcastsJSONObject = podcastsArray.getJSONObject(j)
                        val podcast = Podcast(podcastsJSONObject)
                        podcastsList.add(podcast)
                    }

                    // Each Playlist is built from its own JSON object, so returnList keeps the
                    // server's order.
                    val playlist = Playlist(playlistJSONObject)
                    returnList.add(playlist)
                }

                callback(returnList)
            }
            is Result.Failure -> {
                val ex = result.error
                callback(null)
            }
        }
    }

}

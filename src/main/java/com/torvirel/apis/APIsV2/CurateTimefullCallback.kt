/*
 * Turns the response of a curation request into a result for the caller's callback. Fuel calls
 * invoke with the request, the response and the result. On success, the JSON envelope's status
 * decides the outcome, and only status 1 produces lists. With curateEpisodesOnly, the data object
 * is read as episodes and the playlist list stays empty; otherwise episodes stay empty and
 * playlists are built from the podcasts and playlists arrays. A request failure or a status other
 * than 1 reaches the callback as false with null lists.
 */
package com.torvirel.apis.APIsV2

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaychang.sa.Initializer
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import io.realm.RealmList
import org.json.JSONObject
import java.nio.charset.StandardCharsets

/**
 * The callback receives a success flag, the error text, the message text, the episodes and the
 * playlists; the two lists are null only when the outcome is false.
 */
class CurateTimefullCallback(private val curateEpisodesOnly: Boolean, private val callback: (Boolean, String, String, ArrayList<Episode>?, ArrayList<Playlist>?) -> Unit): (Request, Response, Result<String, FuelError>) -> Unit {


    override fun invoke(p1: Request, p2: Response, p3: Result<String, FuelError>) {

        when(p3){

            is Result.Success ->{

                val jsonObject = JSONObject(p3.value)
                // optInt gives 0 when status is missing or not numeric, so such a response counts
                // as a failure; error and message become empty strings when their keys are absent.
                val status = jsonObject.optInt("status")
                val error = jsonObject.optString("error")
                val message = jsonObject.optString("message")
                val data = jsonObject.optJSONObject("data")

                // Both lists start empty, so on success the branch not taken still passes an
                // empty, non-null list; for example, curateEpisodesOnly true gives a playlists
                // list of size 0.
                var episodes = ArrayList<Episode>()
                var playlists = ArrayList<Playlist>()
                if (status == 1){
                    if (curateEpisodesOnly) {
                       episodes = APIDataParser.parseEpisodes(data)
                    } else {
                        // The !! in the title below requires stored credentials whenever a
                        // podcasts array is present, because the user's first name prefixes the
                        // generated playlist title.
                        val userPreferences = RealmManager.Get.UserPreferences.userCredentials
                        val timefullPodcasts = data.optJSONArray("podcasts")
                        val podcastsList = RealmList<Podcast>()
                        // The generated playlist is added whenever the podcasts key holds an
                        // array, even an empty one, since the add sits outside the length check;
                        // an array of 3 podcasts gives one playlist holding 3 podcasts.
                        if (timefullPodcasts != null){
                            timefullPodcasts.length().apply {
                                if (this > 0) {
                                    for (index in 0 until this) {
                                        podcastsList.add(Podcast(timefullPodcasts.optJSONObject(index)))
                                    }
                                }
                                // Personal playlist made of all curated podcasts
                                val dynamicPlaylist = Playlist(-100, "${userPreferences!!.firstName}${Initializer.context.getString(com.torvirel.base.R.string.dynamicPlaylistTitle)}",
                                        Initializer.context.getString(com.torvirel.base.R.string.dynamicPlaylistDescription), data.optInt("duration"),
                                        "", podcastsList, -1, "")

                                // It is added before any server playlist, so when present it sits
                                // at index 0.
                                playlists.add(dynamicPlaylist)

                            }
                        }

                        // Each server playlist is built from its own JSON, then its parent
                        // category and podcast list are overwritten with values parsed here.
                        val curationPlaylists = data.optJSONArray("playlists")
                        if (curationPlaylists != null){
                            curationPlaylists.length().apply {
                                if (this > 0) {
                                    for (index in 0 until this) {
                                        val playlistJSON = curationPlaylists.optJSONObject(index)
                                        val playlistPodcasts = playlistJSON.optJSONArray("podcasts")
                                        val playlistPodcastsList = RealmList<Podcast>()
                                        if (playlistPodcasts != null) {
                                            playlistPodcasts.length().apply {
                                                if (this > 0) {
                                                    for (index in 0 until this) {
                                                        val podcast = Podcast(playlistPodcasts.optJSONObject(index))
                                                        playlistPodcastsList.add(podcast)
                                                    }
                                                }
                                            }
                                        }
                                        // Without a parent_category object, the playlist gets an
                                        // empty name and id 0.
                                        var parentCatName: String = ""
                                        var parentCatId = 0
                                        val parentCategory = playlistJSON.optJSONObject("parent_category")
                                        if (parentCategory != null) {
                                            parentCatName = parentCategory.optString("name")
                                            parentCatId = parentCategory.optInt("id")
                                        }
                                        // The three assignments after the constructor replace
                                        // whatever Playlist(playlistJSON) set for these fields.
                                        val newPlaylist = Playlist(playlistJSON)
                                        newPlaylist.playlistParentCategoryName = parentCatName
                                        newPlaylist.playlistParentCategoryID = parentCatId
                                        newPlaylist.playlistPodcasts = playlistPodcastsList
                                        playlists.add(newPlaylist)
                                    }
                                }
                            }
                        }
                    }
                    Log.i("[Cyronix]", "Curation Successful")
                    callback.invoke(true, error, message, episodes, playlists)
                } else {
                    Log.i("[Cyronix]", "Curation Failed")
                    callback.invoke(false, error, message, null, null)
                }

            }

            is Result.Failure ->{
                Log.i("[Cyronix]", "Error reaching API ${p3.error}")
                // The error response body is decoded as UTF-8 and read for error and message,
                // which stay empty strings when those keys are missing.
                val errorObj = String(p2.data, StandardCharsets.UTF_8)
                val jsonObj = APIHelper.jsonOrEmpty(errorObj)
                val error = jsonObj.optString("error")
                val message = jsonObj.optString("message")
                callback.invoke(false, error, message, null, null)
            }

        }
    }

}

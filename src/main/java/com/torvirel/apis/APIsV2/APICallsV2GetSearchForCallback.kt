/*
 * Turns one page of search results into Episode, Playlist and Podcast entries and hands them to a
 * callback. On success the JSON body must carry status 1 and a data object. Its episodes,
 * playlists and podcasts arrays are appended to the lists the instance holds, deduplicated, and
 * passed on. An exception while reading the arrays, a status other than 1, or a failed request
 * each leads to one false callback with the body's error and message strings, while a cancelled
 * request leads to none.
 */
package com.torvirel.apis.APIsV2

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.isCancelled
import com.github.kittinunf.result.Result
import com.torvirel.base.BaseHelper
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Results are appended to the lists the constructor is given, so earlier entries are kept and merged
 * with this page. The callback takes episodes, then podcasts, then playlists, which differs from
 * the constructor order.
 */
internal class APICallsV2GetSearchForCallback(private var episodes: ArrayList<Episode>, private var playlists: ArrayList<Playlist>, private var podcasts: ArrayList<Podcast>, private val callback: (Boolean, String, String?,  ArrayList<Episode>?,ArrayList<Podcast>?,ArrayList<Playlist>?) -> Unit): Function3<Request, Response, Result<String, FuelError>, Unit> {
    override fun invoke(p1: Request, p2: Response, p3: Result<String, FuelError>) {
        when (p3)
        {
            is Result.Success ->
            {
                var episodeData: ArrayList<Episode>
                var playlistData: ArrayList<Playlist>
                var podcastData: ArrayList<Podcast>
                val data = p3.value
                val dataObject = JSONObject(data)

                // optInt gives 0 when status is missing or not a number, so such a body takes the
                // false branch; optString gives an empty string for a missing error or message.
                val status = dataObject.optInt("status")
                val responseError = dataObject.optString("error")
                val message = dataObject.optString("message")
                val objectData = dataObject.optJSONObject("data")

                if (status == 1)
                {
                    try
                    {
                        // Parse [objectData] for episodes
                        episodeData = episodes
                        // The episodes array is required: when objectData or the array is null,
                        // the length call throws, the catch below reports false, and no other
                        // array is read.
                        val categoryList = objectData.optJSONArray("episodes")

                        for (index in 0 until categoryList.length())
                        {
                            val categoryItem = categoryList.optJSONObject(index)

                            // Every entry parsed here is tagged DirectoryType.searchEpisode.
                            episodeData.add(Episode(categoryItem, DirectoryType.searchEpisode))
                        }

                        episodes = episodeData

                        // Parse [objectData] for playlists
                        playlistData = playlists
                        val trendingPlaylistList = objectData.optJSONArray("playlists")

                        // Unlike episodes, a missing playlists array is simply skipped.
                        if(trendingPlaylistList != null)
                        {
                            for (index in 0 until trendingPlaylistList.length())
                            {
                                val trendingPlaylistItem = trendingPlaylistList.optJSONObject(index)
                                // Each playlist item must hold a podcasts array; if one lacks it,
                                // length throws and the whole page is reported as failed.
                                val trendingPodcastList = trendingPlaylistItem.optJSONArray("podcasts")
                                podcastData = ArrayList()

                                for (i in 0 until trendingPodcastList.length())
                                {
                                    val trendingPodcastItem = trendingPodcastList.optJSONObject(i)
                                    podcastData.add(Podcast(trendingPodcastItem))
                                }

                                playlistData.add(Playlist(trendingPlaylistItem))
                            }
                        }

                        playlists = playlistData

                        // Parse [objectData] for podcasts
                        podcastData = podcasts
                        val podcastList = objectData.optJSONArray("podcasts")

                        if(podcastList != null)
                        {
                            for (index in 0 until podcastList.length())
                            {
                                // getJSONObject throws JSONException for an entry that is not an
                                // object, which the catch turns into a false callback.
                                val podcastItem = podcastList.getJSONObject(index)
                                podcastData.add(Podcast(podcastItem))
                            }
                        }

                        // Deduplication runs after all three merges, so entries kept from earlier
                        // pages and repeated on this one are reduced in one pass; the fields are
                        // rebound to the returned lists, which are what the callback receives.
                        episodes = BaseHelper.removeDuplicates(episodes)
                        playlists = BaseHelper.removeDuplicates(playlists)
                        podcasts = BaseHelper.removeDuplicates(podcasts)

                        callback(true, responseError, message,  episodes, podcasts, playlists)
                    } catch (unexpectedJSON: Exception)
                    {
                        callback(false, responseError, message, null, null, null)
                    }
                }
                else
                {
                    callback(false, responseError, message, null, null, null)
                }
            }
            is Result.Failure ->
            {
                val error1 = p3.error
                // A search cancelled for a newer one (or a shorter text) has no body and reports nothing.
                if (p1.isCancelled) return
                // On a failed request the body is still expected to be a JSON object carrying
                // "error" and "message". If it is not, an empty object is used and both are "".
                val dataObject = APIHelper.jsonOrEmpty(String(p2.data, StandardCharsets.UTF_8))

                val responseError = dataObject.optString("error")
                val message = dataObject.optString("message")

                callback(false, responseError, message, null, null, null)
            }
        }
    }
}

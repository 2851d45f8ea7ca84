/*
 * Looks up home-screen sections held in APIMemoryV2.currentSessionData, a list in which each entry
 * pairs a payload with its (HomeViewControllerType, HomeViewDataType) shape. The Read methods walk
 * that list and select entries by the data type in the inner pair. The episode and playlist
 * readers return the payload of the first matching entry, cast to a list. The category reader
 * gathers every matching entry, and readSessionDataWithout filters a list passed in rather than
 * reading memory. Every reader returns a new empty list when nothing matches.
 */
package com.torvirel.apis.APIsV2

import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist

object APIDataHandler
{
    object Read
    {
        // Builds a new list holding, in their original order, the entries whose data type differs
        // from homeViewDataType, and leaves the passed list unchanged. For entries typed
        // [carousel, category, carousel] and a carousel argument, only the category entry is kept.
        fun readSessionDataWithout(homeViewDataType : HomeViewDataType, currentSessionData : ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>) : ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>
        {
            var validSessions : ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>> = ArrayList()
            for (currentSessionData in currentSessionData)
            {
                var supposedType = currentSessionData.second.second
                if (supposedType != homeViewDataType)
                {
                    validSessions.add(currentSessionData)
                }
            }
            return validSessions
        }

        fun readDailyEpisodesFromMemory() : ArrayList<Episode>
        {
            var dailyEpisodeData : ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>> = APIMemoryV2.currentSessionData
            for (currentData in dailyEpisodeData)
            {
                var currentType = currentData.second.second
                if (currentType == HomeViewDataType.carousel)
                {
                    // Only the first carousel entry is read and later ones are ignored. Its
                    // payload must be an ArrayList or this cast throws ClassCastException, and the
                    // element type is not checked at runtime.
                    var episodes : ArrayList<Episode> = currentData.first as ArrayList<Episode>
                    return episodes
                }
            }
            return ArrayList()
        }

        fun readPersonalEpisodesFromMemory() : ArrayList<Episode>
        {
            var personalEpisodes : ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>> = APIMemoryV2.currentSessionData
            for (currentData in personalEpisodes)
            {
                var currentType = currentData.second.second
                if (currentType == HomeViewDataType.personalEpisode)
                {
                    // Uses the same first-match rule as the carousel reader, keyed on
                    // personalEpisode.
                    var episodes : ArrayList<Episode> = currentData.first as ArrayList<Episode>
                    return episodes
                }
            }
            return ArrayList()
        }

        fun readStaticPlaylistsFromMemory() : ArrayList<Playlist>
        {
            var staticPlaylistData : ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>> = APIMemoryV2.currentSessionData
            for (currentData in staticPlaylistData)
            {
                var currentType = currentData.second.second
                if (currentType == HomeViewDataType.staticPlaylist)
                {
                    // The first staticPlaylist entry wins, and custom playlists are read
                    // separately by readCustomPlaylistsFromMemory.
                    var playlists : ArrayList<Playlist> = currentData.first as ArrayList<Playlist>
                    return playlists
                }
            }
            return ArrayList()
        }

        fun readCustomPlaylistsFromMemory() : ArrayList<Playlist>
        {
            var customPlaylistData : ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>> = APIMemoryV2.currentSessionData
            for (currentData in customPlaylistData)
            {
                var currentType = currentData.second.second
                if (currentType == HomeViewDataType.customPlaylist)
                {
                    var playlists : ArrayList<Playlist> = currentData.first as ArrayList<Playlist>
                    return playlists
                }
            }
            return ArrayList()
        }

        fun readCategoriesFromMemory() : ArrayList<Category>
        {
            var categories : ArrayList<Category> = ArrayList()
            var categoryData : ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>> = APIMemoryV2.currentSessionData
            for (current in categoryData)
            {
                var currentType = current.second.second
                if (currentType == HomeViewDataType.category)
                {
                    // Unlike the list readers, each category entry carries a single Category, so
                    // all matches are collected. Three category entries give a three-element list.
                    var category : Category = current.first as Category
                    categories.add(category)
                }
            }
            return categories
        }
    }
}

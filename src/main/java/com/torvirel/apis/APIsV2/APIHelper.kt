/*
 * Maps between the server's section key strings and the app's
 * HomeViewDataType/HomeViewControllerType pairs, and lists the keys the code recognises. getKey
 * turns a data type into its key, while getTypeAndShape goes the other way and also picks the
 * layout size. isInArray tells whether a key belongs to keysWithArray, and jsonOrEmpty gives
 * callers a JSON object even for bodies that cannot be parsed.
 */
package com.torvirel.apis.APIsV2

import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import org.json.JSONException
import org.json.JSONObject

object APIHelper
{
    val knownKeys : Array<String> = arrayOf("featured_episodes", "curated_playlists", "podcast_categories", "live_episode", "user_history", "custom_playlists", "personal_episode", "premium_form", "register_form")

    val knownKeysWithNoData : Array<String> = arrayOf("register_form")

    // isInArray compares against these three keys by exact string equality, so
    // "custom_playlists_v2" gives false.
    private val keysWithArray : Array<String> = arrayOf("custom_playlists", "podcast_categories", "featured_episodes")

    fun isInArray(typeString : String) : Boolean
    {
        for (current in keysWithArray)
        {
            if (typeString == current)
            {
                return true
            }
        }
        return false
    }

    // Acts as the inverse of getTypeAndShape for the nine listed types, and any type not listed
    // goes to the else branch.
    fun getKey(type : HomeViewDataType) : String
    {
        return when(type)
        {
            HomeViewDataType.carousel -> "featured_episodes"
            HomeViewDataType.staticPlaylist -> "curated_playlists"
            HomeViewDataType.category -> "podcast_categories"
            HomeViewDataType.liveEpisode -> "live_episode"
            HomeViewDataType.userhistory -> "user_history"
            HomeViewDataType.customPlaylist -> "custom_playlists"
            HomeViewDataType.personalEpisode -> "personal_episode"
            HomeViewDataType.registerForm -> "register_form"
            HomeViewDataType.premiumForm -> "premium_form"
            else -> {""}
        }
    }

    // Matches by substring in the listed order, so the first key found decides and
    // "my_custom_playlists" maps to (smallRectangle, customPlaylist). A string containing both
    // featured_episodes and user_history maps to carousel. A string containing none of the keys
    // falls back to the same pair as featured_episodes.
    fun getTypeAndShape(typeString : String) : Pair<HomeViewControllerType, HomeViewDataType>
    {
        return when
        {
            typeString.contains("featured_episodes") -> Pair(HomeViewControllerType.nosize, HomeViewDataType.carousel)
            typeString.contains("curated_playlists") -> Pair(HomeViewControllerType.smallRectangle, HomeViewDataType.staticPlaylist)
            typeString.contains("podcast_categories") -> Pair(HomeViewControllerType.smallSquare, HomeViewDataType.category)
            typeString.contains("live_episode") -> Pair(HomeViewControllerType.smallRectangle, HomeViewDataType.liveEpisode)
            typeString.contains("user_history") -> Pair(HomeViewControllerType.smallPortraitRectangle, HomeViewDataType.userhistory)
            typeString.contains("custom_playlists") -> Pair(HomeViewControllerType.smallRectangle, HomeViewDataType.customPlaylist)
            typeString.contains("personal_episode") -> Pair(HomeViewControllerType.bigRectangle, HomeViewDataType.personalEpisode)
            typeString.contains("register_form") -> Pair(HomeViewControllerType.mediumBanner, HomeViewDataType.registerForm)
            typeString.contains("premium_form") -> Pair(HomeViewControllerType.bigBanner, HomeViewDataType.premiumForm)
            else -> { Pair(HomeViewControllerType.nosize, HomeViewDataType.carousel) }
        }
    }

    // A failure body that is empty (the server could not be reached) or not JSON reads as an
    // empty object.
    fun jsonOrEmpty(text: String): JSONObject = try { JSONObject(text) } catch (e: JSONException) { JSONObject() }
}

/*
 * Turns JSON from the server into cache-table objects and home-screen sections. Most methods read
 * one key with org.json opt getters, so absent fields fall back to defaults instead of throwing.
 * They return a list of pairs that joins each record or list to the DirectoryType naming where it
 * belongs, and parseAppCacheData and parseUserCacheData concatenate these for a whole response.
 * The object keeps the last parsed interests and sub-interests in two shared lists, so
 * parseAllInterests must run before parseUserCacheData for saved interest IDs to resolve.
 * parseCurationObject matches a section key through APIHelper and returns items tagged with a
 * layout and data type, and it also writes some values into APIMemoryV2 and TempMemory.
 */
package com.torvirel.apis.APIsV2

import android.util.Log

import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.InterestCache
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.torvirel.cache.CacheV2.Tables.PodcastLanguageCache
import com.torvirel.cache.CacheV2.Tables.PodcastLocalisationCache
import com.torvirel.cache.CacheV2.Tables.PresetsCache
import com.torvirel.cache.CacheV2.Tables.SubInterestCache
import com.torvirel.cache.CacheV2.Tables.UserAddress
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import com.torvirel.cache.CacheV2.Tables.UserInterestCache
import com.torvirel.cache.CacheV2.Tables.UserSubInterestCache

import io.realm.RealmList

import org.json.JSONArray
import org.json.JSONObject

/**
 * A Kotlin object is a single instance, so the two lists below live as long as the process and
 * every caller reads and overwrites the same contents.
 */
object APIDataParser {

    /**
     * Shared by every call on this object: parseAllInterests clears and refills it, and
     * parseUserInterests reads it to resolve saved interest IDs. subInterestsArray likewise.
     */
    private val interestsArray = ArrayList<InterestCache>()
    private val subInterestsArray = ArrayList<SubInterestCache>()

    /**
     * Copies top-level fields into one UserInfoDB and returns it as a single pair tagged
     * userCredentials. Missing keys give defaults rather than errors: optInt gives 0, optString an
     * empty string and optBoolean false, so a response without "premium" reads as not premium.
     */
    fun parseUserCredentials(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()

        val userInfo = UserInfoDB()
        userInfo.userID = dataToParse.optInt("id")
        userInfo.firstName = dataToParse.optString("first_name")
        userInfo.lastName = dataToParse.optString("last_name")
        userInfo.userEmail = dataToParse.optString("email")
        userInfo.accessToken = dataToParse.optString("access_token")
        userInfo.refreshToken = dataToParse.optString("refresh_token")
        userInfo.userImage = dataToParse.optString("image_url")
        userInfo.isUserVerified =  dataToParse.optBoolean("verified")
        // "new" is read as a number, not a boolean, so isUserNew holds the server's integer
        // unchanged, or 0 when the key is absent.
        userInfo.isUserNew = dataToParse.optInt("new")
        userInfo.isPremium = dataToParse.optBoolean("premium")
        userInfo.renewalDate = dataToParse.optString("renewal_date")
        userInfo.expiryDate = dataToParse.optString("ends_at")
        userInfo.isTrial = dataToParse.optBoolean("trial")

        dataToReturn.add(Pair(userInfo, DirectoryType.userCredentials))

        Log.i("[Cyronix]", "User Credentials Parsed [✓]")

        return dataToReturn
    }

    /**
     * Builds one PodcastLocalisationCache per element of "localisations" and returns exactly one
     * pair holding the whole list, tagged podcastLocalisations; the pair is added even when the
     * list is empty.
     */
    fun parseAllLocalisations(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()
        val localisationsMainArray = dataToParse.optJSONArray("localisations")

        val localisationsCacheArray = ArrayList<PodcastLocalisationCache>()

        val numberOfLocalisations = localisationsMainArray.length()

        if (numberOfLocalisations > 0) {
            for (n in 0 until numberOfLocalisations) {
                // Each element is turned back into text and parsed into a fresh JSONObject; an
                // element that is not a JSON object makes this constructor throw.
                val jsonObj = JSONObject(localisationsMainArray.get(n).toString())

                val ploc = PodcastLocalisationCache()
                ploc.localisationID = jsonObj.optInt("id")
                ploc.localisationName = jsonObj.optString("name")

                localisationsCacheArray.add(ploc)
            }
        }

        dataToReturn.add(Pair(localisationsCacheArray, DirectoryType.podcastLocalisations))

        Log.i("[Cyronix]", "All Localisations Parsed [✓]")

        return dataToReturn
    }

    /**
     * Same pattern as parseAllLocalisations, also reading "slug"; always returns one pair tagged
     * podcastLanguages, possibly with an empty list.
     */
    fun parseAllLanguages(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()
        val languagesMainArray = dataToParse.optJSONArray("languages")

        val languagesCacheArray = ArrayList<PodcastLanguageCache>()

        val numberOfLanguages = languagesMainArray.length()

        if (numberOfLanguages > 0) {
            for (n in 0 until numberOfLanguages) {
                val jsonObj = JSONObject(languagesMainArray.get(n).toString())

                val ploc = PodcastLanguageCache()
                ploc.podcastLanguageID = jsonObj.optInt("id")
                ploc.podcastLanguageName = jsonObj.optString("name")
                ploc.podcastLanguageSlug = jsonObj.optString("slug")

                languagesCacheArray.add(ploc)
            }
        }

        dataToReturn.add(Pair(languagesCacheArray, DirectoryType.podcastLanguages))

        Log.i("[Cyronix]", "All Languages Parsed [✓]")

        return dataToReturn
    }

    /**
     * Reads "interests" into InterestCache records and each interest's "subcategories" into
     * SubInterestCache records. It refills the two shared lists that parseUserInterests later
     * searches. It returns one or two pairs.
     */
    fun parseAllInterests(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()

        // Clearing first means a second call replaces the interests known to parseUserInterests
        // instead of appending to them.
        interestsArray.clear()
        subInterestsArray.clear()

        val interestsMainArray = dataToParse.optJSONArray("interests")
        // Holds the same SubInterestCache objects as the shared subInterestsArray, but is a
        // separate list, so the list handed back to the caller is not emptied by the next call.
        val subInterestsCacheArray = ArrayList<SubInterestCache>()

        val numberOfInterests = interestsMainArray.length()

        if (numberOfInterests > 0) {
            for (n in 0 until numberOfInterests) {
                val jsonObj = JSONObject(interestsMainArray.get(n).toString())

                val interest = InterestCache()
                interest.interestID = jsonObj.optInt("id")
                interest.interestImageURL = jsonObj.optString("image_url")
                interest.interestName = jsonObj.optString("name")
                interest.interestSelectedColor = jsonObj.optString("color_selected")
                interest.interestUnselectedColor = jsonObj.optString("color_unselected")

                interestsArray.add(interest)

                // "subcategories" is optional; an interest without it, or with an empty array,
                // adds no sub-interests.
                val subInterestsJsonArray = jsonObj.optJSONArray("subcategories")
                if (subInterestsJsonArray != null) {
                    val numberOfSubInterests = subInterestsJsonArray.length()

                    if (numberOfSubInterests > 0) {
                        for (n2 in 0 until numberOfSubInterests) {
                            val subInterestsJsonObj =
                                JSONObject(subInterestsJsonArray.get(n2).toString())

                            val subInterest = SubInterestCache()
                            subInterest.subInterestID = subInterestsJsonObj.optInt("id")
                            subInterest.subInterestImageUrl =
                                subInterestsJsonObj.optString("image_url")
                            subInterest.subInterestName = subInterestsJsonObj.optString("name")
                            subInterest.interestSelectedColor =
                                subInterestsJsonObj.optString("color_selected")
                            subInterest.interestUnselectedColor =
                                subInterestsJsonObj.optString("color_unselected")
                            // Links child to parent: interest 4 with subcategories of id 41 and 42
                            // yields two sub-interests, each with parentInterestID 4.
                            subInterest.parentInterestID = interest.interestID
                            subInterestsCacheArray.add(subInterest)
                            subInterestsArray.add(subInterest)
                        }
                    }

                }
            }
        }

        // The shared interestsArray itself goes into the result, not a copy, so the next
        // parseAllInterests call clears the list this caller received.
        dataToReturn.add(Pair(interestsArray, DirectoryType.interests))
        // The sub-interest pair is only added when at least one sub-interest was read, so callers
        // get either [interests] or [interests, subinterests].
        if (!subInterestsCacheArray.isEmpty())
            dataToReturn.add(Pair(subInterestsCacheArray, DirectoryType.subinterests))

        Log.i("[Cyronix]", "All Interests Parsed [✓]")

        return dataToReturn
    }

    /**
     * Reads "presets" into PresetsCache records, storing "image_url" as presetURL; always returns
     * one pair tagged presets.
     */
    fun parseAllPresets(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()

        val presetsMainArray = dataToParse.optJSONArray("presets")
        val presetsCacheArray = ArrayList<PresetsCache>()

        val numberOfPresets = presetsMainArray.length()

        if (numberOfPresets > 0) {
            for (n in 0 until numberOfPresets) {
                val jsonObj = JSONObject(presetsMainArray.get(n).toString())

                val preset = PresetsCache()
                preset.presetID = jsonObj.optInt("id")
                preset.presetName = jsonObj.optString("name")
                preset.presetURL = jsonObj.optString("image_url")

                presetsCacheArray.add(preset)
            }
        }

        dataToReturn.add(Pair(presetsCacheArray, DirectoryType.presets))

        Log.i("[Cyronix]", "All Presets Parsed [✓]")

        return dataToReturn
    }

    /**
     * Runs the four app-level parsers on the same response and joins their pairs in this order:
     * localisations, languages, interests with optional sub-interests, then presets. Because
     * parseAllInterests runs here, this call also refreshes the shared interest lists that
     * parseUserCacheData relies on.
     */
    fun parseAppCacheData(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        var dataToReturn = ArrayList<Pair<Any, Any>>()

        // Each + builds a new list; the empty starting list only begins the chain, and the
        // combined result is cast back to ArrayList to match the return type.
        dataToReturn = (dataToReturn + parseAllLocalisations(dataToParse) +
                parseAllLanguages(dataToParse) +
                parseAllInterests(dataToParse) +
                parseAllPresets(dataToParse)) as ArrayList<Pair<Any, Any>>

        return dataToReturn
    }

    /**
     * Builds one AppSettings from the user's saved choices and listening total, returned as a
     * single pair tagged appSettings. Missing integer fields become 0.
     */
    fun parseUserAppSettings(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()

        val userLocalContent = dataToParse.optInt("user_local_content")
        val userLocalisationsID = dataToParse.optInt("user_localisations")
        val userLanguageID = dataToParse.optInt("user_languages_id")

        val userHistoryObj = dataToParse.optJSONObject("user_history")

        // The total ends up 0.0 when "user_history" is absent, -1.0 when it exists but
        // "total_listened" or its "s" field is missing, and otherwise the seconds value, e.g.
        // {"user_history":{"total_listened":{"s":3600.5}}} gives 3600.5.
        var userTotalTimeListened = 0.0

        if (userHistoryObj != null) {
            val totalTimeListenedObj = userHistoryObj.optJSONObject("total_listened")
            userTotalTimeListened = totalTimeListenedObj?.optDouble("s", -1.0) ?: -1.0
        }

        val appSettings = AppSettings()

        // The app language is taken from TempMemory at call time, not from the response, so
        // whatever TempMemory holds then is what gets saved.
        appSettings.selectedAppLanguage = TempMemory.chosenLanguage
        appSettings.currentUserLocalisation = userLocalisationsID
        appSettings.currentUserPodcastLanguage = userLanguageID
        appSettings.shouldPlayLocalContent = userLocalContent
        appSettings.totalListenTime = userTotalTimeListened

        dataToReturn.add(Pair(appSettings, DirectoryType.appSettings))

        Log.i("[Cyronix]", "User Settings Parsed [✓]")

        return dataToReturn
    }

    /**
     * Reads "user_favorites" into Episode objects built with DirectoryType.favorite, and returns
     * one pair with that tag even when the list is empty.
     */
    private fun parseUserFavorites(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()

        val favoritesMainArray = dataToParse.optJSONArray("user_favorites")
        val favoritesCacheArray = ArrayList<Episode>()

        val numberOfPresets = favoritesMainArray.length()

        if (numberOfPresets > 0) {
            for (n in 0 until numberOfPresets) {
                val jsonObj = JSONObject(favoritesMainArray.get(n).toString())
                favoritesCacheArray.add(Episode(jsonObj, DirectoryType.favorite))
            }
        }

        dataToReturn.add(Pair(favoritesCacheArray, DirectoryType.favorite))

        Log.i("[Cyronix]", "User Favorites Parsed [✓]")

        return dataToReturn
    }

    /**
     * Resolves the user's saved interest IDs against the shared lists filled by the last
     * parseAllInterests call. If that call has not happened, or the lists are empty, both returned
     * lists are empty. Always returns exactly two pairs: userInterests then userSubInterests.
     */
    private fun parseUserInterests(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()

        val userInterestsArray = ArrayList<UserInterestCache>()
        val userSubInterestsArray = ArrayList<UserSubInterestCache>()

        val userInterestsJSON = dataToParse.optString("user_interests")

        // "user_interests" is read as text and its brackets, quotes and spaces are stripped, so
        // ["3", 7, 12] becomes 3,7,12 and the split gives the tokens "3", "7" and "12".
        val unformattedArray =
            userInterestsJSON.replace("[", "").replace("]", "").replace("\"", "").replace(" ", "")
        // When "user_interests" is absent, optString gives an empty string and the split yields
        // one empty token; toIntOrNull turns that into null, so nothing matches.
        val seperatedList = unformattedArray.split(",")

        // -> Keep the saved interests that match a known interest or sub-interest

        for (slib in seperatedList) {
            // Every token is compared with every known interest and every known sub-interest. A
            // token listed twice produces two records, and an ID that is both an interest and a
            // sub-interest lands in both lists.
            for (interest in interestsArray) {
                if (interest.interestID == slib.toIntOrNull()) {
                    // A new UserInterestCache is filled field by field from the matched interest,
                    // so the user record is a separate object from the shared InterestCache.
                    val cachedUserInterest = UserInterestCache()
                    cachedUserInterest.interestID = interest.interestID
                    cachedUserInterest.interestName = interest.interestName
                    cachedUserInterest.interestImageURL = interest.interestImageURL
                    cachedUserInterest.interestSelectedColor = interest.interestSelectedColor
                    cachedUserInterest.interestUnselectedColor = interest.interestUnselectedColor
                    userInterestsArray.add(cachedUserInterest)
                }
            }
            // A saved sub-interest ID is kept with its parent's ID, for InterestsActivity to show it.
            for (subInterest in subInterestsArray.filter { it.subInterestID == slib.toIntOrNull() }) {
                userSubInterestsArray.add(UserSubInterestCache().apply {
                    // interestID receives the sub-interest's own ID; image URL and colours are not
                    // carried over for sub-interests.
                    interestID = subInterest.subInterestID
                    interestName = subInterest.subInterestName
                    parentInterestID = subInterest.parentInterestID
                })
            }
        }

        dataToReturn.add(Pair(userInterestsArray, DirectoryType.userInterests))
        dataToReturn.add(Pair(userSubInterestsArray, DirectoryType.userSubInterests))

        Log.i("[Cyronix]", "User Interests Parsed [✓]")

        return dataToReturn
    }

    /**
     * Reads "user_presets" into UserAddress records. A missing array gives an empty list, but the
     * pair tagged userAddress is still returned.
     */
    fun parseUserPresets(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()

        val userPresetsArray = dataToParse.optJSONArray("user_presets")
        val userPresetsArrayList = ArrayList<UserAddress>()

        if (userPresetsArray != null) {
            val count = userPresetsArray.length()

            if (count > 0) {
                for (i in 0 until count) {
                    val presetJSON = userPresetsArray.optJSONObject(i)

                    val id = presetJSON.optInt("id")
                    val presetName = presetJSON.optString("preset_name")
                    // optDouble returns NaN for a missing or non-numeric value, so the stored
                    // coordinate strings would read "NaN".
                    val presetLat = presetJSON.optDouble("lat")
                    val presetLng = presetJSON.optDouble("lng")
                    val presetCategory = presetJSON.optInt("preset_category")

                    val tempStruct = UserAddress()
                    // addressID and addressType both come from preset_category, e.g. category 2
                    // gives addressID 2 and addressType "2"; the server's own "id" goes into
                    // addressServerID.
                    tempStruct.addressID = presetCategory
                    tempStruct.addressType = presetCategory.toString()
                    tempStruct.addressName = presetName
                    tempStruct.addressLat = presetLat.toString()
                    tempStruct.addressLong = presetLng.toString()
                    tempStruct.addressServerID = id

                    userPresetsArrayList.add(tempStruct)
                }
            }
        }

        dataToReturn.add(Pair(userPresetsArrayList, DirectoryType.userAddress))

        Log.i("[Cyronix]", "User Locations Parsed [✓]")

        return dataToReturn
    }

    /**
     * Reads user_history.episodes into Episode objects tagged history. When "user_history" is
     * absent it returns an empty list with no pair at all, unlike the other user parsers, so
     * parseUserCacheData's result then has no history entry.
     */
    fun parseUserHistory(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        val dataToReturn = ArrayList<Pair<Any, Any>>()
        val episodesArrayList = ArrayList<Episode>()
        val userHistoryObj = dataToParse.optJSONObject("user_history") ?: return dataToReturn

        val episodesJsonArray = userHistoryObj.optJSONArray("episodes")

        val episodesArrayLength = episodesJsonArray.length()

        if (episodesArrayLength > 0) {
            for (i in 0 until episodesArrayLength) {
                // getJSONObject throws when an element is not an object, where the other loops
                // here use optJSONObject.
                val jsonObj = episodesJsonArray.getJSONObject(i)
                episodesArrayList.add(Episode(jsonObj, DirectoryType.history))
            }
        }

        dataToReturn.add(Pair(episodesArrayList, DirectoryType.history))

        Log.i("[Cyronix]", "User History Parsed [✓]")

        return dataToReturn
    }

    /**
     * Runs the user-level parsers on the same response and joins their pairs in this order:
     * settings, favorites, userInterests, userSubInterests, presets, then history if
     * "user_history" exists. Interest resolution uses the lists left by the last
     * parseAllInterests, normally run through parseAppCacheData.
     */
    fun parseUserCacheData(dataToParse: JSONObject): ArrayList<Pair<Any, Any>> {
        var dataToReturn = ArrayList<Pair<Any, Any>>()

        dataToReturn = (dataToReturn + parseUserAppSettings(dataToParse) +
                parseUserFavorites(dataToParse) +
                parseUserInterests(dataToParse) +
                parseUserPresets(dataToParse) +
                parseUserHistory(dataToParse)) as ArrayList<Pair<Any, Any>>

        return dataToReturn
    }

    /**
     * Returns the episodes directly rather than wrapped in pairs, each built with
     * DirectoryType.unknown; a missing or empty "episodes" array gives an empty list.
     */
    fun parseEpisodes(dataToParse: JSONObject): ArrayList<Episode> {
        val dataToReturn = ArrayList<Episode>()

        val episodesArray = dataToParse.optJSONArray("episodes")

        if (episodesArray != null) {
            val episodesArrayLength = episodesArray.length()

            if (episodesArrayLength > 0) {
                for (i in 0 until episodesArrayLength) {
                    val episodeJson = episodesArray.optJSONObject(i)
                    dataToReturn.add(Episode(episodeJson, DirectoryType.unknown))
                }
            }
        }

        return dataToReturn
    }


    /**
     * Checks whether the key contains any entry of APIHelper.knownKeysWithNoData as a substring.
     * On the first hit it returns APIHelper.getTypeAndShape for the full key; otherwise it returns
     * (nosize, carousel).
     */
    fun tryParseKey(key: String): Pair<HomeViewControllerType, HomeViewDataType> {
        for (s in APIHelper.knownKeysWithNoData) {
            if (key.contains(s))
                return APIHelper.getTypeAndShape(key)
        }

        return Pair(HomeViewControllerType.nosize, HomeViewDataType.carousel)
    }

    /**
     * Turns one home-screen section into tagged items for the home view. The key decides the
     * section type through APIHelper; some types read jsonArray, others read fields of jsonObject.
     * The result is a list of (data, (layout, data type)) pairs, and each branch picks its own
     * layout. Several branches also store values in APIMemoryV2 or TempMemory as a side effect.
     */
    fun parseCurationObject(key: String, jsonObject: JSONObject?, jsonArray: JSONArray?): ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>> {
        val dataToReturn = ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>()

        // Matching is by substring, and getTypeAndShape gets the full key, not k, so every match
        // yields the same type. Carousel, liveEpisode and staticPlaylist always return at the
        // first match; the others let the loop go on, so a key containing two known keys runs such
        // a branch twice and adds its entry twice.
        for (k in APIHelper.knownKeys) {
            if (key.contains(k)) {
                val parsedKey = APIHelper.getTypeAndShape(key)
                val type = parsedKey.second
                val figure = parsedKey.first

                when (type) {
                    HomeViewDataType.carousel -> {
                        // With a null array nothing is added, but the return below still ends the
                        // call with an empty result.
                        if (jsonArray != null) {
                            val carouselArray = ArrayList<Episode>()
                            val arrayLength = jsonArray.length()

                            if (arrayLength > 0) {
                                for (i in 0 until arrayLength) {
                                    val jsonObj = jsonArray.optJSONObject(i)
                                    // Carousel items are tagged featured, and the whole carousel
                                    // becomes one pair with layout nosize, even when the array is
                                    // empty.
                                    carouselArray.add(
                                        Episode(
                                            jsonObj,
                                            DirectoryType.featured
                                        )
                                    )
                                }
                            }

                            dataToReturn.add(
                                Pair(
                                    carouselArray,
                                    Pair(
                                        HomeViewControllerType.nosize,
                                        HomeViewDataType.carousel
                                    )
                                )
                            )
                        }
                        return dataToReturn
                    }
                    // Splits playlists into ordinary channels, returned as one smallRectangle
                    // pair, and the user's subscription playlist, which is stored globally instead
                    // of being returned.
                    HomeViewDataType.customPlaylist -> {
                        try {
                            val channelsArray = ArrayList<Playlist>()

                            // Without an array the remaining keys are still checked
                            if (jsonArray != null) {
                                val playlistsArrayLength = jsonArray.length()

                                if (playlistsArrayLength > 0) {
                                    for (i in 0 until playlistsArrayLength) {
                                        val interestObj = jsonArray.optJSONObject(i)

                                        val podcastsArray = interestObj.optJSONArray("podcasts")
                                        val podcastsArrayList = RealmList<Podcast>()

                                        if (podcastsArray != null) {
                                            val podcastsArrayLength = podcastsArray.length()

                                            if (podcastsArrayLength > 0) {
                                                for (ii in 0 until podcastsArrayLength) {
                                                    val podcastObj = podcastsArray.optJSONObject(ii)
                                                    podcastsArrayList.add(Podcast(podcastObj))
                                                }
                                            }
                                        }

                                        // A "subscription" of 0, including when the key is absent,
                                        // marks an ordinary channel. Any other value marks the
                                        // subscription playlist, which is kept out of the returned
                                        // list and stored in both APIMemoryV2 and TempMemory; when
                                        // several are marked, the last one read stays stored.
                                        val isNotificationListInterest = interestObj.optInt("subscription")
                                        val interestId = interestObj.optInt("id")
                                        val interestName = interestObj.optString("name")
                                        val interestDescription = interestObj.optString("description")
                                        val interestImageURL = interestObj.optString("image_url")
                                            .replace(" ", "%20")

                                        if (isNotificationListInterest == 0) {
                                            channelsArray.add(Playlist(interestObj))
                                        } else {
                                            val playlist = Playlist(interestObj)
                                            APIMemoryV2.userSubscriptionsPlaylist = playlist
                                            TempMemory.subscriptionPlaylist = playlist
                                        }
                                    }
                                }

                                // The channels pair is only added when at least one ordinary
                                // playlist was read, so a response holding only the subscription
                                // playlist returns an empty list.
                                if (channelsArray.isNotEmpty()) {
                                    dataToReturn.add(
                                        Pair(
                                            channelsArray,
                                            Pair(
                                                HomeViewControllerType.smallRectangle,
                                                HomeViewDataType.customPlaylist
                                            )
                                        )
                                    )
                                }
                                return dataToReturn
                            }
                        } catch (_: Exception) {
                            // The pair is only added after the loop, so a failure here returns
                            // nothing, while any subscription playlist stored before the failure
                            // stays stored.
                            return dataToReturn
                        }
                    }
                    // Each category becomes its own pair with layout smallSquare, not one shared
                    // list: a three-element array gives three pairs.
                    HomeViewDataType.category -> {
                        try {
                            if (jsonArray != null) {
                                val arrayLength = jsonArray.length()

                                if (arrayLength > 0) {
                                    for (i in 0 until arrayLength) {
                                        val jsonObj = jsonArray.optJSONObject(i)
                                        val cat = Category(jsonObj)
                                        dataToReturn.add(
                                            Pair(
                                                cat,
                                                Pair(
                                                    HomeViewControllerType.smallSquare,
                                                    HomeViewDataType.category
                                                )
                                            )
                                        )
                                    }
                                }
                                // Reached only when jsonArray is present; with a null array the
                                // branch falls through and the loop checks the remaining known
                                // keys.
                                return dataToReturn
                            }
                        } catch (_: Exception) {
                            return dataToReturn
                        }
                    }
                    // Reads jsonObject rather than jsonArray: its "episodes" become live episodes,
                    // and its "live_episode" supplies a secret and key for APIMemoryV2.
                    HomeViewDataType.liveEpisode -> {
                        try {
                            val episodesArray = ArrayList<Episode>()
                            // A null jsonObject throws at !!, the catch absorbs it, and the branch
                            // returns an empty list.
                            val episodesJsonArray = jsonObject!!.optJSONArray("episodes")

                            if (episodesJsonArray != null) {
                                val numberOfEpisodes = episodesJsonArray.length()

                                if (numberOfEpisodes > 0) {
                                    for (n in 0 until numberOfEpisodes) {
                                        val episodeObj = episodesJsonArray.optJSONObject(n)
                                        episodesArray.add(Episode(episodeObj, DirectoryType.live))
                                    }
                                }
                            }

                            if (episodesArray.isNotEmpty()) {
                                dataToReturn.add(
                                    Pair(
                                        episodesArray, Pair(
                                            HomeViewControllerType.smallRectangle,
                                            HomeViewDataType.liveEpisode
                                        )
                                    )
                                )
                            }

                            // This runs after the episodes pair is added, so a missing
                            // "live_episode" throws here, is caught, and still returns the
                            // episodes while givenSecret and givenKey keep their earlier values.
                            val liveEpisodeObj = jsonObject.optJSONObject("live_episode")
                            val liveEpisodeSecret = liveEpisodeObj.optString("secret")
                            val liveEpisodeKey = liveEpisodeObj.optString("key")

                            APIMemoryV2.givenSecret = liveEpisodeSecret
                            APIMemoryV2.givenKey = liveEpisodeKey
                        } catch (_: Exception) {
                        }
                        return dataToReturn
                    }
                    // Can yield two pairs, episodes first: the "episodes" list as bigRectangle
                    // with data type personalEpisode, then the "playlists" list as smallRectangle
                    // with data type staticPlaylist. Either pair is left out when its list is
                    // empty.
                    HomeViewDataType.staticPlaylist -> {
                        try {
                            val episodesArray = ArrayList<Episode>()
                            val episodesJsonArray = jsonObject!!.optJSONArray("episodes")

                            if (episodesJsonArray != null) {
                                val numberOfEpisodes = episodesJsonArray.length()

                                if (numberOfEpisodes > 0) {
                                    for (n in 0 until numberOfEpisodes) {
                                        val episodeObj = episodesJsonArray.optJSONObject(n)
                                        episodesArray.add(Episode(episodeObj, DirectoryType.curatedPlaylist))
                                    }
                                }
                            }

                            if (episodesArray.isNotEmpty()) {
                                dataToReturn.add(
                                    Pair(
                                        episodesArray, Pair(
                                            HomeViewControllerType.bigRectangle,
                                            HomeViewDataType.personalEpisode
                                        )
                                    )
                                )
                            }

                            // The request ID is stored before the playlists are read, and is 0
                            // when "request_id" is absent.
                            val requestID = jsonObject.optInt("request_id")
                            APIMemoryV2.curationRequestID = requestID
                            val playlistArray = ArrayList<Playlist>()
                            // This local interestsArray is the "playlists" JSON array; inside this
                            // branch it hides the object's shared interestsArray.
                            val interestsArray = jsonObject.optJSONArray("playlists")

                            if (interestsArray != null) {
                                val interestsArrayLength = interestsArray.length()

                                if (interestsArrayLength > 0) {
                                    for (i in 0 until interestsArrayLength) {
                                        val interestObj = interestsArray.optJSONObject(i)
                                        playlistArray.add(Playlist(interestObj))
                                    }
                                }
                            }

                            if (playlistArray.isNotEmpty()) {
                                dataToReturn.add(
                                    Pair(
                                        playlistArray, Pair(
                                            HomeViewControllerType.smallRectangle,
                                            HomeViewDataType.staticPlaylist
                                        )
                                    )
                                )
                            }
                        } catch (_: Exception) {
                        }
                        return dataToReturn
                    }
                    // History episodes become one smallPortraitRectangle pair when any exist. The
                    // branch does not return, so the loop goes on to the remaining known keys;
                    // when "episodes" is absent the resulting exception is caught and no pair is
                    // added.
                    HomeViewDataType.userhistory -> {
                        try {
                            val episodesArray = ArrayList<Episode>()
                            val episodesJsonArray = jsonObject!!.optJSONArray("episodes")

                            val numberOfEpisodes = episodesJsonArray.length()

                            if (numberOfEpisodes > 0) {
                                for (n in 0 until numberOfEpisodes) {
                                    val episodeObj = episodesJsonArray.optJSONObject(n)
                                    episodesArray.add(
                                        Episode(
                                            episodeObj,
                                            DirectoryType.history
                                        )
                                    )
                                }
                            }

                            if (episodesArray.isNotEmpty()) {
                                dataToReturn.add(
                                    Pair(
                                        episodesArray, Pair(
                                            HomeViewControllerType.smallPortraitRectangle,
                                            HomeViewDataType.userhistory
                                        )
                                    )
                                )
                            }
                        } catch (_: Exception) {
                        }
                    }
                    // Needs no data: it always adds an empty list with layout bigBanner, whatever
                    // jsonObject and jsonArray hold.
                    HomeViewDataType.premiumForm -> {
                        try {
                            dataToReturn.add(
                                Pair(
                                    ArrayList<Any>(), Pair(
                                        HomeViewControllerType.bigBanner,
                                        HomeViewDataType.premiumForm
                                    )
                                )
                            )
                        } catch (_: Exception) {
                        }
                    }
                    HomeViewDataType.registerForm -> {
                        try {
                            // optJSONArray gives null when "register_form" is absent, so the list
                            // added below then holds a single null element.
                            val sectionInputsObj = jsonObject!!.optJSONArray("register_form")

                            dataToReturn.add(
                                Pair(
                                    arrayListOf(sectionInputsObj), Pair(
                                        HomeViewControllerType.mediumBanner,
                                        HomeViewDataType.registerForm
                                    )
                                )
                            )
                        } catch (_: Exception) {
                        }
                    }
                    else -> {
                    }
                }
            }
        }

        // Reached when no known key matches, giving an empty list, or after branches that do not
        // return, such as userhistory, premiumForm and registerForm, or customPlaylist and
        // category with a null array.
        return dataToReturn
    }


}

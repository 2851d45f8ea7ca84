/*
 * Upgrades a stored Realm database schema from the version it was saved at to the version the app
 * now configures, using Realm's dynamic migration API. migrate keeps a running step counter that
 * starts at the stored version. A chain of plain if blocks handles steps 0 through 10, and a loop
 * with a when handles steps 11 through 14. Each step raises the counter so that the next step
 * fires in the same call, and every step works only through the shared schema object, creating,
 * extending or removing classes by name. equals and hashCode make any two instances of the
 * migration interchangeable.
 */
package com.torvirel.cache.CacheV2

import android.util.Log

import com.torvirel.cache.CacheV2.Tables.Podcast

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Realm calls migrate when an opened file's stored schema version is behind the configured one.
 * The instance keeps no state between calls; all progress lives in the local step counter inside
 * migrate.
 */
class RealmMigrations : RealmMigration {
    /**
     * oldVersion is the version stored in the file and newVersion is the configured one. Steps
     * have to run in ascending order because later steps look up classes that earlier steps
     * create. For example, LastPlayedCache is created in step 2 and extended in step 9.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

        // Converted to Int so it can be matched against the Int literals below. It is the only
        // value that decides which step runs next, so a file stored at 4 enters the chain at the
        // step-4 block.
        var operationVersion = oldVersion.toInt()
        val schema = realm.schema

        // Both versions are logged under the RealmSchema tag before any change is made, so a
        // failing migration can be tied to the version pair that started it.
        Log.i("RealmSchema", "Old Version: $oldVersion")
        Log.i("RealmSchema", "New Version: $newVersion")

        // Version 0 needs no schema change. This step only advances the counter so that the step-1
        // block runs next.
        if(operationVersion == 0){
            operationVersion++
        }
        // These blocks are plain ifs, not else-ifs, so when one raises operationVersion the next
        // condition becomes true in the same pass. A file stored at 1 therefore runs every block
        // from 1 to 10 and leaves the chain at 11. The chain never compares against newVersion;
        // that bound is only checked by the loop further down.
        if (operationVersion == 1){
            // migrate to get new realm schema
            val appSettings = schema.create("AppSettings")
                .addField("selectedAppLanguage", String::class.java)

            // Incrementing at the end of each block is what chains the steps together. Without it,
            // the later if blocks would be skipped, and the loop below would only step the counter
            // past their values without making any schema change.
            operationVersion++
        }
        // Int, Double and Boolean given as Kotlin ::class.java resolve to Java primitive classes,
        // which Realm adds as required fields. String fields are added as nullable, so existing
        // objects get null for them.
        if(operationVersion == 2){

            // migrate to add new Update

            val lastPlayedCache = schema.create("LastPlayedCache")
                .addField("episodeID", Int::class.java)
                .addField("episodeName", String::class.java)
                .addField("episodeMP3Url", String::class.java)
                .addField("episodeAuthor", String::class.java)
                .addField("episodeDuration", Int::class.java)
                .addField("episodeImageUrl", String::class.java)
                .addField("episodePostDate", String::class.java)
                .addField("episodeDescription", String::class.java)
                .addField("episodePlayRatio", Double::class.java)

            // get returns null when the file has no UserInfoDB class, and the safe calls then skip
            // both additions instead of failing. Every step below that extends an existing class
            // follows the same pattern.
            val userInfoDB = schema.get("UserInfoDB")
            userInfoDB?.addField("isPremium", Boolean::class.java)
            userInfoDB?.addField("expiryDate", String::class.java)

            operationVersion++
        }
        if(operationVersion == 3){

            // migrate to add more properties to AppSettings

            val appSettings = schema.get("AppSettings")

            // All three settings are stored as required Int fields, so any AppSettings objects
            // that already exist receive 0 for each one.
            appSettings?.addField("shouldPlayLocalContent", Int::class.java)
            appSettings?.addField("currentUserLocalisation", Int::class.java)
            appSettings?.addField("currentUserPodcastLanguage", Int::class.java)

            // The three new caches for podcast languages, localisations and the user's language
            // IDs have no primary key, so Realm does not reject two rows that share an ID.
            val languageCache = schema.create("PodcastLanguageCache")
                .addField("podcastLanguageID", Int::class.java)
                .addField("podcastLanguageName", String::class.java)
                .addField("podcastLanguageSlug", String::class.java)

            val localisationCache = schema.create("PodcastLocalisationCache")
                .addField("localisationID", Int::class.java)
                .addField("localisationName", String::class.java)

            val userLanguageCache = schema.create("UserPodcastLanguageCache")
                .addField("languageID", Int::class.java)

            operationVersion++
        }
        if(operationVersion == 4){
            // Steps 4 and 5 each add one field to UserInfoDB. A file stored at 5 therefore gets
            // only isTrial, because it already went through the renewalDate step.
            val userInfoDB = schema.get("UserInfoDB")
            userInfoDB?.addField("renewalDate", String::class.java)
            operationVersion++
        }
        if(operationVersion == 5){
            val userInfoDB = schema.get("UserInfoDB")
            userInfoDB?.addField("isTrial", Boolean::class.java)
            operationVersion++
        }
        if(operationVersion == 6){

            // The same pair of colour fields goes onto the three interest caches, and the new
            // UserSubInterestCache is created with that pair from the start, so all four classes
            // end up with matching colour fields. parentInterestID refers to a parent interest
            // only as a plain Int, not as a Realm link.
            val interests = schema.get("UserInterestCache")
            interests?.addField("interestSelectedColor", String::class.java)
            interests?.addField("interestUnselectedColor", String::class.java)

            val allinterests = schema.get("InterestCache")
            allinterests?.addField("interestSelectedColor", String::class.java)
            allinterests?.addField("interestUnselectedColor", String::class.java)

            val allSubInterests = schema.get("SubInterestCache")
            allSubInterests?.addField("interestSelectedColor", String::class.java)
            allSubInterests?.addField("interestUnselectedColor", String::class.java)

            schema.create("UserSubInterestCache")
                .addField("interestID", Int::class.java)
                .addField("interestName", String::class.java)
                .addField("interestImageURL", String::class.java)
                .addField("parentInterestID", Int::class.java)
                .addField("interestSelectedColor", String::class.java)
                .addField("interestUnselectedColor", String::class.java)

            operationVersion++
        }
        if(operationVersion == 7){

            // AnalyticsCache starts empty. Removing LogCache in the same step deletes that class
            // together with every object stored in it, and nothing is copied into the new class.
            val userAnalyticsCache = schema.create("AnalyticsCache")
                .addField("episodeID", Int::class.java)
                .addField("episodeUserSkip", Int::class.java)
                .addField("episodeUserLike", Int::class.java)
                .addField("episodeUserShare", Int::class.java)
                .addField("episodePlayRatio", Double::class.java)
                .addField("episodePlayBackSpeed", Float::class.java)
                .addField("episodeEndTrip", Int::class.java)
                .addField("episodeCurationID", Int::class.java)

            schema.remove("LogCache")

            operationVersion++
        }
        if(operationVersion == 8){

            // create user history cache
            val userPlaylistCache = schema.create("UserHistoryCache")
                .addField("episodeID", Int::class.java)
                .addField("episodeName", String::class.java)
                .addField("episodeURL", String::class.java)
                .addField("episodeAuthor", String::class.java)
                .addField("episodeDuration", Int::class.java)
                .addField("episodeImageUrl", String::class.java)
                .addField("episodePostDate", String::class.java)
                .addField("episodeDescription", String::class.java)
                .addField("episodeRatioPlayed", Double::class.java)
                .addField("episodeDateListened", String::class.java)
                .addField("episodeUserSkip", Boolean::class.java)
                .addField("episodePodcastID", Int::class.java)
                .addField("episodePodcastName", String::class.java)
                .addField("episodePodcastDescription", String::class.java)
                .addField("episodePodcastImageURL", String::class.java)

            // create user favorites table
            schema.create("UserFavoriteCache")
                .addField("favoriteID", Int::class.java)
                .addField("favoriteName", String::class.java)
                .addField("favoriteMP3Url", String::class.java)
                .addField("favoriteAuthor", String::class.java)
                .addField("favoriteDuration", Int::class.java)
                .addField("favoriteImageUrl", String::class.java)
                .addField("favoritePostDate", String::class.java)
                .addField("favoriteDescription", String::class.java)
                .addField("favoritePodcastID", Int::class.java)
                .addField("favoritePodcastName", String::class.java)
                .addField("favoritePodcastDescription", String::class.java)
                .addField("favoritePodcastImageURL", String::class.java)

            // update app settings
            val appSettings = schema.get("AppSettings")
            // totalListenTime is a required Double, so existing AppSettings objects start at 0.0.
            appSettings?.addField("totalListenTime", Double::class.java)

            operationVersion++
        }
        // version 9
        if(operationVersion == 9){

            // create new tables
            val personalEpisodeCache = schema.create("PersonalEpisodesCache")
                .addField("episodeID", Int::class.java)
                .addField("episodeName", String::class.java)
                .addField("episodeMP3Url", String::class.java)
                .addField("episodeAuthor", String::class.java)
                .addField("episodeDuration", Int::class.java)
                .addField("episodePodcastID", Int::class.java)
                .addField("episodePodcastName", String::class.java)
                .addField("episodePodcastDescription", String::class.java)
                .addField("episodePodcastImageURL", String::class.java)
                .addField("episodeImageUrl", String::class.java)
                .addField("episodePostDate", String::class.java)
                .addField("episodeDescription", String::class.java)

            // DailyEpisodeCache is the only class in this step with a primary key. The key is
            // added right after creation, while the class has no rows that could hold duplicates.
            // From then on, two daily episodes cannot share an episodeID.
            val dailyCache = schema.create("DailyEpisodeCache")
                .addField("episodeID", Int::class.java)
                .addField("episodeName", String::class.java)
                .addField("episodeMP3Url", String::class.java)
                .addField("episodeAuthor", String::class.java)
                .addField("episodeDuration", Int::class.java)
                .addField("episodePodcastID", Int::class.java)
                .addField("episodePodcastName", String::class.java)
                .addField("episodePodcastDescription", String::class.java)
                .addField("episodePodcastImageURL", String::class.java)
                .addField("episodeImageUrl", String::class.java)
                .addField("episodePostDate", String::class.java)
                .addField("episodeDescription", String::class.java)
                .addPrimaryKey("episodeID")

            // isSubscription is stored as an Int while isCustomPlaylist is a Boolean. Step 14 adds
            // both to the Playlist class with these same types.
            val curatedPlaylistCache = schema.create("CuratedPlaylistsCache")
                .addField("isSubscription",Int::class.java)
                .addField("isCustomPlaylist",Boolean::class.java)
                .addField("playlistID",Int::class.java)
                .addField("playlistTitle",String::class.java)
                .addField("playlistDescription",String::class.java)
                .addField("playlistDuration",Int::class.java)
                .addField("playlistImageURL",String::class.java)
                .addField("playlistParentCategoryID",Int::class.java)
                .addField("playlistParentCategoryName",String::class.java)

            // parentPlaylistID and isForCategory tie a provider row to a playlist or category by
            // plain value rather than by a link. Step 14 adds both fields to Podcast.
            val sessionProvidersCache = schema.create("SessionProvidersCache")
                .addField("parentPlaylistID",Int::class.java)
                .addField("isForCategory",Boolean::class.java)
                .addField("providerID",Int::class.java)
                .addField("providerName",String::class.java)
                .addField("providerImageURl",String::class.java)
                .addField("providerDescription",String::class.java)

            // CategoryCache starts with only an ID and a name; step 12 adds its two colour fields.
            val categoryCache = schema.create("CategoryCache")
                .addField("categoryID",Int::class.java)
                .addField("categoryName",String::class.java)

            // LastPlayedCache, created in step 2, gains the same four podcast fields that the new
            // episode classes in this step are created with.
            val lastPlayed = schema.get("LastPlayedCache")
            lastPlayed?.addField("episodePodcastID",Int::class.java)
            lastPlayed?.addField("episodePodcastName",String::class.java)
            lastPlayed?.addField("episodePodcastDescription",String::class.java)
            lastPlayed?.addField("episodePodcastImageURL",String::class.java)

            operationVersion++
        }

        // version 10

        if (operationVersion == 10){

            // SearchCache pairs a result ID with a type string, and the two classes below hold the
            // episode and podcast results. Step 14 removes all three classes.
            schema.create("SearchCache")
                .addField("searchResultID",Int::class.java)
                .addField("searchType",String::class.java)

            schema.create("EpisodeSearchCache")
                .addField("episodeID", Int::class.java)
                .addField("episodeName", String::class.java)
                .addField("episodeMP3Url", String::class.java)
                .addField("episodeAuthor", String::class.java)
                .addField("episodeDuration", Int::class.java)
                .addField("episodeProviderID",Int::class.java)
                .addField("episodeProviderName",String::class.java)
                .addField("episodeProviderDescription",String::class.java)
                .addField("episodeProviderImageURl",String::class.java)
                .addField("episodeImageUrl", String::class.java)
                .addField("episodePostDate", String::class.java)
                .addField("episodeDescription", String::class.java)

            schema.create("PodcastSearchCache")
                .addField("providerID",Int::class.java)
                .addField("providerName",String::class.java)
                .addField("providerImageURl",String::class.java)
                .addField("providerDescription",String::class.java)

            // DownloadsCache is not created by any step in this method, so these fields are added
            // only in files that already have the class.
            val downloads = schema.get("DownloadsCache")
            downloads?.addField("episodeProviderID",Int::class.java)
            downloads?.addField("episodeProviderName",String::class.java)
            downloads?.addField("episodeProviderImageURl",String::class.java)
            downloads?.addField("episodeProviderDescription",String::class.java)

            // The last if step leaves the counter at 11, which is the value handled by the loop's
            // first when branch.
            operationVersion++

        }

        // Each pass of this loop runs the branch for the current operationVersion and then
        // advances it, so later branches run in order up to the configured version. A database
        // stored at 3 therefore runs branches 11 through 14, and one stored at 13 runs 13 and 14.
        while (operationVersion < newVersion) {
        // The when has no else branch, so a counter value outside 11 to 14 is only incremented.
        // This lets newVersion go past 15 without any new branch being needed.
        when(operationVersion){
            // RealmInt wraps a single Int so that RecommendedPodcastsCache can keep its episode
            // IDs as a RealmList of objects. RealmInt must exist before addRealmListField can
            // refer to it.
            11 -> {
                // add Realm Int and add List of Episode IDs to RecommendedPodcastsCache
                val realmIntSchema = schema.create("RealmInt")
                    .addField("realmNumber",Int::class.java)

                // podcastID becomes the primary key while the class is still empty. SessionOrder
                // and ContinuePlayingCache, created below, get no key and accept duplicate IDs.
                schema.create("RecommendedPodcastsCache")
                    .addField("podcastID",Int::class.java)
                    .addField("podcastName",String::class.java)
                    .addField("podcastDescription",String::class.java)
                    .addField("podcastImageURL",String::class.java)
                    .addField("podcastTotalListens",Int::class.java)
                    .addRealmListField("episodeIDArray",realmIntSchema)
                    .addPrimaryKey("podcastID")

                // add Session Order Schema
                schema.create("SessionOrder")
                    .addField("itemIndex",Int::class.java)
                    .addField("itemType", String::class.java)
                    .addField("itemID", Int::class.java)

                // create Continue Playing Cache
                schema.create("ContinuePlayingCache")
                    .addField("episodeID", Int::class.java)
                    .addField("episodeName", String::class.java)
                    .addField("episodeURL", String::class.java)
                    .addField("episodeImageUrl", String::class.java)
                    .addField("episodePostDate", String::class.java)
                    .addField("episodeAuthor", String::class.java)
                    .addField("episodeDuration", Int::class.java)
                    .addField("episodeDescription", String::class.java)
                    .addField("episodeDateListened", String::class.java)
                    .addField("episodeRatioPlayed", Double::class.java)
                    .addField("episodeUserSkip", Boolean::class.java)
                    .addField("episodePodcastID", Int::class.java)
                    .addField("episodePodcastName", String::class.java)
                    .addField("episodePodcastDescription", String::class.java)
                    .addField("episodePodcastImageURL", String::class.java)
                    .addField("episodePodcastTotalListens",Int::class.java)

                // add total podacast listens to user history cache
                val userHistoryCache = schema.get("UserHistoryCache")
                // UserHistoryCache from step 8 gets the same total-listens field that
                // ContinuePlayingCache is created with.
                userHistoryCache?.addField("episodePodcastTotalListens", Int::class.java)

            }
            // Runs when operationVersion is 12. A database coming from 11 also passes through
            // here, so the category colour fields are added once.
            12 -> {
                //add selected and unselected category colors
                val categoryCache = schema.get("CategoryCache")
                // CategoryCache comes from step 9. Both colour fields are nullable Strings, so
                // existing categories start with null colours.
                categoryCache?.addField("categoryColorSelected", String::class.java)
                categoryCache?.addField("categoryColorUnselected", String::class.java)
            }
            // Runs when operationVersion is 13. RealmString wraps one String so
            // attribute lists can be RealmLists of objects. It is created first because every list
            // field below uses it as the element schema.
            13 -> {
                val realmStringSchema = schema.create("RealmString")
                    .addField("realmString",String::class.java)

                // ContinuePlayingCache is present only if step 11 has run. Each episode-style
                // cache here gets four lists: two unprefixed lists and two with the podcast
                // prefix, all using RealmString as the element class.
                val continuePlaying = schema.get("ContinuePlayingCache")
                continuePlaying?.addRealmListField("isAttributes",realmStringSchema)
                continuePlaying?.addRealmListField("hasAttributes",realmStringSchema)
                continuePlaying?.addRealmListField("podcastIsAttributes",realmStringSchema)
                continuePlaying?.addRealmListField("podcastHasAttributes",realmStringSchema)
                
                val daily = schema.get("DailyEpisodeCache")
                daily?.addRealmListField("isAttributes",realmStringSchema)
                daily?.addRealmListField("hasAttributes",realmStringSchema)
                daily?.addRealmListField("podcastIsAttributes",realmStringSchema)
                daily?.addRealmListField("podcastHasAttributes",realmStringSchema)

                val personal = schema.get("PersonalEpisodesCache")
                personal?.addRealmListField("isAttributes",realmStringSchema)
                personal?.addRealmListField("hasAttributes",realmStringSchema)
                personal?.addRealmListField("podcastIsAttributes",realmStringSchema)
                personal?.addRealmListField("podcastHasAttributes",realmStringSchema)

                val downloads = schema.get("DownloadsCache")
                downloads?.addRealmListField("isAttributes",realmStringSchema)
                downloads?.addRealmListField("hasAttributes",realmStringSchema)
                downloads?.addRealmListField("podcastIsAttributes",realmStringSchema)
                downloads?.addRealmListField("podcastHasAttributes",realmStringSchema)

                val lastPlayed = schema.get("LastPlayedCache")
                lastPlayed?.addRealmListField("isAttributes",realmStringSchema)
                lastPlayed?.addRealmListField("hasAttributes",realmStringSchema)
                lastPlayed?.addRealmListField("podcastIsAttributes",realmStringSchema)
                lastPlayed?.addRealmListField("podcastHasAttributes",realmStringSchema)

                val podcastFavorites = schema.get("UserFavoriteCache")
                podcastFavorites?.addRealmListField("isAttributes",realmStringSchema)
                podcastFavorites?.addRealmListField("hasAttributes",realmStringSchema)
                podcastFavorites?.addRealmListField("podcastIsAttributes",realmStringSchema)
                podcastFavorites?.addRealmListField("podcastHasAttributes",realmStringSchema)

                val userHistory = schema.get("UserHistoryCache")
                userHistory?.addRealmListField("isAttributes",realmStringSchema)
                userHistory?.addRealmListField("hasAttributes",realmStringSchema)
                userHistory?.addRealmListField("podcastIsAttributes",realmStringSchema)
                userHistory?.addRealmListField("podcastHasAttributes",realmStringSchema)

                val episodeSearches = schema.get("EpisodeSearchCache")
                episodeSearches?.addRealmListField("isAttributes",realmStringSchema)
                episodeSearches?.addRealmListField("hasAttributes",realmStringSchema)
                episodeSearches?.addRealmListField("podcastIsAttributes",realmStringSchema)
                episodeSearches?.addRealmListField("podcastHasAttributes",realmStringSchema)

                // The podcast and provider classes from here on get only the two unprefixed lists,
                // not the podcast-prefixed pair that the episode classes above receive.
                val recommended = schema.get("RecommendedPodcastsCache")
                recommended?.addRealmListField("isAttributes",realmStringSchema)
                recommended?.addRealmListField("hasAttributes",realmStringSchema)

                val curations = schema.get("SessionProvidersCache")
                curations?.addRealmListField("isAttributes",realmStringSchema)
                curations?.addRealmListField("hasAttributes",realmStringSchema)

                val providerSearches = schema.get("PodcastSearchCache")
                providerSearches?.addRealmListField("isAttributes",realmStringSchema)
                providerSearches?.addRealmListField("hasAttributes",realmStringSchema)



            }
            // Runs when operationVersion is 14. The old caches are removed first,
            // and all their stored objects go with them. The classes filled in below (Episode,
            // Podcast, Playlist, Search, Category, SessionOrder) are looked up, not created. Each
            // field is added only where get returns a class.
            14 -> {
                // remove old schemas
                realm.schema.remove("UserFavoriteCache")
                // Each remove deletes the class together with all of its objects. The wrapper
                // classes RealmInt and RealmString are not removed, which lets RealmString be used
                // again for the new list fields below.
                realm.schema.remove("AnalyticsCache")
                realm.schema.remove("UserHistoryCache")
                realm.schema.remove("CategoryCache")
                realm.schema.remove("SessionProvidersCache")
                realm.schema.remove("RecommendedPodcastsCache")
                realm.schema.remove("CuratedPlaylistsCache")
                realm.schema.remove("SessionOrder")
                realm.schema.remove("SearchCache")
                realm.schema.remove("EpisodeSearchCache")
                realm.schema.remove("PodcastSearchCache")
                realm.schema.remove("DailyEpisodeCache")
                realm.schema.remove("PersonalEpisodesCache")
                // LastPlayedCache and ContinuePlayingCache are removed as well, so no rows from
                // these classes are carried into Episode.
                realm.schema.remove("LastPlayedCache")
                realm.schema.remove("ContinuePlayingCache")
                realm.schema.remove("UserSearchHistory")


                // EPISODE
                val episodeSchema = schema.get("Episode")

                // Episode brings together the fields of the removed episode caches in one class.
                // No values are copied across, because the remove calls above have already run.
                episodeSchema?.addField("episodeID",Int::class.java)
                episodeSchema?.addField("episodeName",String::class.java)
                episodeSchema?.addField("episodeMP3Url",String::class.java)
                episodeSchema?.addField("episodeAuthor",String::class.java)
                episodeSchema?.addField("episodeDuration",Int::class.java)
                episodeSchema?.addField("episodeImageUrl",String::class.java)
                episodeSchema?.addField("episodePostDate",String::class.java)
                episodeSchema?.addField("episodeDescription",String::class.java)
                // schema.get("RealmString") returns the wrapper created in step 13, so Episode's
                // lists use the same element class that the earlier caches used.
                episodeSchema?.addRealmListField("isAttributes",schema.get("RealmString"))
                episodeSchema?.addRealmListField("hasAttributes", schema.get("RealmString"))
                // episodePodcast is a single link to a Podcast object, whereas the old caches
                // stored podcast data as flat fields on each row.
                episodeSchema?.addRealmObjectField("episodePodcast", schema.get("Podcast"))
                //podcasts -- includes all podcasts related to the episode, and episodes in general contained in the recommendedPlaylists
                episodeSchema?.addRealmListField("recommendedPodcasts", schema.get("Podcast"))
                // Podcast, Playlist and Category are also given a directoryType Int field with
                // this same name.
                episodeSchema?.addField("directoryType",Int::class.java)
                // These seven fields reuse the names from the removed AnalyticsCache, all as
                // required Int fields, so existing Episode objects get 0 for each.
                episodeSchema?.addField("episodeUserSkip", Int::class.java)
                episodeSchema?.addField("episodeUserLike", Int::class.java)
                episodeSchema?.addField("episodeUserShare", Int::class.java)
                episodeSchema?.addField("episodePlayRatio", Int::class.java)
                episodeSchema?.addField("episodePlayBackSpeed", Int::class.java)
                episodeSchema?.addField("episodeEndTrip", Int::class.java)
                episodeSchema?.addField("episodeCurationID", Int::class.java)
                episodeSchema?.addField("episodeDateListened",String::class.java)
                // downloadID and downloadFileName keep download details on the Episode object
                // itself.
                episodeSchema?.addField("downloadID",Int::class.java)
                episodeSchema?.addField("downloadFileName",String::class.java)

                // PODCAST
                val podcastSchema = schema.get("Podcast")

                // Podcast takes the provider-style fields, along with parentPlaylistID and
                // isForCategory, which SessionProvidersCache held before it was removed above.
                podcastSchema?.addField("podcastID",Int::class.java)
                podcastSchema?.addField("podcastName", String::class.java)
                podcastSchema?.addField("podcastImageURl", String::class.java)
                podcastSchema?.addField("podcastDescription",String::class.java)
                podcastSchema?.addField("totalListens",Int::class.java)
                podcastSchema?.addRealmListField("isAttributes",schema.get("RealmString"))
                podcastSchema?.addRealmListField("hasAttributes",schema.get("RealmString"))
                podcastSchema?.addField("directoryType",Int::class.java)
                podcastSchema?.addField("parentPlaylistID",Int::class.java)
                podcastSchema?.addField("isForCategory",Boolean::class.java)
                podcastSchema?.addField("episodeIDArray",Int::class.java)

                // PLAYLIST
                val playlistSchema = schema.get("Playlist")

                // Playlist repeats the fields of the removed CuratedPlaylistsCache and adds
                // playlistPodcasts, a list of links to Podcast objects.
                playlistSchema?.addField("playlistID",Int::class.java)
                playlistSchema?.addField("playlistTitle",String::class.java)
                playlistSchema?.addField("playlistDescription",String::class.java)
                playlistSchema?.addField("playlistDuration",Int::class.java)
                playlistSchema?.addField("playlistImageURL",String::class.java)
                playlistSchema?.addRealmListField("playlistPodcasts", schema.get("Podcast"))
                playlistSchema?.addField("playlistParentCategoryID",Int::class.java)
                playlistSchema?.addField("playlistParentCategoryName",String::class.java)
                playlistSchema?.addField("directoryType",Int::class.java)
                playlistSchema?.addField("isSubscription",Int::class.java)
                playlistSchema?.addField("isCustomPlaylist",Boolean::class.java)

                // SEARCH
                val searchSchema = schema.get("Search")

                // Search repeats the SearchCache pair and adds searchTerm.
                searchSchema?.addField("searchType",String::class.java)
                searchSchema?.addField("searchResultID",Int::class.java)
                searchSchema?.addField("searchTerm",String::class.java)

                // CATEGORY
                val categorySchema = schema.get("Category")

                // Category repeats CategoryCache, stores the step-12 colour fields under the
                // shorter names colorSelected and colorUnselected, and adds a list of linked
                // podcasts.
                categorySchema?.addField("categoryID", Int::class.java)
                categorySchema?.addField("categoryName",String::class.java)
                categorySchema?.addField("colorSelected",String::class.java)
                categorySchema?.addField("colorUnselected",String::class.java)
                categorySchema?.addRealmListField("categoryPodcasts", schema.get("Podcast"))  // curations for topic
                categorySchema?.addField("directoryType", Int::class.java)

                // SESSION ORDER
                val sessionSchema = schema.get("SessionOrder")

                sessionSchema?.addField("itemIndex",Int::class.java)
                sessionSchema?.addField("itemType",String::class.java)
                sessionSchema?.addField("itemID",Int::class.java)

            }
        }
        // The increment sits outside the when, so every pass advances, including values that have
        // no branch; without it the loop would never end. For example, with newVersion 15 and a
        // counter of 13, the passes run 13 and 14, and the loop exits when the counter reaches 15.
        operationVersion++
        }
    }

    /**
     * A constant hash agrees with equals below, which treats every RealmMigrations as equal, so
     * equal objects always share the same hash.
     */
    override fun hashCode(): Int {
        return 37
    }

    /**
     * Any two instances count as equal because the class holds no state. Realm compares
     * configurations, including their migration, when one file is opened with more than one
     * configuration instance, so configurations built separately with this class still match.
     */
    override fun equals(other: Any?): Boolean {
        return other is RealmMigrations
    }
}

/*
 * Caches app data in the default Realm database behind one singleton of nested objects: Set and
 * Public write, Get reads, Delete, Update and Clear remove or replace rows, and SpecialOperations
 * answers lookups. Episodes, podcasts, playlists and categories each live in one table per class
 * and are grouped by an integer directoryType holding a DirectoryType ordinal, while ObjectType
 * ordinals pick the table. A home screen session is written section by section by saveSession as
 * flattened rows plus one SessionOrder row per section, and fetchLastSession joins those rows back
 * into nested sections. Most calls open Realm.getDefaultInstance() on the calling thread, so
 * managed objects they return belong to that thread. The save functions for user data replace
 * their whole table on each call.
 */
package com.torvirel.cache.CacheV2

import android.util.Log

import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.DataIntegrity.Defaults
import com.torvirel.apis.APIsV2.APIHelper
import com.torvirel.base.BaseHelper
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.InterestCache
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.torvirel.cache.CacheV2.Tables.PodcastLanguageCache
import com.torvirel.cache.CacheV2.Tables.PodcastLocalisationCache
import com.torvirel.cache.CacheV2.Tables.PresetsCache
import com.torvirel.cache.CacheV2.Tables.Search
import com.torvirel.cache.CacheV2.Tables.SessionOrder
import com.torvirel.cache.CacheV2.Tables.SubInterestCache
import com.torvirel.cache.CacheV2.Tables.UserAddress
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import com.torvirel.cache.CacheV2.Tables.UserInterestCache
import com.torvirel.cache.CacheV2.Tables.UserSubInterestCache

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel

object RealmManager {

    /**
     * Raw write and read helpers shared by Set, Get and Update; being private, they are reached
     * only through those public objects.
     */
    private object CacheFunctions{

        object Save{
            /**
             * Writes every object in one transaction with copyToRealmOrUpdate, so a row whose
             * primary key already exists is overwritten rather than duplicated. There is no catch
             * here: if the write throws, executeTransaction cancels the transaction, nothing from
             * this call is kept, and the exception reaches the caller.
             */
            fun commitItems(items: RealmList<RealmModel>){

                val db = Realm.getDefaultInstance()
                val validateList = RealmList<RealmModel>()
                for (element in items){
                    validateList.add(element)
                }

                db.executeTransaction{
                    it.copyToRealmOrUpdate(validateList)
                }
            }
        }

        object Retrieve{
            /**
             * Returns every row of the table chosen by an ObjectType ordinal, with no directory
             * filter. Only episode, podcast and playlist are handled; any other ordinal, category
             * included, yields an empty list. The rows are live managed objects of this thread's
             * default Realm, so they can only be changed inside a transaction.
             */
            fun retrieveItems(objectType: Int): RealmList<RealmModel> {

                if(objectType == ObjectType.episode.ordinal){
                    val returnList = RealmList<RealmModel>()
                    val db = Realm.getDefaultInstance()
                    for(el in db.where(Episode::class.java).findAll()){
                        returnList.add(el)
                    }
                    return returnList
                }

                if(objectType == ObjectType.podcast.ordinal){
                    val returnList = RealmList<RealmModel>()
                    val db = Realm.getDefaultInstance()
                    for(el in db.where(Podcast::class.java).findAll()){
                        returnList.add(el)
                    }
                    return returnList
                }

                if(objectType == ObjectType.playlist.ordinal){
                    val returnList = RealmList<RealmModel>()
                    val db = Realm.getDefaultInstance()
                    for(el in db.where(Playlist::class.java).findAll()){
                        returnList.add(el)
                    }
                    return returnList
                }

                return RealmList<RealmModel>()
            }
        }

    }

    object Set{

        /**
         * Writes the list as it stands: each object keeps the directoryType it already carries, so
         * callers tag items before calling. Failures are not caught here.
         */
        fun saveItem(item: RealmList<RealmModel>){
            CacheFunctions.Save.commitItems(item)

        }
        /**
         * Removes stored rows sharing the first item's ID, then saves the whole list. For example,
         * with an Episode of episodeID 42 first, every Episode row with ID 42 is deleted whatever
         * its directoryType, then the list is written. Only the first element's ID is used. An
         * empty list makes first() throw, which the catch swallows, so nothing is deleted or
         * saved.
         */
        fun saveUniqueItem(item: RealmList<RealmModel>, uniqueObject: ObjectType){

            try{
                val db = Realm.getDefaultInstance()
                // Types other than episode, podcast and playlist skip the delete and go straight
                // to the save.
                when(uniqueObject){
                    ObjectType.episode ->{
                        db.executeTransaction {
                            val elements = it.where(Episode::class.java).equalTo("episodeID", (item.first() as Episode).episodeID).findAll()
                            elements.deleteAllFromRealm()
                        }

                    }
                    ObjectType.podcast->{
                        db.executeTransaction{
                            val elements = it.where(Podcast::class.java).equalTo("podcastID",(item.first() as Podcast).podcastID ).findAll()
                            elements.deleteAllFromRealm()
                        }
                    }
                    ObjectType.playlist->{
                        db.executeTransaction{
                            val elements = it.where(Playlist::class.java).equalTo("playlistID", (item.first() as Playlist).playlistID).findAll()
                            elements.deleteAllFromRealm()
                        }
                    }
                    else -> {}
                }
                // The delete above and this save are two separate transactions; if this save
                // throws, the catch swallows it and the rows removed above stay removed.
                saveItem(item)
            }catch(e: Exception){

            }
        }

        object UserPreferences{
            /**
             * Leaves exactly one UserInfoDB row. The delete and the copy share a transaction, so
             * if copyToRealm throws, Realm rolls both back, the old row stays, and the catch hides
             * the error. Inside the block db and it are the same Realm.
             */
            fun saveUser(userData: UserInfoDB){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(UserInfoDB::class.java)
                        db.copyToRealm(userData)
                    }
                }catch(e: Exception){

                }
            }

            /**
             * Same replace-all pattern for the InterestCache table: an empty list leaves the table
             * empty. The log line runs only after the transaction commits, since a failure jumps
             * to the catch first.
             */
            fun saveInterests(interestsToSave: ArrayList<InterestCache>){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(InterestCache::class.java)
                        db.copyToRealm(interestsToSave)
                    }
                    Log.i("TonvaleDB", "Interest Cache Refreshed")
                }catch(e: Exception){

                }
            }
            /**
             * Replaces the SubInterestCache table with the given list in one transaction; on
             * failure the old rows remain and nothing is logged.
             */
            fun saveSubInterests(subInterestsToSave: ArrayList<SubInterestCache>){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(SubInterestCache::class.java)
                        db.copyToRealm(subInterestsToSave)
                    }
                    Log.i("TonvaleDB", "Sub Interest Cache Refreshed")
                }catch(e: Exception){

                }
            }
            /**
             * Replaces the UserInterestCache table in one transaction; the previous rows are kept
             * if the copy fails.
             */
            fun saveUserInterests(userInterestsToSave: ArrayList<UserInterestCache>){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(UserInterestCache::class.java)
                        db.copyToRealm(userInterestsToSave)
                    }
                    Log.i("TonvaleDB", "Interest Cache Refreshed")
                }catch(e: Exception){

                }
            }

            /**
             * Replaces the UserSubInterestCache table, with the same all-or-nothing transaction
             * and silent failure as the other user data saves.
             */
            fun saveUserSubInterests(userSubInterestsToSave: ArrayList<UserSubInterestCache>){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(UserSubInterestCache::class.java)
                        db.copyToRealm(userSubInterestsToSave)
                    }
                    Log.i("TonvaleDB", "Interest Cache Refreshed")
                }catch(e: Exception){

                }
            }

            /**
             * Leaves at most one AppSettings row, the one passed in; getAppSettings and
             * saveAppLanguage both read the first row, so a single row keeps them reading the same
             * settings.
             */
            fun saveAppSettings(appSettings: AppSettings){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(AppSettings::class.java)
                        db.copyToRealm(appSettings)
                    }
                }catch(e: Exception){

                }
            }

            /**
             * Replaces the PresetsCache table with the given list, all or nothing, with errors
             * swallowed.
             */
            fun savePresets(presetsToSave: ArrayList<PresetsCache>){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(PresetsCache::class.java)
                        db.copyToRealm(presetsToSave)
                    }
                    Log.i("TonvaleDB", "Presets Cache Updated")
                }catch(e: Exception){

                }
            }

            /**
             * Replaces the PodcastLocalisationCache table with the given list in one transaction;
             * errors are swallowed without a log.
             */
            fun savePodcastLocalisations(localisationsToSave: ArrayList<PodcastLocalisationCache>){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(PodcastLocalisationCache::class.java)
                        db.copyToRealm(localisationsToSave)
                    }
                }catch(e: Exception){

                }
            }

            /**
             * Replaces the PodcastLanguageCache table; unlike its siblings this one logs on
             * failure rather than on success.
             */
            fun savePodcastLanguages(languagesToSave: ArrayList<PodcastLanguageCache>){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(PodcastLanguageCache::class.java)
                        db.copyToRealm(languagesToSave)
                    }
                }catch(e: Exception){
                    Log.i("[Tonvale]","Couldn't save podcast languages")
                }
            }

            /**
             * Replaces every UserAddress row with the given list; removePresetFromDB later deletes
             * single rows from this table by addressID.
             */
            fun saveUserLocations(userLocationsToSave: ArrayList<UserAddress>){
                try{
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        db.delete(UserAddress::class.java)
                        db.copyToRealm(userLocationsToSave)
                    }
                    Log.i("TonvaleDB", "User Address Saved")
                }catch(e: Exception){

                }
            }

            /**
             * Changes one field of the stored AppSettings row. The row comes from this same Realm
             * instance and the assignment runs inside executeTransaction, because setting a
             * managed object's field outside a transaction throws in Realm. With no settings row
             * the choice is dropped, so saveAppSettings has to run first.
             */
            fun saveAppLanguage(chosenLanguage: String){
                val db = Realm.getDefaultInstance()
                val appQuery = db.where(AppSettings::class.java).findFirst()
                //only update when settings exist and a language was chosen
                if(appQuery != null && chosenLanguage != ""){
                    Log.i("TonvaleDB", "Saving Language")
                    db.executeTransaction {
                        appQuery.selectedAppLanguage = chosenLanguage
                    }
                }
            }

            /**
             * Updates both names of the stored user in one transaction, so they are never left
             * half changed; with no stored UserInfoDB row the call does nothing and logs nothing.
             */
            fun updateNameInCache(firstName: String, lastName: String){
                val db = Realm.getDefaultInstance()
                val userCredentials = db.where(UserInfoDB::class.java).findFirst()
                if(userCredentials != null){
                    Log.i("TonvaleDB", "Updating Username")
                    db.executeTransaction {
                        userCredentials.firstName = firstName
                        userCredentials.lastName = lastName
                    }
                }

            }

            /**
             * Requires a stored UserInfoDB row, such as one written by saveUser. With none, the !!
             * throws inside the transaction, Realm cancels it and the exception reaches the
             * caller, since nothing catches it here. All four fields change together in one
             * transaction.
             */
            fun updatePremiumStatus(isPremium: Boolean, expiryDate: String, renewalDate: String, isTrial: Boolean){
                val db = Realm.getDefaultInstance()
                val userCredentials = db.where(UserInfoDB::class.java).findFirst()
                db.executeTransaction {
                    userCredentials!!.isPremium = isPremium
                    userCredentials.expiryDate = expiryDate
                    userCredentials.renewalDate = renewalDate
                    userCredentials.isTrial = isTrial
                }
            }



            /**
             * Writes one home screen section into the session cache. sessionData.first must match
             * dataType: a list of Episode for carousel, personalEpisode and userhistory, a list of
             * Playlist for staticPlaylist and customPlaylist, or one Category; a mismatch ends in
             * an uncaught ClassCastException. dataTypeString becomes the SessionOrder itemType,
             * and fetchLastSession finds the section only when it equals APIHelper.getKey for the
             * same HomeViewDataType.
             */
            fun saveSession(sessionData: Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>,
                            dataTypeString: String,
                            dataType: HomeViewDataType,
                            userSubscriptionsPlaylist: Playlist){


                // Each kind of row gets its own list so it can be tagged with its directory and
                // saved separately below; orderRealmList receives at most one SessionOrder row per
                // call.
                val orderRealmList = RealmList<RealmModel>()
                val sessionEpisodes = RealmList<RealmModel>()
                val sessionPodcasts = RealmList<RealmModel>()
                val sessionPlaylists = RealmList<RealmModel>()
                val sessionCategories = RealmList<RealmModel>()
                val sessionLastPlayed = RealmList<RealmModel>()

                when(dataType){
                    // Carousel episodes are retagged dailyEpisode, the directory fetchLastSession
                    // reads for a carousel. The itemID of -1 is never read back; only the category
                    // section uses itemID.
                    HomeViewDataType.carousel -> {
                        for(item in sessionData.first as ArrayList<Episode>) {
                            sessionEpisodes.add(item.apply { directoryType = DirectoryType.dailyEpisode.ordinal })
                        }
                        val orderLink = SessionOrder()
                        orderLink.itemID = -1
                        orderLink.itemIndex = 0
                        orderLink.itemType = dataTypeString
                        orderRealmList.add(orderLink)
                    }

                    // Flattens each playlist: its podcasts become separate Podcast rows whose
                    // parent is this playlist's ID, and fetchLastSession joins them back by
                    // parentPlaylistID with isForCategory false. For example, playlist 12 holding
                    // three podcasts yields three podcast rows pointing at 12 plus the playlist
                    // row itself.
                    HomeViewDataType.staticPlaylist -> {
                        val modelContents = RealmList<Playlist>()
                        for(item in sessionData.first as ArrayList<Playlist>){
                            modelContents.add(item)
                        }
                        val finalList = modelContents

                        //for each curated playlist
                        for(element in finalList){
                            if(element.playlistPodcasts != null){
                                for(item in element.playlistPodcasts!!){
                                    sessionPodcasts.add(Podcast(item, element.playlistID, false))        //add the podcast to the cache but identify the playlist which it belongs to.
                                }
                            }

                            //add to the final list - this is now a flattened = playlists and podcasts are added to the flattened session list

                            sessionPlaylists.add(element)
                        }
                        val orderLink = SessionOrder()
                        orderLink.itemID = -1
                        orderLink.itemIndex = 0
                        orderLink.itemType = dataTypeString
                        orderRealmList.add(orderLink)
                    }

                    // Custom playlists are not stored as given: each is wrapped by the Playlist
                    // constructor with 0 and true, and its podcasts point at the wrapper's
                    // playlistID, so the join on read uses the wrapper's ID.
                    HomeViewDataType.customPlaylist ->{
                        val modelContents = RealmList<Playlist>()
                        for(item in sessionData.first as ArrayList<Playlist>){
                            modelContents.add(item)
                        }
                        val finalList = modelContents

                        //for each custom playlist
                        for(element in finalList){


                            //subscription playlist
                            val subscriptionPlaylist = Playlist(element, 0, true)
                            if(element.playlistPodcasts != null){
                                for(item in element.playlistPodcasts!!){
                                    sessionPodcasts.add(Podcast(item, subscriptionPlaylist.playlistID, false))        //add the podcast to the cache but identify the playlist which it belongs to.
                                }
                            }

                            //add to the final list - this is now a flattened = playlists and podcasts are added to the flattened session list
                            sessionPlaylists.add(subscriptionPlaylist)
                        }
                        val orderLink = SessionOrder()
                        orderLink.itemID = -1
                        orderLink.itemIndex = 0
                        orderLink.itemType = dataTypeString
                        orderRealmList.add(orderLink)
                    }

                    // The category keeps its ID in the order row, and fetchLastSession returns a
                    // category only when its categoryID equals that itemID. Its podcasts carry
                    // isForCategory true, which keeps them apart from playlist podcasts even when
                    // a categoryID equals a playlistID. Category 7 with two podcasts gives one
                    // order row with itemID 7, one Category row and two podcast rows with
                    // parentPlaylistID 7.
                    HomeViewDataType.category -> {

                        val returnCategory = sessionData.first as Category


                        for(item in returnCategory.categoryPodcasts){
                            sessionPodcasts.add(Podcast(podcast = item, parentPlaylistID = returnCategory.categoryID, isForCategory = true))
                        }
                        sessionCategories.add(returnCategory)
                        val orderLink = SessionOrder()
                        orderLink.itemID = returnCategory.categoryID
                        orderLink.itemIndex = 0
                        orderLink.itemType = dataTypeString
                        orderRealmList.add(orderLink)

                    }

                    // Personal episodes are tagged personalEpisode, the directory fetchLastSession
                    // reads for this section.
                    HomeViewDataType.personalEpisode ->{
                        for(item in sessionData.first as ArrayList<Episode>) {
                            sessionEpisodes.add(item.apply { directoryType = DirectoryType.personalEpisode.ordinal })
                        }

                        val orderLink = SessionOrder()
                        orderLink.itemID = -1
                        orderLink.itemIndex = 0
                        orderLink.itemType = dataTypeString
                        orderRealmList.add(orderLink)
                    }
                    // History rows are new Episode objects built with episodeDateListened and
                    // tagged history; they go to their own list and are saved separately from
                    // sessionEpisodes.
                    HomeViewDataType.userhistory ->{
                        for(item in sessionData.first as ArrayList<Episode>) {
                            sessionLastPlayed.add(Episode(item, item.episodeDateListened).apply { directoryType = DirectoryType.history.ordinal })
                        }

                        val orderLink = SessionOrder()
                        orderLink.itemID = -1
                        orderLink.itemIndex = 0
                        orderLink.itemType = dataTypeString
                        orderRealmList.add(orderLink)
                    }
                    else -> {}
                }

                //finally we need to add the users subscriptions

                var subbedPlaylist = Playlist(userSubscriptionsPlaylist, 1, true)
                // Whatever the section, every call also appends the subscriptions playlist,
                // wrapped with 1 and true, and its podcasts pointing at the wrapper's ID, so the
                // subscriptions are stored after saving any section.
                if(userSubscriptionsPlaylist.playlistPodcasts != null){
                    for(item in userSubscriptionsPlaylist.playlistPodcasts!!){
                        sessionPodcasts.add(Podcast(item, subbedPlaylist.playlistID, false))        //add the podcast to the cache but identify the playlist which it belongs to.
                    }
                }
                sessionPlaylists.add(subbedPlaylist)



                // Each kind is saved under the directory fetchLastSession reads it from. The last
                // session was cleared once beforehand (Clear.clearSession), so earlier sections stay.
                for(item in sessionPodcasts) (item as Podcast).directoryType = DirectoryType.sessionPodcast.ordinal
                // Playlists of every branch, subscription wrapper included, share the
                // curatedPlaylist directory; fetchLastSession tells them apart by isCustomPlaylist
                // and isSubscription.
                for(item in sessionPlaylists) (item as Playlist).directoryType = DirectoryType.curatedPlaylist.ordinal
                for(item in sessionCategories) (item as Category).directoryType = DirectoryType.category.ordinal

                // Each list is written in its own transaction through saveItem, and an exception
                // in one stops the rest. Order rows are written last, so a section gets its order
                // row only if all its content was saved.
                Set.saveItem(sessionEpisodes)
                Set.saveItem(sessionPodcasts)
                Set.saveItem(sessionPlaylists)
                Set.saveItem(sessionCategories)
                Set.saveItem(sessionLastPlayed)



                Set.saveItem(orderRealmList)
                Log.i("[Tonvale]","Saved Session Data to Cache")
            }
        }

    }

    /**
     * Reads the cache back, mostly through getItem: episode, playlist and category results are
     * detached copies, while podcast and session order results are live managed objects.
     */
    object Get{

        object Episodes{
            /**
             * Returns every stored episode of every directory as live managed objects, unlike the
             * directory getters below, which return detached copies.
             */
            fun getAllEpisodes(): RealmList<Episode> {
                return CacheFunctions.Retrieve.retrieveItems(ObjectType.episode.ordinal) as RealmList<Episode>
            }

            fun getAnalyticsEpisodes(): RealmList<Episode> {
                return getItem<Episode>(ObjectType.episode.ordinal, DirectoryType.analytics.ordinal)
            }
            fun getFavoritedEpisodes(): RealmList<Episode>{
                return getItem<Episode>(ObjectType.episode.ordinal, DirectoryType.favorite.ordinal)
            }
            /**
             * historyEpisodes and lastPlayedEpisode are properties, but each read runs a fresh
             * query and builds a new list.
             */
            val historyEpisodes: RealmList<Episode> get() {
                return getItem<Episode>(ObjectType.episode.ordinal, DirectoryType.history.ordinal)
            }

            fun getSearchEpisodes(): RealmList<Episode> {
                return getItem<Episode>(ObjectType.episode.ordinal, DirectoryType.searchEpisode.ordinal)
            }

            val lastPlayedEpisode: RealmList<Episode> get() {
                return getItem<Episode>(ObjectType.episode.ordinal, DirectoryType.lastPlayedEpisode.ordinal)
            }


            fun getContinuePlayingEpisodes(): RealmList<Episode>{
                return getItem<Episode>(ObjectType.episode.ordinal, DirectoryType.continuePlayingEpisode.ordinal)
            }
            fun getDailyEpisodes(): RealmList<Episode>{
                return getItem<Episode>(ObjectType.episode.ordinal, DirectoryType.dailyEpisode.ordinal)
            }
            fun getPersonalEpisodes(): RealmList<Episode>{
                return getItem<Episode>(ObjectType.episode.ordinal, DirectoryType.personalEpisode.ordinal)
            }
            fun getDownloadsEpisodes(): RealmList<Episode>{
                return getItem<Episode>(ObjectType.episode.ordinal, DirectoryType.downloads.ordinal)
            }
        }

        object Podcasts{

            /**
             * Podcast getters return managed objects filtered in memory from the whole Podcast
             * table, so they stay tied to this thread and can only be changed inside a
             * transaction.
             */
            fun getRecommendedPodcasts(): RealmList<Podcast>{
                return getItem<Podcast>(ObjectType.podcast.ordinal, DirectoryType.recommendedPodcasts.ordinal)
            }

            fun getParentPodcasts(): RealmList<Podcast>{
                return getItem<Podcast>(ObjectType.podcast.ordinal, DirectoryType.parentPodcast.ordinal)
            }

            fun getSessionPodcasts(): RealmList<Podcast>{
                return getItem<Podcast>(ObjectType.podcast.ordinal, DirectoryType.sessionPodcast.ordinal)
            }

            fun getSearchPodcasts(): RealmList<Podcast>{
                return getItem<Podcast>(ObjectType.podcast.ordinal, DirectoryType.searchPodcast.ordinal)
            }
        }

        object Playlists{
            /**
             * Returns detached copies of every curatedPlaylist row, which after saveSession also
             * holds custom and subscription playlists.
             */
            fun getCuratedPlaylists(): RealmList<Playlist>{
                return getItem<Playlist>(ObjectType.playlist.ordinal, DirectoryType.curatedPlaylist.ordinal)
            }
        }
        object Classifiers{
            /**
             * Categories come back detached, so fetchLastSession can attach podcasts to them
             * without a transaction.
             */
            fun getCategories(): RealmList<Category>{
                return getItem<Category>(ObjectType.category.ordinal, DirectoryType.category.ordinal)
            }
            /**
             * Passing DirectoryType.unknown has no effect on the result, since the order branch of
             * getItem reads no directory; the rows are live managed objects.
             */
            fun getSessionOrder(): RealmList<SessionOrder>{
                return getItem<SessionOrder>(ObjectType.order.ordinal, DirectoryType.unknown.ordinal)
            }
        }

        object Session{
            /**
             * typeAndShape picks the branch. One entry is appended for each stored SessionOrder row
             * of that type that the branch accepts. Any exception, for example a
             * failed cast or a write to a managed object outside a transaction, makes this return
             * an empty list instead.
             */
            fun fetchLastSession(typeAndShape: HomeViewDataType): ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>{

                // Every section is loaded up front whatever typeAndShape asks for, and the loop
                // then walks the order rows.
                try{


                    val returnData = ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>()
                    val popularEpisodes = Episodes.getPersonalEpisodes()
                    val slowRealEpisodes = Episodes.getDailyEpisodes()
                    val sessionPodcasts = Podcasts.getSessionPodcasts()
                    val curatedPlaylists = Playlists.getCuratedPlaylists()
                    val allCategories = Classifiers.getCategories()
                    val lastHistory = Episodes.historyEpisodes

                    val sessionSequence = Classifiers.getSessionOrder()
                    for(element in sessionSequence){
                        // Rows are matched on the itemType string saved by saveSession, so a
                        // section saved under any other string is skipped. Two saved carousel
                        // rows, for example, give two entries holding the same daily episodes.
                        if(element.itemType != APIHelper.getKey(typeAndShape)) continue

                        val sessionIndex = element.itemIndex
                        val sessionID = element.itemID

                        // The carousel entry is an ArrayList of all dailyEpisode copies; with that
                        // directory empty nothing is added even when an order row exists.
                        if(typeAndShape == HomeViewDataType.carousel && slowRealEpisodes.isNotEmpty()){            //we are dealing with a carousel
                            val episodeList = ArrayList<Episode>()
                            //we simply need to add the element in the cache to the list
                            for(item in slowRealEpisodes){
                                episodeList.add(item)
                            }
                            returnData.add(Pair(episodeList, Pair(HomeViewControllerType.nosize, HomeViewDataType.carousel)))
                            continue
                        }
                        // The personal entry's data is a RealmList of personalEpisode copies,
                        // paired with bigRectangle, whereas the carousel entry holds an ArrayList.
                        if(typeAndShape == HomeViewDataType.personalEpisode && popularEpisodes.isNotEmpty()){              //we are dealing with personal episodes
                            val episodeList = RealmList<Episode>()


                            //we simply need to add the element in the cache to the list
                            for(item in popularEpisodes){
                                episodeList.add(item)
                            }
                            if(episodeList.isNotEmpty()){
                                returnData.add(Pair(episodeList, Pair(HomeViewControllerType.bigRectangle, HomeViewDataType.personalEpisode)))
                            }

                            continue
                        }

                        // Splits the curatedPlaylist rows in two: playlists with isCustomPlaylist
                        // false get their podcasts reattached and go to a staticPlaylist entry,
                        // and custom ones with isSubscription 0 go to a customPlaylist entry. One
                        // staticPlaylist order row can thus yield up to two entries. Setting
                        // playlistPodcasts needs no transaction because the playlists are detached
                        // copies.
                        if(typeAndShape == HomeViewDataType.staticPlaylist && curatedPlaylists.isNotEmpty()){
                            val playListArray = RealmList<Playlist>()
                            val subscriptionsArray = RealmList<Playlist>()

                            //we need to access each individual playlist now and PACKAGE the podcast data
                            for(playlist in curatedPlaylists){

                                if(!playlist.isCustomPlaylist){
                                    //first scan the master podcast file for podcasts that have the same playlist ID
                                    val loadedPlaylistPodcasts = RealmList<Podcast>()
                                    for(element in sessionPodcasts){
                                        // Podcasts are joined by parentPlaylistID, and
                                        // isForCategory must be false so a category's podcasts
                                        // with the same numeric ID are not pulled in.
                                        if(element.parentPlaylistID == playlist.playlistID && !element.isForCategory){
                                            //add to local array
                                            loadedPlaylistPodcasts.add(element)
                                        }
                                    }
                                    //Add the podcasts to the playlist
                                    playlist.playlistPodcasts = loadedPlaylistPodcasts
                                    //Add the playlist to the return data
                                    playListArray.add(playlist)
                                }else{
                                    //first scan the master podcast file for podcasts that have the same playlist ID
                                    val loadedPlaylistPodcasts = RealmList<Podcast>()
                                    for(element in sessionPodcasts){
                                        if(element.parentPlaylistID == playlist.playlistID && !element.isForCategory){
                                            //add to local array
                                            loadedPlaylistPodcasts.add(element)
                                        }
                                    }

                                    if(playlist.isSubscription == 0) subscriptionsArray.add(playlist)
                                    // Each custom playlist, whatever its isSubscription, is
                                    // written to TempMemory.subscriptionPlaylist in turn, so after
                                    // the loop it holds the last custom playlist in query order.
                                    TempMemory.subscriptionPlaylist = playlist
                                }

                            }

                            //if we have any playlists
                            if(playListArray.isNotEmpty()){
                                //data type should be set
                                returnData.add(Pair(playListArray, Pair(HomeViewControllerType.smallRectangle, HomeViewDataType.staticPlaylist)))
                            }
                            if(subscriptionsArray.isNotEmpty()){
                                //data type should be set
                                returnData.add(Pair(subscriptionsArray, Pair(HomeViewControllerType.smallRectangle, HomeViewDataType.customPlaylist)))
                            }
                            continue
                        }


                        // Only the category whose categoryID equals this order row's itemID is
                        // returned, with its podcasts rebuilt from sessionPodcasts rows that have
                        // isForCategory true. An order row with itemID 7 returns category 7 alone
                        // even if categories 3 and 9 are cached. This branch has no continue, but
                        // the history check below cannot match a category request.
                        if(typeAndShape == HomeViewDataType.category && allCategories.isNotEmpty() ){              //we are dealing with a category

                            //load the podcasts for the category from the in memory store
                            for(category in allCategories){

                                if(category.categoryID == sessionID){
                                    val categoryPodcasts = RealmList<Podcast>()
                                    //find any podcast with that category ID in the podcast collection
                                    for(podcast in sessionPodcasts){
                                        if(podcast.parentPlaylistID == category.categoryID && podcast.isForCategory){
                                            categoryPodcasts.add(podcast)
                                        }
                                    }
                                    // The category is a detached copy, so this assignment needs no
                                    // transaction.
                                    category.categoryPodcasts = categoryPodcasts
                                    returnData.add(Pair(category, Pair(HomeViewControllerType.smallSquare, HomeViewDataType.category)))
                                }

                            }
                        }

                        // The history list goes through BaseHelper.removeRealmDuplicates and is
                        // checked again afterwards, so an entry is added only if rows remain.
                        if(typeAndShape == HomeViewDataType.userhistory){
                            if(lastHistory.isNotEmpty()){

                                BaseHelper.removeRealmDuplicates(lastHistory)

                                if(lastHistory.isNotEmpty()){
                                    returnData.add(Pair(lastHistory, Pair(HomeViewControllerType.smallPortraitRectangle, HomeViewDataType.userhistory)))
                                }
                            }

                        }



                    }
                    Log.i("[Tonvale]","Loading last session data")
                    return returnData
                }catch (e: Exception){
                    // Whatever failed, the caller gets an empty list and no log, the same result
                    // as an empty cache.
                    return ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>()

                }



            }
        }

        object UserPreferences{
            /**
             * Returns the stored AppSettings row as a live managed object, or the argument when
             * none is stored or the read throws; the argument is not written to the database.
             */
            fun getAppSettings(appSettings: AppSettings): AppSettings{

                try {
                    val db = Realm.getDefaultInstance()
                    val loadedAppSettings = db.where(AppSettings::class.java).findFirst()
                    if(loadedAppSettings != null){
                        return  loadedAppSettings
                    }
                }catch (e: Exception){

                }
                return appSettings
            }

            /**
             * Returns all Search rows as managed objects; nothing is caught, so a Realm error
             * reaches the caller.
             */
            fun getSearchResults(): RealmList<Search>{
                val db = Realm.getDefaultInstance()
                val returnSearchArray = RealmList<Search>()
                for(element in db.where(Search::class.java).findAll()){
                    returnSearchArray.add(element)
                }
                return returnSearchArray
            }

            /**
             * Copies every UserAddress row into an ArrayList; the elements are still managed
             * objects.
             */
            fun getUserSavedLocation(): ArrayList<UserAddress>{
                val returnList = ArrayList<UserAddress>()
                val db = Realm.getDefaultInstance()
                val savedPresets = db.where(UserAddress::class.java).findAll()
                for(element in savedPresets){
                    returnList.add(element)
                }
                return returnList
            }

            /**
             * Copies all UserInterestCache rows, still managed, into a new ArrayList; an empty
             * table gives an empty list.
             */
            fun getUserInterests(): ArrayList<UserInterestCache>{
                val interestCache = ArrayList<UserInterestCache>()
                val db = Realm.getDefaultInstance()
                for(element in db.where(UserInterestCache::class.java).findAll()){
                    interestCache.add(element)
                }
                return interestCache
            }

            /**
             * Read errors are swallowed, so the list holds whatever rows were copied before the
             * failure, possibly none.
             */
            val interests: ArrayList<InterestCache> get() {
                val db = Realm.getDefaultInstance()
                val interestCache = ArrayList<InterestCache>()
                try {
                    for(element in db.where(InterestCache::class.java).findAll()){
                        interestCache.add(element)
                    }
                }catch (e: Exception){

                }

                return interestCache
            }

            /**
             * Same as interests but with no catch, so errors reach the caller.
             */
            val subInterests: ArrayList<SubInterestCache> get() {
                val db = Realm.getDefaultInstance()
                val subInterestCache = ArrayList<SubInterestCache>()
                for(element in db.where(SubInterestCache::class.java).findAll()){
                    subInterestCache.add(element)
                }
                return subInterestCache
            }

            /**
             * The default profile is built on every read, even when a stored row exists. With no
             * UserInfoDB row, findFirst returns null, the !! throws, the catch ignores it and the
             * default is returned; otherwise the live stored row is returned.
             */
            val userCredentials: UserInfoDB get() {
                val returnUserProfile = Defaults.Cache.defaultUser()
                try {
                    val db = Realm.getDefaultInstance()
                    return db.where(UserInfoDB::class.java).findFirst()!!
                }catch (e: Exception){

                }

                return returnUserProfile
            }
        }



        /**
         * Shared reader behind the Get getters: objectType picks the table, directoryType the
         * group, and unhandled types return an empty list. The type parameter is named Any and so
         * hides kotlin.Any; each as Any below is an unchecked cast to the caller's element type,
         * so a wrong type argument fails only later, when an element is used.
         */
        private fun <Any> getItem(objectType: Int, directoryType: Int) : RealmList<Any> {

            if(objectType == ObjectType.episode.ordinal){
                val returnList = RealmList<Any>()
                val db = Realm.getDefaultInstance()
                // Episodes are filtered by the query itself, and each match is copied out with
                // copyFromRealm.
                val items = db.where(Episode::class.java).equalTo("directoryType", directoryType).findAll()
                for(el in items){
                    if(el.directoryType == directoryType){
                       // copyFromRealm returns a detached copy. Episodes from this branch can be
                       // changed freely, but the changes are not written back. So can playlists and
                       // categories; the podcast branch returns live managed objects from retrieveItems.
                       returnList.add(db.copyFromRealm(el) as Any)
                    }
                }
                return returnList
            }

            // Podcasts are read in full through retrieveItems and filtered here in memory; asking
            // for sessionPodcast among 300 podcasts still walks all 300 rows and keeps those
            // tagged sessionPodcast.
            if(objectType == ObjectType.podcast.ordinal){
                //get the entire list
                val masterPodcastList = CacheFunctions.Retrieve.retrieveItems(objectType)
                val filteredList = RealmList<Podcast>()
                val priorityList = RealmList<Podcast>()
                for(element in masterPodcastList){
                    priorityList.add(element as Podcast)
                }
                for(element in priorityList){
                    if(element.directoryType == directoryType){
                        filteredList.add(element)
                    }
                }
                val returnList = RealmList<Any>()
                for(element in filteredList){
                    returnList.add(element as Any)
                }
                return returnList
            }

            // Playlists are filtered in memory the same way, but each match is copied out with
            // copyFromRealm.
            if(objectType == ObjectType.playlist.ordinal){
                //get the entire list
                val masterPlaylistList = CacheFunctions.Retrieve.retrieveItems(objectType)
                val filteredList = RealmList<Playlist>()
                val priorityList = RealmList<Playlist>()
                for(element in masterPlaylistList){
                    priorityList.add(element as Playlist)
                }
                for(element in priorityList){
                    if(element.directoryType == directoryType){
                        filteredList.add(element)
                    }
                }

                val returnList = RealmList<Any>()
                for(element in filteredList){
                    returnList.add(Realm.getDefaultInstance().copyFromRealm(element) as Any)
                }
                return returnList
            }


            // Categories are queried here directly, because retrieveItems has no category branch
            // and would return nothing.
            if(objectType == ObjectType.category.ordinal){
                //get the entire list
                val masterCategoryList = Realm.getDefaultInstance().where(Category::class.java).findAll()
                val filteredList = RealmList<Category>()
                val priorityList = RealmList<Category>()
                for(element in masterCategoryList){
                    priorityList.add(element as Category)
                }
                for(element in priorityList){
                    if(element.directoryType == directoryType){
                        filteredList.add(element)
                    }
                }
                val returnList = RealmList<Any>()
                for(element in filteredList){
                    returnList.add(Realm.getDefaultInstance().copyFromRealm(element) as Any)
                }
                return returnList
            }

            // Session order rows carry no directory: all of them come back, in the order saved.
            if(objectType == ObjectType.order.ordinal){
                val returnList = RealmList<Any>()
                for(element in Realm.getDefaultInstance().where(SessionOrder::class.java).findAll()){
                    returnList.add(element as Any)
                }
                return returnList
            }
            return RealmList<Any>()
        }

    }

    object Delete{
        object Searches{
            /**
             * Removes every Search row whose searchResultID equals the item's, so all rows sharing
             * that ID go; errors are swallowed.
             */
            fun deleteSearchHistory(item: Search){
                try {
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        val elements = it.where(Search::class.java).equalTo("searchResultID", item.searchResultID).findAll()
                        elements.deleteAllFromRealm()
                    }
                }catch(e: Exception){

                }
            }
        }

        object Session{
            fun deleteSessionCache(){
            }
            /**
             * Deletes every object of every class in the default Realm, user profile and settings
             * included, not just session rows; nothing is caught, so failures reach the caller.
             */
            fun emptyCache(){

                val db = Realm.getDefaultInstance()

                db.executeTransaction {
                    db.deleteAll()
                }
            }

            /**
             * Removes at most one UserAddress row, the first with this addressID; if none matches,
             * the transaction commits with no change. The lookup and delete run inside the
             * transaction because deleting a managed row outside one throws.
             */
            fun removePresetFromDB(addressID: Int){

                val db = Realm.getDefaultInstance()

                db.executeTransaction {
                    val elements = it.where(UserAddress::class.java).equalTo("addressID", addressID).findFirst()

                    if(elements != null){
                        elements.deleteFromRealm()
                    }
                }


            }
        }
        /**
         * Deletes rows matching both the item's ID and the given directory, so other directories
         * keep their copies: deleting the favorite of episode 42 leaves its history rows. Only
         * episode and podcast types are handled; any other ordinal does nothing. The item is only
         * read for its ID, so a detached copy works.
         */
        private fun deleteItem(item: RealmModel, objectType: Int, directoryType: Int){

            if(objectType == ObjectType.episode.ordinal){
                //find all the elements
                val db = Realm.getDefaultInstance()
                db.executeTransaction {
                    //select all with the episodeID
                    val elements = db.where(Episode::class.java).equalTo("episodeID", (item as Episode).episodeID).equalTo("directoryType", directoryType).findAll()
                    elements.deleteAllFromRealm()
                }
                return
            }
            if(objectType == ObjectType.podcast.ordinal){
                //find all the elements
                val db = Realm.getDefaultInstance()
                db.executeTransaction {
                    //select all with the podcastID
                    val elements = db.where(Podcast::class.java).equalTo("podcastID", (item as Podcast).podcastID).equalTo("directoryType", directoryType).findAll()
                    elements.deleteAllFromRealm()
                }
                return
            }
        }
        object Episodes{
            fun deleteFavoritedEpisode(episode: Episode){
                deleteItem(episode, ObjectType.episode.ordinal, DirectoryType.favorite.ordinal)
            }
            fun deleteLastPlayedEpisode(episode: Episode){
                deleteItem(episode, ObjectType.episode.ordinal, DirectoryType.lastPlayedEpisode.ordinal)
            }
            /**
             * The callback runs with false after deleteItem returns; if the delete throws, it is
             * not called.
             */
            fun deleteDownloadedEpisode(episode: Episode, callback:(Boolean) -> Unit){
                deleteItem(episode, ObjectType.episode.ordinal, DirectoryType.downloads.ordinal)
                callback(false)
            }
            fun deleteSearchEpisode(episode: Episode){
                deleteItem(episode, ObjectType.episode.ordinal, DirectoryType.searchEpisode.ordinal)
            }
        }
        object Podcasts{
            fun deleteSearchPodcast(podcast: Podcast){
                deleteItem(podcast, ObjectType.podcast.ordinal, DirectoryType.searchPodcast.ordinal)
            }
        }

    }

    object Update{
        /**
         * Replaces an episode within its own directory: rows with the item's episodeID and its own
         * directoryType are deleted and the item written, in one transaction. If episode 42 is
         * stored twice under history, both rows go and one is written, while its favorite row
         * stays; if copyToRealm throws, the deletes roll back too. Only the episode type does
         * anything.
         */
        fun updateItemByType(objectType: Int, directoryType: Int, item: RealmModel){
            if (objectType == ObjectType.episode.ordinal){
                val itemCollection = CacheFunctions.Retrieve.retrieveItems(objectType)
                val db = Realm.getDefaultInstance()
                val returnEpisode = (item)

                db.executeTransaction {
                    //select all episodes with this episode ID and directory listing
                    val items = it.where(Episode::class.java).equalTo("episodeID", (returnEpisode as Episode).episodeID).equalTo("directoryType", returnEpisode.directoryType).findAll()
                    if(items.size == 0){
                        //no existing instance then lets just save to the cache
                        it.copyToRealm(returnEpisode)
                    }else{
                        //replace the existing instances
                        items.deleteAllFromRealm()
                        it.copyToRealm(returnEpisode)
                    }

                }

            }
        }

    }

    object Clear{
        fun clearItemType(objectType: Int, directoryType: Int){
            // Rows are matched on directoryType alone, so every episode, podcast, playlist or
            // category in that directory is removed whatever its ID. Session order rows carry no
            // directory, so all of them are removed. Other object types touch nothing.
            val db = Realm.getDefaultInstance()
            //select all rows of this type in this directory
            val rows = when(objectType){
                ObjectType.episode.ordinal -> db.where(Episode::class.java)
                ObjectType.podcast.ordinal -> db.where(Podcast::class.java)
                ObjectType.playlist.ordinal -> db.where(Playlist::class.java)
                ObjectType.category.ordinal -> db.where(Category::class.java)
                else -> null
            }
            // Each of the two writes is its own transaction; clearItemType with episode and
            // favorite, for example, deletes every favorite episode and leaves history untouched.
            if(rows != null) db.executeTransaction { rows.equalTo("directoryType", directoryType).findAll().deleteAllFromRealm() }
            if(objectType == ObjectType.order.ordinal) db.executeTransaction { it.delete(SessionOrder::class.java) }
        }

        /**
         * Removes the last saved session. It runs once before a session's sections are saved one
         * by one, and must run before those saves, or it would delete what they have just written.
         */
        fun clearSession(){
            // Each call commits separately, so an exception part way leaves the earlier
            // directories cleared and the later ones intact. lastPlayedEpisode is cleared as well
            // though saveSession never writes it, so episodes stored there by setObject are gone
            // after the next session clear.
            clearItemType(ObjectType.episode.ordinal, DirectoryType.personalEpisode.ordinal)
            clearItemType(ObjectType.episode.ordinal, DirectoryType.dailyEpisode.ordinal)
            clearItemType(ObjectType.category.ordinal, DirectoryType.category.ordinal)
            clearItemType(ObjectType.episode.ordinal, DirectoryType.history.ordinal)
            clearItemType(ObjectType.order.ordinal, DirectoryType.unknown.ordinal)
            clearItemType(ObjectType.episode.ordinal, DirectoryType.lastPlayedEpisode.ordinal)
            clearItemType(ObjectType.podcast.ordinal, DirectoryType.sessionPodcast.ordinal)
            clearItemType(ObjectType.playlist.ordinal, DirectoryType.curatedPlaylist.ordinal)
        }
    }

    object SpecialOperations{

        /**
         * Scans the favorite directory for the ID; each call re-queries and copies every favorite,
         * and an empty directory returns false.
         */
        fun getIfFavorited(episodeID: Int): Boolean{
            val db = Get.Episodes.getFavoritedEpisodes()
            for (element in db){
                if(element.episodeID == episodeID){
                    return true
                }
            }

            return false
        }

        /**
         * Same scan over the downloads directory; returns true as soon as one row has the ID.
         */
        fun getIfDownloaded(episodeID: Int): Boolean{
            val db = Get.Episodes.getDownloadsEpisodes()
            for (element in db){
                if(element.episodeID == episodeID){
                    return true
                }
            }

            return false

        }

        /**
         * distinct keeps the first of each group of elements equal under Episode's equals, in
         * original order; the input list is not changed.
         */
        fun removeDuplicates(episodeList: RealmList<Episode>): RealmList<Episode>{
            val returnList = RealmList<Episode>()

            returnList.addAll(episodeList.distinct())
            return returnList
        }

    }

    object Public{
        /**
         * Dispatches on data.second, which must be a DirectoryType, or the cast throws uncaught
         * here. List directories are replaced: the directory is cleared, then data.first, an
         * ArrayList, is saved. User data directories delegate to Set.UserPreferences, which
         * replace whole tables, and any other DirectoryType returns without writing.
         */
        fun setObject(data: Pair<Any, Any>){

            when(data.second as DirectoryType){
                DirectoryType.history,
                DirectoryType.analytics,
                DirectoryType.favorite,
                DirectoryType.lastPlayedEpisode,
                DirectoryType.continuePlayingEpisode,
                DirectoryType.dailyEpisode,
                DirectoryType.personalEpisode,
                DirectoryType.searchEpisode,
                DirectoryType.downloads ->{
                    //clear the cache by directory type
                    Clear.clearItemType(ObjectType.episode.ordinal, (data.second as DirectoryType).ordinal)
                    // The clear and the save are separate transactions, so if the save throws the
                    // directory stays empty. Items keep the directoryType they already carry,
                    // since this branch sets none: favorite with ep1 and ep2 tagged favorite
                    // leaves exactly those two as favorites, but an item tagged otherwise lands in
                    // that other directory.
                    val convertedList = data.first as ArrayList<RealmModel>
                    val saveList = RealmList<RealmModel>()
                    for(el in convertedList){
                        saveList.add(el)
                    }
                    Set.saveItem(saveList)
                    return
                }

                // Same replace pattern for podcast directories; writing sessionPodcast here
                // replaces the podcasts that saveSession stored for the session.
                DirectoryType.recommendedPodcasts,
                DirectoryType.parentPodcast,
                DirectoryType.searchPodcast,
                DirectoryType.sessionPodcast -> {
                    //clear the cache by directory type
                    Clear.clearItemType(ObjectType.podcast.ordinal, (data.second as DirectoryType).ordinal)
                    val convertedList = data.first as ArrayList<RealmModel>
                    val saveList = RealmList<RealmModel>()
                    for(el in convertedList){
                        saveList.add(el)
                    }
                    Set.saveItem(saveList)
                    return
                }
                // Clearing curatedPlaylist here also removes the custom and subscription playlist
                // rows that saveSession files under that directory.
                DirectoryType.curatedPlaylist -> {
                    //clear the cache by directory type
                    Clear.clearItemType(ObjectType.playlist.ordinal, (data.second as DirectoryType).ordinal)
                    val convertedList = data.first as ArrayList<RealmModel>
                    val saveList = RealmList<RealmModel>()
                    for(el in convertedList){
                        saveList.add(el)
                    }
                    Set.saveItem(saveList)
                    return
                }
                DirectoryType.userCredentials -> {
                    Set.UserPreferences.saveUser(data.first as UserInfoDB)
                    return
                }
                // The cast to ArrayList checks only the container, not its elements, so a list of
                // the wrong element type fails inside the save, where the error is swallowed.
                DirectoryType.interests -> {
                    Set.UserPreferences.saveInterests(data.first as ArrayList<InterestCache>)
                    return
                }
                DirectoryType.subinterests -> {
                    Set.UserPreferences.saveSubInterests(data.first as ArrayList<SubInterestCache>)
                    return
                }

                DirectoryType.userInterests -> {
                    Set.UserPreferences.saveUserInterests(data.first as ArrayList<UserInterestCache>)
                    return
                }

                DirectoryType.userSubInterests -> {
                    Set.UserPreferences.saveUserSubInterests(data.first as ArrayList<UserSubInterestCache>)
                    return
                }

                DirectoryType.appSettings -> {
                    Set.UserPreferences.saveAppSettings(data.first as AppSettings)
                    return
                }

                DirectoryType.presets -> {
                    Set.UserPreferences.savePresets(data.first as ArrayList<PresetsCache>)
                    return
                }
                DirectoryType.podcastLocalisations -> {
                    Set.UserPreferences.savePodcastLocalisations(data.first as ArrayList<PodcastLocalisationCache>)
                    return
                }
                DirectoryType.podcastLanguages -> {
                    Set.UserPreferences.savePodcastLanguages(data.first as ArrayList<PodcastLanguageCache>)
                    return
                }
                DirectoryType.userAddress -> {
                    Set.UserPreferences.saveUserLocations(data.first as ArrayList<UserAddress>)
                    return
                }

                else -> return

            }
        }


    }
}

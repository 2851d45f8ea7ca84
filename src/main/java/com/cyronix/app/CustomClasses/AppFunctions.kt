/*
 * Gathers the player's follow, image, download and playback actions into three singleton groups
 * that act on app-wide state rather than on their own. That state is the engine's current
 * activity, ExoPlayer, episodesToPlay and currentIndex, the in-memory subscriptions playlist, and
 * the guest flag. A typical action first changes the in-memory model or the Realm cache, then
 * sends a user-data API call whose callback does nothing beyond logging, and, when analytics
 * logging is enabled and the user is not a guest, reports the same event to Flurry and to
 * Mixpanel. Guests get a message dialog instead of the follow or favorite change. Many paths
 * dereference AudioPlayerV2Engine.currentActivity with !!, so an activity must be registered with
 * the engine before they run.
 */
package com.cyronix.app.CustomClasses

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.Log
import android.webkit.URLUtil

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadEpisodeService
import com.flurry.android.FlurryAgent
import com.jaychang.sa.Initializer
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.BaseHelper
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.ObjectType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast

import io.reactivex.Single
import io.realm.RealmList
import io.realm.RealmModel

import java.util.concurrent.TimeUnit

import org.json.JSONObject

object AppFunctions {
    object PodcastFunctions{
        /**
         * On entry this is read as the follow state of the podcast being tapped. On exit it holds
         * the new state, except for guests, where it is left unchanged. Because it lives in a
         * singleton, it carries over between calls for different podcasts.
         */
        var isFollowed: Boolean = false

        /**
         * Toggles a podcast in the in-memory subscriptions playlist, then uploads the whole
         * playlist paired with 1. The request stays Post only when the playlist has to be created
         * here. Adding to or removing from an existing playlist switches the request to Put.
         */
        fun followButtonTapped(podcast: Podcast){
            var method: FuelCallMethod = FuelCallMethod.Post

            if(!TempMemory.isGuest) {
                // When the flag is true but no subscriptions playlist is in memory yet, this test
                // fails and the follow branch runs instead, creating the playlist.
                if (isFollowed && APIMemoryV2.userSubscriptionsPlaylist != null) { //Is Following? Then Unfollow
                    isFollowed = true

                    //Remove the Podcast from the User's Subscriptions
                    for (thePodcast in APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!) {
                        // Entries are matched by podcastID, so an entry with the same ID is
                        // removed even if it is a different Podcast instance from the argument.
                        if (thePodcast.podcastID == podcast.podcastID) {
                            // indexOf finds the first element equal to thePodcast, and removeAt
                            // drops that position.
                            APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.removeAt(APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.indexOf(thePodcast)) //Remove it

                            // Leaving the loop right after the removal means iteration never
                            // continues over the list it just changed, and at most one matching
                            // entry is removed.
                            break
                        }
                    }

                    method = FuelCallMethod.Put
                    isFollowed = false

                    //Send Analytics
                    if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                        //Log in Flurry
                        val userDetails = RealmManager.Get.UserPreferences.userCredentials
                        // Sets the Flurry user ID from the stored credentials before the event is
                        // sent, so the event is attributed to that user.
                        FlurryAgent.setUserId(userDetails.userID.toString())
                        // The same four fields (user ID, email, podcast ID and the fixed source
                        // "Player") go to Flurry here and to Mixpanel below. The follow branches
                        // repeat this pattern with the event name "Followed podcast".
                        val articleParams =
                            mapOf(
                                "User" to userDetails?.userID.toString(),
                                "Email" to userDetails?.userEmail,
                                "Podcast" to podcast.podcastID.toString(),
                                "Source" to "Player"
                            )
                        // Flurry and Mixpanel both take the application context of the engine's
                        // current activity, so a null activity fails here even though the list
                        // change has already been made.
                        FlurryFunctions.sendFlurryEventWithParams(
                            AudioPlayerV2Engine.currentActivity!!.applicationContext,
                            "Unfollowed podcast",
                            articleParams
                        )

                        //Log in Mixpanel
                        val mixPanel = MixpanelAPI.getInstance(
                            AudioPlayerV2Engine.currentActivity!!.applicationContext,
                            CyronixKeys.mixpanelKey
                        )
                        val userMixpanelDetails = JSONObject()
                        userMixpanelDetails.put("User", userDetails.userID.toString())
                        userMixpanelDetails.put("Email", userDetails.userEmail)
                        userMixpanelDetails.put("Podcast", podcast.podcastID.toString())
                        userMixpanelDetails.put("Source", "Player")
                        mixPanel.track("Unfollowed podcast", userMixpanelDetails)
                    }
                } else { //Is Not Following? Then Follow
                    // The flag is cleared first and then set to true by whichever follow
                    // sub-branch runs, so both paths end in the followed state.
                    isFollowed = false
                    if (APIMemoryV2.userSubscriptionsPlaylist != null) {
                        // The podcast is appended without checking whether an entry with the same
                        // ID is already present.
                        APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.add(podcast) //Add it

                        // Put is used because the server-side playlist already exists in this
                        // case.
                        method = FuelCallMethod.Put
                        isFollowed = true

                        //Send Analytics
                        if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                            //Log in Flurry
                            val userDetails = RealmManager.Get.UserPreferences.userCredentials
                            FlurryAgent.setUserId(userDetails.userID.toString())
                            val articleParams =
                                mapOf(
                                    "User" to userDetails?.userID.toString(),
                                    "Email" to userDetails?.userEmail,
                                    "Podcast" to podcast.podcastID.toString(),
                                    "Source" to "Player"
                                )
                            FlurryFunctions.sendFlurryEventWithParams(
                                AudioPlayerV2Engine.currentActivity!!.applicationContext,
                                "Followed podcast",
                                articleParams
                            )

                            //Log in Mixpanel
                            val mixPanel = MixpanelAPI.getInstance(AudioPlayerV2Engine.currentActivity!!.applicationContext, CyronixKeys.mixpanelKey)
                            val userMixpanelDetails = JSONObject()
                            userMixpanelDetails.put("User", userDetails.userID.toString())
                            userMixpanelDetails.put("Email", userDetails.userEmail)
                            userMixpanelDetails.put("Podcast", podcast.podcastID.toString())
                            userMixpanelDetails.put("Source", "Player")
                            mixPanel.track("Followed podcast", userMixpanelDetails)
                        }
                    } else {
                        // A fresh list holding only this podcast is built to seed the new
                        // playlist.
                        val podcast_list: RealmList<Podcast> = RealmList()
                        podcast_list.add(podcast)

                        // Creates the in-memory Subscriptions playlist with -1, zeros and empty
                        // strings for the other constructor arguments. The request method is left
                        // as Post.
                        APIMemoryV2.userSubscriptionsPlaylist = Playlist(
                            -1,
                            "Subscriptions",
                            "",
                            0,
                            "",
                            podcast_list,
                            0,
                            ""
                        )

                        // At this point every non-guest branch has left userSubscriptionsPlaylist
                        // non-null, which the upload call after the if/else dereferences with !!.
                        isFollowed = true

                        //Send Analytics
                        if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                            //Log in Flurry
                            val userDetails = RealmManager.Get.UserPreferences.userCredentials
                            FlurryAgent.setUserId(userDetails.userID.toString())
                            val articleParams =
                                mapOf(
                                    "User" to userDetails?.userID.toString(),
                                    "Email" to userDetails?.userEmail,
                                    "Podcast" to podcast.podcastID.toString(),
                                    "Source" to "Player"
                                )
                            FlurryFunctions.sendFlurryEventWithParams(
                                AudioPlayerV2Engine.currentActivity!!.applicationContext,
                                "Followed podcast",
                                articleParams
                            )

                            //Log in Mixpanel
                            val mixPanel = MixpanelAPI.getInstance(
                                AudioPlayerV2Engine.currentActivity!!.applicationContext,
                                CyronixKeys.mixpanelKey
                            )
                            val userMixpanelDetails = JSONObject()
                            userMixpanelDetails.put("User", userDetails.userID.toString())
                            userMixpanelDetails.put("Email", userDetails.userEmail)
                            userMixpanelDetails.put("Podcast", podcast.podcastID.toString())
                            userMixpanelDetails.put("Source", "Player")
                            mixPanel.track("Followed podcast", userMixpanelDetails)
                        }
                    }
                }

                //Update Subscriptions
                APICallsV2.General.accessUserData(
                    method = method,
                    customPlaylist = Pair(
                        APIMemoryV2.userSubscriptionsPlaylist!!,
                        1
                    ), //This is to add and remove subscriptions
                    callback = { _, _, _, _ ->
                        Log.i("[Cyronix]", "Subscriptions Updated")
                    })
            }
            else{
                // Guests only see this message: the playlist, the flag and the server stay
                // untouched.
                createMessage(AudioPlayerV2Engine.currentActivity!!, AudioPlayerV2Engine.currentActivity!!.applicationContext.getString(R.string.oh_oh), AudioPlayerV2Engine.currentActivity!!.applicationContext.getString(R.string.string_message_guest))
            }
        }
    }

    object EpisodeFunctions{
        /**
         * Glide decodes images at 300 by 300 pixels, which bounds the memory each bitmap uses.
         */
        private val widthAndHeight = 300
        //Function to Get Bitmap
        fun getBitmapSingle(url: String): Single<Bitmap> = Single.create {
            // The try covers the synchronous setup only. Glide's into() must run on the main
            // thread, so subscribing on another thread ends in the catch below as an error.
            try{
                // If the subscriber has already disposed, no load is started.
                if(!it.isDisposed){
                    if(AudioPlayerV2Engine.currentActivity != null) {
                        // Loading with the application context ties the request to the app's
                        // lifetime rather than to one activity's lifecycle.
                        Glide.with(AudioPlayerV2Engine.currentActivity!!.applicationContext)
                            .asBitmap()
                            .override(widthAndHeight, widthAndHeight)
                            .placeholder(R.mipmap.ic_launcher)
                            .load(url)
                            .into(object : CustomTarget<Bitmap>() {
                                // Nothing is done when Glide clears this target.
                                override fun onLoadCleared(placeholder: Drawable?) {
                                }

                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    // tryOnError does nothing if the subscriber has already
                                    // disposed, so a late failure is not routed to RxJava's global
                                    // error handler.
                                    it.tryOnError(Exception("Image could not be loaded: $url"))
                                }

                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                                ) {
                                    // The Single completes with the first bitmap Glide delivers.
                                    it.onSuccess(resource)
                                }
                            })
                    }
                    else {
                        // Without a current activity, the Single fails at once and no load is
                        // attempted.
                        it.onError(IllegalStateException("No current activity to load the image"))
                    }
                }
            }
            catch (ex: Throwable){
                // Any exception thrown while building or starting the request is passed to the
                // subscriber as the error.
                it.onError(ex)
            }
        }

        /**
         * Recolors a drawable resource. With SRC_IN, each drawn pixel takes the given color while
         * keeping the source's alpha, so a half-transparent icon pixel becomes the color at half
         * opacity and fully transparent pixels stay empty.
         */
        fun getColoredBitmap(drawable: Int, color: Int): Bitmap {
            // decodeResource returns null when the id is not a decodable bitmap, such as a vector
            // drawable, and the size read below would then throw.
            val bitmap = BitmapFactory.decodeResource(Initializer.getContext().resources, drawable)
            val paint = Paint()
            val filter =
                PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            paint.colorFilter = filter
            // The output is a new ARGB_8888 bitmap with the source's size, so it has an alpha
            // channel whatever the source's config was.
            val bitmapResult = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmapResult)
            // The bitmap is drawn unscaled at the origin, so only the color changes.
            canvas.drawBitmap(bitmap, 0f, 0f, paint)

            return bitmapResult
        }

        //Function to Get Time Stamp
        fun convertSecondsToTimeStampString(seconds: Long): String{
            // Formats as hours:minutes:seconds, each padded to two digits. For example, 3725 gives
            // hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3720 = 5, which formats as
            // "01:02:05". Hours do not wrap, so 360000 formats as "100:00:00".
            return String.format("%02d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(seconds),
                    TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(
                            TimeUnit.SECONDS.toHours(seconds)),
                    TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.SECONDS.toMinutes(seconds)))
        }

        //Function to Get If Episode is Favorite
        fun isEpisodeFavoritedInCache(episodeID: Int): Boolean{
            // Delegates entirely to the Realm cache lookup for this episode ID.
            return RealmManager.SpecialOperations.getIfFavorited(episodeID)
        }

        //Function to Remove Downloads from Cache and Locally
        fun removeDownloadFromCacheAndLocally(){
            //Check the Downloaded Episodes for the Current Episode
            for(episode in RealmManager.Get.Episodes.getDownloadsEpisodes()){
                // Download records are matched by comparing their stored file name with the name
                // URLUtil.guessFileName derives from the current episode's MP3 URL. With no
                // content disposition or MIME type given, that name comes from the URL alone.
                // currentIndex must point at an Episode in episodesToPlay, or the cast throws.
                if(episode.downloadFileName  == URLUtil.guessFileName((AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode).episodeMP3Url, null, null)){
                    try{
                        // The local file is deleted first, then any running download task for that
                        // episode is cancelled.
                        episode.downloadFileName?.let { Downloads.deleteFile(it) }
                        DownloadEpisodeService.cancelDownloadTask(episode.episodeID)
                    }
                    catch (ex: Exception){
                        // If the delete or the cancel throws, this record is skipped, and the
                        // ID-based cleanup below does not run for it.
                        Log.i("CyronixDownloads", "Error Deleting File Handled")
                        continue
                    }

                    // The list is fetched again and searched a second time, now by episode ID
                    // rather than by file name, so the record deletion below depends on the ID
                    // matching.
                    val downloadedEpisodes: List<Episode?> = RealmManager.Get.Episodes.getDownloadsEpisodes()
                    try{
                        for (i in downloadedEpisodes.indices) {
                            // The elvis operator binds tighter than ==, so a null entry is
                            // compared as -1 and does not match a real episode ID.
                            if (downloadedEpisodes[i]?.episodeID
                                    ?: -1 == (AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode).episodeID
                            ) {
                                //Delete
                                downloadedEpisodes[i]?.downloadFileName?.let { it1 ->
                                    Downloads.deleteFile(
                                        it1
                                    )
                                }
                                // The cancel is repeated by ID for the matched entry, even though
                                // the file-name match above already cancelled it.
                                downloadedEpisodes[i]?.episodeID?.let { it1 ->
                                    DownloadEpisodeService.cancelDownloadTask(
                                        it1
                                    )
                                }
                                // Removes the current episode's download record from Realm. The
                                // trailing lambda runs when the delete completes.
                                RealmManager.Delete.Episodes.deleteDownloadedEpisode(
                                    (AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode)
                                ) {
                                    // The episode name is read from the engine when the callback
                                    // runs, not when the delete was requested.
                                    FlurryFunctions.sendFlurryEvent(
                                        AudioPlayerV2Engine.currentActivity!!.applicationContext, "[Android] Deleted Episode " +
                                                (AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode).episodeName
                                    )
                                    Log.i("CyronixDownloads", "Deleting File")
                                }
                                // This log line runs right away, without waiting for the delete's
                                // completion callback.
                                Log.i("CyronixDownloads", "Deleting File")
                            }
                        }
                    }
                    catch (ex: Exception){
                        //Failures while deleting are ignored
                    }
                }
            }

            //Sync the Downloaded Episodes with the Server
            Downloads.getFiles {
                // Once Downloads.getFiles completes, in-progress and finished downloads are
                // combined, so the server receives both.
                val allEpisodes: ArrayList<Episode> = ArrayList(Downloads.currentlyDownloadingEpisodes)
                allEpisodes.addAll(Downloads.downloadedEpisodes)

                var epsID: ArrayList<Int> = java.util.ArrayList()
                for(x in allEpisodes){
                    epsID.add(x.episodeID)
                }

                // Repeated IDs are removed, such as an episode present in both lists. For example,
                // downloading [7] plus downloaded [3, 7] yields 3 and 7 once each. The resulting
                // list replaces the server's download list through a Put.
                epsID = BaseHelper.removeDuplicates(epsID)

                //Send to Server
                APICallsV2.General.accessUserData(
                    FuelCallMethod.Put,
                    downloadedEpisodes = epsID
                ) { _, _, _, _ ->

                }
            }
        }
    }

    object PlayerFunctions{
        /**
         * The skip length in seconds. It is multiplied by 1000 below because ExoPlayer positions
         * are in milliseconds.
         */
        private const val seekTime: Int = 15

        //Function to Play and Pause Episodes
        fun playPauseOnPressed(context: Context) {
            // playWhenReady is used as the play/pause toggle state. It is true whenever playback
            // is requested, including while buffering.
            if (AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
                AudioPlayerV2Engine.theExoPlayer.playWhenReady = false
                // This basic Flurry event is sent on every pause. Only the detailed Flurry and
                // Mixpanel events below depend on the analytics flag and the guest check.
                FlurryFunctions.sendFlurryEvent(context, "[Android] Paused Episode")

                //Send Analytics
                if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                    //Log in Flurry
                    val userDetails = RealmManager.Get.UserPreferences.userCredentials
                    FlurryAgent.setUserId(userDetails.userID.toString())
                    // The current entry in episodesToPlay must be a non-null Episode, or the cast
                    // followed by !! throws.
                    val articleParams = mapOf("User" to userDetails?.userID.toString(), "Email" to userDetails?.userEmail, "Episode" to (AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode?)!!.episodeID.toString(), "Source" to "Player")
                    FlurryFunctions.sendFlurryEventWithParams(AudioPlayerV2Engine.currentActivity!!.applicationContext, "Paused episode", articleParams)

                    //Log in Mixpanel
                    val mixPanel = MixpanelAPI.getInstance(AudioPlayerV2Engine.currentActivity!!.applicationContext, CyronixKeys.mixpanelKey)
                    val userMixpanelDetails = JSONObject()
                    userMixpanelDetails.put("User", userDetails.userID.toString())
                    userMixpanelDetails.put("Email", userDetails.userEmail)
                    userMixpanelDetails.put("Episode", (AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode?)!!.episodeID.toString())
                    userMixpanelDetails.put("Source", "Player")
                    mixPanel.track("Paused episode", userMixpanelDetails)
                }
            }
            else{
                // Setting playWhenReady to true starts playback as soon as the player is ready, or
                // resumes it if it was paused.
                AudioPlayerV2Engine.theExoPlayer.playWhenReady = true
                FlurryFunctions.sendFlurryEvent(context, "[Android] Played Episode")

                //Send Analytics
                if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                    //Log in Flurry
                    val userDetails = RealmManager.Get.UserPreferences.userCredentials
                    FlurryAgent.setUserId(userDetails.userID.toString())
                    val articleParams = mapOf("User" to userDetails?.userID.toString(), "Email" to userDetails?.userEmail, "Episode" to (AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode?)!!.episodeID.toString(), "Source" to "Player")
                    FlurryFunctions.sendFlurryEventWithParams(AudioPlayerV2Engine.currentActivity!!.applicationContext, "Played episode", articleParams)

                    //Log in Mixpanel
                    val mixPanel = MixpanelAPI.getInstance(AudioPlayerV2Engine.currentActivity!!.applicationContext, CyronixKeys.mixpanelKey)
                    val userMixpanelDetails = JSONObject()
                    userMixpanelDetails.put("User", userDetails.userID.toString())
                    userMixpanelDetails.put("Email", userDetails.userEmail)
                    userMixpanelDetails.put("Episode", (AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode?)!!.episodeID.toString())
                    userMixpanelDetails.put("Source", "Player")
                    mixPanel.track("Played episode", userMixpanelDetails)
                }
            }
        }

        //Function to Rewind
        fun rewindOnPressed(){
            // Rewinds by 15000 ms when at least that much has played, and otherwise goes to the
            // start. For example, 40000 ms becomes 25000 ms, and 9000 ms becomes 0.
            if(AudioPlayerV2Engine.theExoPlayer.currentPosition >= seekTime*1000){
                AudioPlayerV2Engine.theExoPlayer.seekTo(AudioPlayerV2Engine.theExoPlayer.currentPosition - (seekTime*1000))
            }
            else{
                AudioPlayerV2Engine.theExoPlayer.seekTo(0)
            }

            //Set Skips
            if(AudioPlayerV2Engine.numberOfSkips <= 1){
                // The skip count goes down by one per rewind but never below zero: 3 becomes 2,
                // while 1 and 0 both become 0.
                AudioPlayerV2Engine.numberOfSkips = 0
            }
            else{
                AudioPlayerV2Engine.numberOfSkips -= 1
            }
        }

        //Function to Forward
        fun forwardOnPressed(){
            // Adds 15000 ms to the position without comparing it to the episode's duration, and
            // counts one more skip.
            AudioPlayerV2Engine.theExoPlayer.seekTo(AudioPlayerV2Engine.theExoPlayer.currentPosition + (seekTime*1000))

            //Set Skips
            AudioPlayerV2Engine.numberOfSkips += 1
        }


        //Function to take care of Favorite press
        fun favoriteOnPressed(episode: Episode){
            // For guests, no cache or server change is made, but the screen refresh at the end
            // still runs.
            if(!TempMemory.isGuest) {
                //If Episode is Favorited, then unfavorite it
                if (episode.isFavorite()) {
                    // Unfavoriting removes the favorites copy from Realm, sets the like value to 0
                    // and sends a Delete for the episode ID.
                    RealmManager.Delete.Episodes.deleteFavoritedEpisode(episode)
                    episode.episodeUserLike = 0

                    //If Episode is Favorite, then send an api call to Un-Favorite
                    APICallsV2.General.accessUserData(
                        method = FuelCallMethod.Delete,
                        favoriteEpisode = episode.episodeID, //This is to add and remove a favorite episode
                        callback = { _, _, _, _ ->

                        })
                } else {
                    // Favoriting sets the like value to 1, files the episode under the favorite
                    // directory type, and saves it through saveItem, which takes a list of models.
                    // A Post for the episode ID follows.
                    episode.episodeUserLike = 1
                    episode.directoryType = DirectoryType.favorite.ordinal
                    val arrayList = RealmList<RealmModel>()
                    arrayList.add(episode)
                    RealmManager.Set.saveItem(arrayList)

                    //If Episode is Not Favorite, then send an api call to Favorite
                    APICallsV2.General.accessUserData(
                        method = FuelCallMethod.Post,
                        favoriteEpisode = episode.episodeID, //This is to add and remove a favorite episode
                        callback = { _, _, _, _ ->

                        })

                    //Send Analytics
                    if(AudioPlayerV2Engine.shouldPostAnalytics && AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
                        // The history copy is updated only when currentIndex is
                        // inside the episode array.
                        RealmManager.Update.updateItemByType(ObjectType.episode.ordinal, DirectoryType.history.ordinal, episode)
                    }
                }
                // The playing episode's analytic carries the like (or its removal) to the next upload.
                if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex) && episode.episodeID == AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID)
                    // Which other analytic fields this call changes depends on the engine, which
                    // receives null for both of them here.
                    AudioPlayerV2Engine.updateOrCreateAnalytic(episode.episodeID, null, null, episode.episodeUserLike, false)
            } else {
                // After the message, the refresh below runs for whichever of the two screens is
                // current, guest or not.
                createMessage(AudioPlayerV2Engine.currentActivity!!, AudioPlayerV2Engine.currentActivity!!.getString(R.string.oh_oh), AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_message_guest))
            }

            //Update UI
            if(AudioPlayerV2Engine.currentActivity is AudioPlayerV2){
                (AudioPlayerV2Engine.currentActivity as AudioPlayerV2).updateUI()
            }

            //Update UI
            if(AudioPlayerV2Engine.currentActivity is AdvancedMenuActivity){
                (AudioPlayerV2Engine.currentActivity as AdvancedMenuActivity).setUpMenu()
            }
        }
    }
}

/*
 * Holds one shared ExoPlayer and a playback queue, and keeps the Episode list and a
 * ConcatenatingMediaSource at the same indices: every queue edit changes both and shifts
 * currentIndex to match. Loading runs resetPlayer, builds one progressive source per episode,
 * builds a new player, prepares only the source at currentIndex in playFromUrl, then attaches a
 * state listener and starts a once-per-second analytics timer. Player state changes refresh the
 * full player screen (AudioPlayerV2) or the mini player, and the foreground notification through
 * NotificationGenerator. Play-ratio analytics are stored as Realm episode records keyed by episode
 * ID; shutDownPlayerSequence writes a final one, posts them, hides the home player layout and
 * resets all state. Most methods reach the UI through currentActivity with !!, so
 * addExoPlayerListeners must have set it before they run.
 */
package com.cyronix.app.AudioPlayerV2

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.FacebookSdk
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.AudioPlayerV2.Adapters.PlayerV2Adapter
import com.cyronix.app.AudioPlayerV2.Adapters.ScrollingAdapter
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.Notification.NotificationGenerator
import com.cyronix.app.Notification.NotificationService
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.base.Views.EpisodeDownloadInfo
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.ObjectType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

import io.realm.Realm
import io.realm.RealmList

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import org.json.JSONObject

object AudioPlayerV2Engine {

    /**
     * Built when the object is first used; loadEpisodesToPlayer and playLiveStream replace it with
     * a new instance, so listeners and media-session bindings set on an older instance do not
     * carry over.
     */
    var theExoPlayer: SimpleExoPlayer = SimpleExoPlayer.Builder(FacebookSdk.getApplicationContext()).build()

    //Player variables
    var episodesToPlay: ArrayList<Episode> = ArrayList()
    /**
     * Index into both episodesToPlay and concatenatingMediaSource, so the two must keep the same
     * length and order. getMediaDescriptionAtQueuePosition also overwrites it whenever the media
     * session asks for a description.
     */
    var currentIndex = 0
    var isPlaying = false
    var isHistory = false
    /**
     * True while no sleep timer is running. timer() sets it to false, and each tick of the full
     * player's countdown cancels the countdown once it turns true again.
     */
    var isSleepTimeCancelled = true


    //Analytics Variables
    var episodePlayRatio: Double = 0.0
    /**
     * Each skip counts as 15 seconds and is subtracted from the position when the play ratio is
     * computed. resetPlayer sets it back to 0.
     */
    var numberOfSkips: Int = 0
    /**
     * Null means no analytics timer is scheduled. createAnalyticsTimer only builds one when this
     * is null, and killAnalyticsTimer cancels it and clears it again.
     */
    var analyticsTimer: Timer? = null
    /**
     * Set to false just before the player list is scrolled in code after an episode ends by
     * itself, so that scroll can be told apart from a swipe.
     */
    var wasScrolledByUser = true
    /**
     * Set when an episode reaches its end without user action, at the same point that
     * wasScrolledByUser is cleared.
     */
    var hasFinishedByItself: Boolean = false
    /**
     * Gates every analytics write and the analytic update after a queue removal.
     * shutDownPlayerSequence turns it off before its final queue edits, and resetPlayer turns it
     * back on.
     */
    var shouldPostAnalytics: Boolean = true

    //ExoPlayer Stuff
    private var concatenatingMediaSource: ConcatenatingMediaSource = ConcatenatingMediaSource()
    /**
     * Kept so the next playFromUrl call can release the previous session before it creates a new
     * one.
     */
    private var activeMediaSession: MediaSessionCompat? = null
    private var activeMediaSessionConnector: MediaSessionConnector? = null

    //Notification Variables
    private var serviceIntent: Intent? = null
    /**
     * Null means no notification is showing. createNotification sets it, resetPlayer cancels and
     * clears it, and the READY handler recreates it when it is null.
     */
    var notificationGenerator: NotificationGenerator? = null

    var episodesDownloadInfo = arrayListOf<EpisodeDownloadInfo>()
    /**
     * Set by addExoPlayerListeners and read with !! by most methods, the timers and the listener,
     * which all need it to be a live Activity.
     */
    var currentActivity: Activity? = null
    /**
     * Set the first time the player reports READY and used as a gate for moving to the next
     * episode on ENDED. resetPlayer does not clear it.
     */
    var hasPlayedFirstEpisode = false

    /**
     * This function resets the player.
     */
    fun resetPlayer() {
        // Stops the once-per-second analytics writes before the queue and the player are torn down
        // beneath them.
        killAnalyticsTimer()
        theExoPlayer.stop()
        // A released player cannot be prepared again, so a new instance must be built before the
        // next playback, as loadEpisodesToPlayer and playLiveStream do.
        theExoPlayer.release()
        shouldPostAnalytics = true
        // Emptying the concatenated source together with the episode list keeps index 0 of each
        // pointing at the same episode on the next load.
        concatenatingMediaSource.clear()
        currentIndex = 0
        episodesToPlay = ArrayList()
        isPlaying = false
        isHistory = false
        isSleepTimeCancelled = true
        // Cancelling needs currentActivity to be non-null whenever a generator exists.
        if (notificationGenerator != null) {
            notificationGenerator!!.cancelNotification(currentActivity!!)
            notificationGenerator = null
        }
        numberOfSkips = 0
        episodesDownloadInfo.clear()
    }

    /**
     * This function loads the passed episodes into the player.
     */
    fun loadEpisodesToPlayer(episodes: ArrayList<Episode>,theContext : Context, isMiniPlayer : Boolean) {
        // Drops the stored analytics records for episodes before a new queue is loaded, so each
        // load starts collecting analytics from nothing.
        RealmManager.Clear.clearItemType(ObjectType.episode.ordinal,DirectoryType.analytics.ordinal)
        // Must come before the assignment below, because resetPlayer replaces episodesToPlay with
        // an empty list.
        resetPlayer()
        episodesToPlay = episodes
        try {
            // createNotification reads episodesToPlay[currentIndex], so it has to follow the
            // assignment. On a first load currentActivity can still be null; that exception is
            // caught and only printed.
            createNotification(currentActivity!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val userAgent = Util.getUserAgent(theContext,"Torvirel")
        // Adds one source per episode in list order, so position i of the concatenated source
        // plays episodesToPlay[i].
        for (episode in episodes) {
            concatenatingMediaSource.addMediaSource(ProgressiveMediaSource.Factory(DefaultDataSourceFactory(theContext,userAgent), DefaultExtractorsFactory())
                .createMediaSource(MediaItem.fromUri(Uri.parse(episode.episodeMP3Url))))
        }

        if (theExoPlayer.playWhenReady) {
            theExoPlayer.stop()
            theExoPlayer.release()
        }

        // A fresh player replaces the one released by resetPlayer, built with default renderers,
        // track selection and buffering.
        theExoPlayer = SimpleExoPlayer.Builder(
            theContext, DefaultRenderersFactory(theContext)
        ).setTrackSelector(DefaultTrackSelector(theContext)).setLoadControl(DefaultLoadControl()).build()
        // Prepares only the source at currentIndex (0 after the reset), not the whole
        // concatenation.
        playFromUrl()
        // The full player screen is only opened when the call does not come from the mini player.
        if(!isMiniPlayer) {
            theContext.startActivity(
                Intent(
                    theContext,
                    AudioPlayerV2::class.java
                )
            )
        }
        // Attaches the state listener to the new instance. theContext is cast to Activity there,
        // so passing any other kind of Context throws.
        addExoPlayerListeners(theContext)
        // Does nothing if a timer already exists. resetPlayer has just killed the previous one, so
        // a new one is scheduled on every load.
        createAnalyticsTimer()
    }

    /**
     * seekTo is in seconds and the player works in milliseconds, so 90 becomes 90000. playFromUrl
     * starts playback, and the next line pauses it again so the episode waits at the restored
     * position.
     */
    fun loadCurrentEpisodeAndSeekTo(seekTo: Int) {
        playFromUrl()
        theExoPlayer.playWhenReady = false
        theExoPlayer.seekTo((seekTo * 1000).toLong())
    }

    /**
     * Appends to both the episode list and the concatenated source, keeping their indices aligned.
     * It neither changes currentIndex nor prepares anything.
     */
    fun addEpisodesToPlayer(episodes: ArrayList<Episode>,theContext : Context) {
        val userAgent = Util.getUserAgent(theContext,"Torvirel")
        for (index in episodes.indices) {
            episodesToPlay.add(episodes[index])
            concatenatingMediaSource.addMediaSource(ProgressiveMediaSource.Factory(DefaultDataSourceFactory(theContext,userAgent), DefaultExtractorsFactory())
                .createMediaSource(MediaItem.fromUri(Uri.parse(episodes[index].episodeMP3Url))))
        }
    }

    /**
     * This function adds the first passed episode to the queue, at the given position or at the end.
     */
    fun addEpisodesToQueue(episodes: ArrayList<Episode>, position: Int = -1,theContext : Context) {
        // Only the first element of episodes is used, and first() throws on an empty list. A
        // position of -1 appends the episode to the end.
        val userAgent = Util.getUserAgent(theContext,"Torvirel")
        if (position == -1) {
            episodesToPlay.add(episodes.first())
        } else {
            episodesToPlay.add(position, episodes.first())
        }

        val mediaSource = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(theContext,userAgent), DefaultExtractorsFactory())
            .createMediaSource(MediaItem.fromUri(Uri.parse(episodes.first().episodeMP3Url)))
        if (position == -1) {
            concatenatingMediaSource.addMediaSource(mediaSource)
        } else {
            // The same position is used in the source so both lists stay aligned.
            concatenatingMediaSource.addMediaSource(position, mediaSource)
            // Inserting at or before the playing episode pushes that episode one place to the
            // right. For example, with currentIndex 2, an insert at 1 makes currentIndex 3.
            if (position <= currentIndex && currentIndex < episodesToPlay.size - 1) {
                currentIndex++
            }
        }
    }

    /**
     * This function moves the selected episode to the given position of the queue.
     */
    fun moveEpisode(from: Int, to: Int,theContext : Context) {
        // The list edit is remove-then-insert, which gives the same order that
        // moveMediaSource(from, to) produces on the source.
        val episode = episodesToPlay[from]
        episodesToPlay.removeAt(from)
        episodesToPlay.add(to, episode)

        concatenatingMediaSource.moveMediaSource(from, to)
        // Moving the current episode carries the index with it. Moving a later episode to or
        // before the current one adds one: current 2, moving 4 to 1 gives 3. Moving an earlier
        // episode to or past the current one subtracts one: current 2, moving 0 to 3 gives 1.
        if (currentIndex != from) {
            if (from > to) {
                if (from > currentIndex) {
                    if (to <= currentIndex) {
                        currentIndex++
                    }
                }
            } else if (from + 1 <= currentIndex && currentIndex <= to) {
                if (to >= currentIndex) {
                    currentIndex--
                    if (currentIndex < 0) {
                        currentIndex = 0
                    }
                }
            }
        } else {
            currentIndex = to
        }

        // Rebuilds the horizontal player list from the whole queue rather than reporting a single
        // move. It needs currentActivity to hold playerRecyclerView, which means the full player
        // screen; otherwise the !! and property calls throw.
        val adapter = PlayerV2Adapter(episodesToPlay)
        currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView).adapter = adapter
        currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView).layoutManager =
            LinearLayoutManager(theContext, LinearLayoutManager.HORIZONTAL, false)
        currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView).adapter!!.notifyDataSetChanged()
        currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView).scrollToPosition(currentIndex)

        // Configure ScrollingAdapter
        val scrollingRV = currentActivity!!.findViewById<View>(R.id.scrollingLayout).findViewById<RecyclerView>(R.id.scrollingItemRecyclerView)
        val episode1 = episodesToPlay[currentIndex]
        scrollingRV.adapter = ScrollingAdapter(episode1)
        scrollingRV.layoutManager = LinearLayoutManager(theContext,LinearLayoutManager.VERTICAL,false)
        scrollingRV.adapter!!.notifyDataSetChanged()
    }

    /**
     * This function removes an episode from the queue.
     */
    fun removeEpisodesFromQueue(position: Int,theContext : Context) {
        // The source is edited at the same position to keep both lists aligned.
        episodesToPlay.removeAt(position)
        concatenatingMediaSource.removeMediaSource(position)
        // Removing an earlier item shifts the current one left: current 3, removing 1 gives 2.
        // Removing the current item itself keeps the index, so the episode that followed it
        // becomes current.
        if (currentIndex > position) {
            currentIndex--
        }

        // Uses the same redraw as moveEpisode, with the same need for the full player screen.
        val adapter = PlayerV2Adapter(episodesToPlay)
        currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView).adapter = adapter
        currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView).layoutManager =
            LinearLayoutManager(theContext, LinearLayoutManager.HORIZONTAL, false)
        currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView).adapter!!.notifyDataSetChanged()
        currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView).scrollToPosition(currentIndex)

        // Configure ScrollingAdapter
        val scrollingRV = currentActivity!!.findViewById<View>(R.id.scrollingLayout).findViewById<RecyclerView>(R.id.scrollingItemRecyclerView)
        // Throws when the removal leaves currentIndex past the end, for example when the queue
        // becomes empty. shutDownPlayerSequence catches such exceptions around its call.
        val episode = episodesToPlay[currentIndex]
        scrollingRV.adapter = ScrollingAdapter(episode)
        scrollingRV.layoutManager = LinearLayoutManager(theContext,LinearLayoutManager.VERTICAL,false)
        scrollingRV.adapter!!.notifyDataSetChanged()

        // Update the analytic of the now current episode
        if (shouldPostAnalytics) {
            if (isIndexInEpisodeArray(currentIndex)) {
                updateOrCreateAnalytic(episodesToPlay[currentIndex].episodeID, null, null, null, false)
            }
        }
    }

    /**
     * This function loads the last played episode from the Cyronix database and returns its progress.
     *
     * played seconds = List[0] || [playRatio] = List[1]
     */
    fun loadLastEpisodeFromCache(theContext : Context,isMiniPlayer : Boolean): List<Double> {
        // Returns [played seconds, play ratio]. For example, a duration of 1200 with ratio 0.5
        // gives [600.0, 0.5]. An episode at 0.99 or above counts as finished and is not loaded,
        // yet its progress is still returned. A missing record or any exception returns [-1.0].
        try {
            val episodeDB = RealmManager.Get.Episodes.lastPlayedEpisode.first()
            episodeDB?.let {
                if (it.episodePlayRatio < 0.99) {
                    loadEpisodesToPlayer(arrayListOf(it),theContext,isMiniPlayer)
                }
                Log.i("CyronixCache", "Episode Loaded From Cache")
                return listOf(it.episodeDuration * it.episodePlayRatio, it.episodePlayRatio)
            }
        } catch (e: Exception) {
            return listOf(-1.0)
        }
        return listOf(-1.0)
    }

    /**
     * Loads nothing into the player. It only computes the same [played seconds, ratio] pair from
     * the first episode given, and returns [-1.0] if that fails, for example on an empty list.
     */
    fun loadEpisodeFromHistory(episode: ArrayList<Episode>,theContext : Context): List<Double> {
        try {
            Log.i("CyronixCache", "Episode Loaded From Cache")
            return listOf(episode.first().episodeDuration * episode.first().episodePlayRatio, episode.first().episodePlayRatio)
        } catch (e: Exception) {
            return listOf(-1.0)
        }
    }

    /**
     * Unlike loadEpisodesToPlayer, this adds the episode to the existing queue without clearing
     * it. The new player is prepared directly with the live source, so it attaches no listener,
     * media session or concatenated source.
     */
    fun playLiveStream(episode: Episode,theContext : Context,key : String, secret : String) {
        try {
            theExoPlayer.stop()
            theExoPlayer.release()
            episodesToPlay.add(episode)

            // HTTP Basic authentication: "key:secret" is Base64-encoded with NO_WRAP, because line
            // breaks are not allowed inside a header value.
            val credential = "$key:$secret"
            val encodedCredential = Base64.encodeToString(credential.toByteArray(), Base64.NO_WRAP)
            val authorization = "Basic $encodedCredential"

            val defaultHttpDataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(theContext,"Torvirel"))
            // Every HTTP request made through this factory carries the Authorization header.
            defaultHttpDataSourceFactory.setDefaultRequestProperties(mapOf("Authorization" to authorization))
            // The default factory routes http and https URIs to the header-carrying HTTP factory
            // and still handles local URIs.
            val fac = DefaultDataSourceFactory(theContext,null,defaultHttpDataSourceFactory)
            val liveMediaSOurce = ProgressiveMediaSource.Factory(fac, DefaultExtractorsFactory())
                .createMediaSource(MediaItem.fromUri(Uri.parse(episode.episodeMP3Url)))

            theExoPlayer = SimpleExoPlayer.Builder(
                theContext, DefaultRenderersFactory(theContext)
            ).setTrackSelector(DefaultTrackSelector(theContext)).setLoadControl(DefaultLoadControl()).build()
            theExoPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            // prepare takes the source directly. With playWhenReady set, playback starts as soon
            // as enough has been buffered.
            theExoPlayer.prepare(liveMediaSOurce)
            theExoPlayer.playWhenReady = true
        } catch (e: Exception) {
            Log.e("[Cyronix]", "Live stream could not be started", e)
        }
    }

    /**
     * This function plays the current episode from its URl and binds it to the MediaSession Connector.
     */
    fun playFromUrl() {
        // Passing true lets the player handle audio focus itself, pausing and resuming when other
        // apps take focus. Any exception in this method is swallowed, so a failure, such as an
        // index past the end, simply leaves nothing playing.
        try {
            theExoPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            // Pause when the audio output becomes noisy, e.g. when headphones are unplugged
            theExoPlayer.setHandleAudioBecomingNoisy(true)

            // Start MediaSession
            activeMediaSessionConnector?.setPlayer(null)
            activeMediaSession?.release()
            val mediaSession = MediaSessionCompat(FacebookSdk.getApplicationContext(), "Torvirel")
            activeMediaSession = mediaSession
            // A new media session and connector are created on every call and bound to the current
            // theExoPlayer; the previous ones are released above.
            val mediaSessionConnector = MediaSessionConnector(mediaSession)
            activeMediaSessionConnector = mediaSessionConnector
            mediaSessionConnector.setPlayer(theExoPlayer)
            mediaSession.isActive = true
            // The artwork is loaded asynchronously at 500x500. The connector gets a queue
            // navigator only after the load succeeds or fails, so until then it has none.
            Glide.with(FacebookSdk.getApplicationContext())
                .asBitmap()
                .placeholder(R.mipmap.ic_launcher)
                .load(episodesToPlay[currentIndex].episodeImageUrl)
                .override(500, 500)
                .into(object : CustomTarget<Bitmap>() {
                    // Nothing to release here: the bitmap captured by the navigator stays in use.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        mediaSessionConnector.setQueueNavigator(object : TimelineQueueNavigator(mediaSession) {
                            override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
                                // currentIndex is used instead of windowIndex because the player
                                // holds a single prepared source, whose one window does not match
                                // the episode's position in the queue.
                                return getMediaDescriptionAtQueuePosition(currentIndex, resource)
                            }
                        })
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        mediaSessionConnector.setQueueNavigator(object : TimelineQueueNavigator(mediaSession) {
                            override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
                                // Same description as above, without an icon, when the artwork
                                // could not be loaded.
                                return getMediaDescriptionAtQueuePosition(currentIndex)
                            }
                        })
                    }
                })

            // Only the episode at currentIndex is handed to the player. Playing another episode
            // takes another call after currentIndex has changed.
            theExoPlayer.prepare(concatenatingMediaSource.getMediaSource(currentIndex))
            theExoPlayer.playWhenReady = true
        } catch (e: Exception) {
        }
    }

    /**
     * This function returns a new MediaDescriptionCompat for the episode at the given queue position.
     */
    fun getMediaDescriptionAtQueuePosition(currentIndex: Int, imageBitmap: Bitmap? = null): MediaDescriptionCompat {
        // The parameter shadows the field, so this.currentIndex is needed, and every description
        // request moves the engine's current index as a side effect.
        this.currentIndex = currentIndex
        val episode = episodesToPlay[currentIndex]
        val episodeID = episode.episodeID
        val episodeName = episode.episodeName
        val episodeAuthor = episode.episodeAuthor
        val episodeDescription = episode.episodeDescription
        val episodeDuration = episode.episodeDuration.toLong()

        val extras = Bundle()
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, episodeDuration)

        val bundleArt = Bundle()
        // The author is shown as the subtitle and is also stored in the description extras under
        // the standard artist key.
        bundleArt.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episodeAuthor)

        val mediaDescriptionBuilder = MediaDescriptionCompat.Builder()
            .setMediaId(episodeID.toString())
            .setTitle(episodeName)
            .setSubtitle(episodeAuthor)
            .setDescription(episodeDescription)
            .setExtras(bundleArt)

        // An icon is set only when Glide delivered a bitmap.
        if (imageBitmap != null) {
            mediaDescriptionBuilder.setIconBitmap(imageBitmap)
        }

        return mediaDescriptionBuilder.build()
    }

    /**
     * This function calls the NotificationGenerator Class to create a notification and configure it.
     */
    fun createNotification(currentActivity : Activity) {
        // Reads the current episode first, so an empty queue throws before the service is started.
        val episode = episodesToPlay[currentIndex]
        notificationGenerator = NotificationGenerator()
        serviceIntent = Intent(currentActivity.applicationContext, NotificationService::class.java)
        serviceIntent!!.action = "com.cyronix.app.startforeground"
        // From Android O on, a service started from the background has to be started as a
        // foreground service and must then call startForeground within a short time.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            currentActivity.applicationContext.startForegroundService(serviceIntent)
        } else {
            currentActivity.applicationContext.startService(serviceIntent)
        }
        if (notificationGenerator != null) {
            // The notification is configured only when the episode has a podcast, and its subtitle
            // is the podcast name; the READY handler uses episodeAuthor instead.
            if (episode.episodePodcast != null) {
                notificationGenerator!!.configureNotification(
                    episode.episodeName, episode.episodePodcast!!.podcastName,
                    episode.episodeImageUrl, currentActivity
                )
            }
        }
    }

    /**
     * This function calls the NotificationGenerator function to update the notification's UI and controller.
     */
    fun updateNotification(currentContext : Context) {
        // Refreshes the existing notification only; it creates nothing when notificationGenerator
        // is null.
        val episode = episodesToPlay[currentIndex]
        if(notificationGenerator!= null) {
            if(episode.episodePodcast != null) {
                notificationGenerator!!.updateNotification(currentContext)
            }
        }
    }

    /**
     * This function adds different listeners to the player's flow to easily controller and update the UIs.
     */
    fun addExoPlayerListeners(context: Context) {
        // Each call adds one more listener to the current player. loadEpisodesToPlayer builds a
        // new player before calling this, so each new player gets one listener.
        currentActivity = context as Activity
        theExoPlayer.addListener(
            object : Player.Listener {
                override fun onLoadingChanged(isLoading: Boolean) {}

                override fun onPositionDiscontinuity(reason: Int) {}

                override fun onRepeatModeChanged(repeatMode: Int) {}
                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    try {

                        // On READY the UI work is posted to the UI thread: the full or mini player
                        // is refreshed, and the notification is created if missing. It is
                        // reconfigured only when its title differs from the current episode name,
                        // so repeated READY states after seeks or buffering leave it alone.
                        if (playbackState == Player.STATE_READY) {
                            Log.i("[Cyronix]", "Player is Ready and will play")
                            currentActivity!!.runOnUiThread {
                                hasPlayedFirstEpisode = true
                                if(currentActivity is AudioPlayerV2) {
                                    (currentActivity as AudioPlayerV2).updatePlayButton()
                                    (currentActivity as AudioPlayerV2).updateUI()
                                } else {
                                    MiniAudioPlayerV2.updateUI()
                                }
                                if (notificationGenerator == null) {
                                    createNotification(currentActivity!!)
                                }
                                else if(isIndexInEpisodeArray(currentIndex)) {
                                    val episodeToCheck = episodesToPlay[currentIndex]
                                    if (notificationGenerator!!.notificationTitle != episodeToCheck.episodeName) {
                                        notificationGenerator!!.configureNotification(
                                            episodeToCheck.episodeName,
                                            episodeToCheck.episodeAuthor,
                                            episodeToCheck.episodeImageUrl,
                                            currentActivity!!
                                        )
                                    }
                                }
                            }
                        } else if (playbackState == Player.STATE_ENDED) {
                            // An end counts as finished only while playWhenReady is set and the
                            // position is within 10 seconds of the stored duration. For example, a
                            // duration of 1800 needs a position of at least 1790 seconds.
                            Log.i("[Cyronix]", "Player has Ended")
                            if (currentIndex <= episodesToPlay.lastIndex) {
                                if (theExoPlayer.playWhenReady) {
                                    if ((theExoPlayer.currentPosition / 1000) >= episodesToPlay[currentIndex].episodeDuration - 10) {
                                        if(hasPlayedFirstEpisode) {
                                            // The engine does not prepare the next source here. On
                                            // the full player it scrolls the list to currentIndex
                                            // + 1; on the mini player it only refreshes the mini
                                            // player UI.
                                            Log.i("CyronixPlayer", "Going to next track")
                                            if (isIndexInEpisodeArray(currentIndex)) {
                                                // Writes the finished episode's analytic before the
                                                // flags change and the list moves on.
                                                updateOrCreateAnalytic(episodesToPlay[currentIndex].episodeID, null, null, null, false)
                                            }
                                            FlurryFunctions.sendFlurryEvent(
                                                currentActivity!!.applicationContext,
                                                "[Android] Episode Finished"
                                            )
                                            wasScrolledByUser = false
                                            hasFinishedByItself = true
                                            if (currentActivity is AudioPlayerV2) {
                                                (currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView).layoutManager!!).smoothScrollToPosition(
                                                    currentActivity!!.findViewById<RecyclerView>(R.id.playerRecyclerView), null,
                                                    currentIndex + 1
                                                )
                                            } else {
                                                MiniAudioPlayerV2.updateUI()
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (currentIndex == episodesToPlay.lastIndex) {
                                    theExoPlayer.playWhenReady
                                }
                            }
                        } else if (playWhenReady) {
                            // Every other state with playWhenReady set is only logged.
                            Log.i("[Cyronix]", "Player is Ready")
                            currentActivity!!.runOnUiThread {
                            }
                        } else {
                            Log.i("[Cyronix]", "Player is paused by user")
                        }
                    } catch (e: WindowManager.BadTokenException) {

                    }
                }
            }
        )
    }

    /**
     * This function returns the current Activity when it is the top activity of the app's task.
     */
    fun findTopActivity(context: Context): Activity? {
        // Returns currentActivity only if its class name matches the top activity of the first app
        // task; otherwise it returns null, including when there are no tasks.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appTask = manager.appTasks
        if (appTask.isNotEmpty()) {
            // Only the first app task is inspected. The task names its top activity's class only,
            // so the instance is the one the engine holds, when it is of that class.
            return currentActivity?.takeIf { it.javaClass.name == appTask[0].taskInfo.topActivity?.className }
        }

        return null
    }

    /**
     * This function verifies if a certain episode is in the current episodesToPlay array.
     */
    fun isIndexInEpisodeArray(index : Int): Boolean {
        // True only when index is below the list size. For example, with three episodes an index
        // of 2 gives true and 3 gives false.
        return episodesToPlay.isNotEmpty() && episodesToPlay.size > index
    }

    //Analytics function

    /**
     * This function creates a timer that fires every second for the analytics of this session.
     */
    private fun createAnalyticsTimer() {
        // java.util.Timer runs its task on its own background thread. Each tick is posted to the
        // UI thread, so the player and Realm reads in updateOrCreateAnalytic happen there.
        try {
            if (analyticsTimer == null) {
                analyticsTimer = Timer()
                val task = object : TimerTask() {
                    override fun run() {
                        currentActivity!!.runOnUiThread {
                            if (isIndexInEpisodeArray(currentIndex)) {
                                val episodeToUpadte: Episode = (episodesToPlay[currentIndex])
                                val episode = episodeToUpadte
                                updateOrCreateAnalytic(
                                    episode.episodeID, null, null, null, false
                                )
                            }
                        }
                    }
                }
                // First run after one second, then once every second until the timer is cancelled.
                analyticsTimer!!.schedule(task, 1000, 1000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Invalidates the currently scheduled timer
     */
    fun killAnalyticsTimer() {
        // cancel stops all future runs, and clearing the field lets createAnalyticsTimer schedule
        // a new timer.
        if (analyticsTimer != null) {
            analyticsTimer!!.cancel()
            analyticsTimer = null
        }
    }

    /**
     * Builds the sleep timer but does not start it; the caller must call start() on the result.
     * The message shows whole minutes: 1800000 ms gives 30.
     */
    fun timer(timeInMilis: Long, interval: Long,isCancelled : Boolean): CountDownTimer {
        isSleepTimeCancelled = false
        createMessage(currentActivity!!,currentActivity!!.getString(R.string.sleep_time),currentActivity!!.getString(R.string.sleep_time) + ": " + timeInMilis / 60000 + " " + currentActivity!!.getString(R.string.string_minutes))
        val newCounter = object : CountDownTimer(timeInMilis, interval) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows the minutes and seconds within the current hour, dropping the hours. For
                // example, 3725000 ms is 3725 s, so the minutes are 62 - 60 = 2 and the seconds
                // 3725 - 3720 = 5, shown as "02:05".
                val timeLeft = String.format(
                    "%02d:%02d",
                    TimeUnit.SECONDS.toMinutes(millisUntilFinished / 1000) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.SECONDS.toHours(millisUntilFinished / 1000)
                    ),
                    TimeUnit.SECONDS.toSeconds(millisUntilFinished / 1000) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.SECONDS.toMinutes(millisUntilFinished / 1000)
                    )
                )
                // Cancellation is checked only on ticks while the full player is currentActivity.
                // On other screens a tick does nothing, and the countdown runs on to onFinish.
                if(currentActivity is AudioPlayerV2) {
                    if (isSleepTimeCancelled) {
                        createMessage(currentActivity!!,currentActivity!!.getString(R.string.sleep_time),
                            currentActivity!!.getString(R.string.sleep_time_cancelled))
                        if(currentActivity is AudioPlayerV2) {
                            (currentActivity as AudioPlayerV2).findViewById<TextView>(R.id.sleepTimeLeft).text = ""
                            (currentActivity as AudioPlayerV2).findViewById<TextView>(R.id.sleepTimeLeft).visibility = View.GONE
                        }
                        cancel()
                    } else {
                        (currentActivity as AudioPlayerV2).findViewById<TextView>(R.id.sleepTimeLeft).visibility = View.VISIBLE
                        (currentActivity as AudioPlayerV2).findViewById<TextView>(R.id.sleepTimeLeft).text = timeLeft
                    }
                 }
            }

            // When time runs out, the player is shut down and the home screen is opened. Any
            // exception while opening it is ignored.
            override fun onFinish() {
                if (currentActivity is AudioPlayerV2) {
                    (currentActivity as AudioPlayerV2).findViewById<TextView>(R.id.sleepTimeLeft).text = ""
                    (currentActivity as AudioPlayerV2).findViewById<TextView>(R.id.sleepTimeLeft).visibility = View.GONE
                    (currentActivity as AudioPlayerV2).killTimer()
                    shutDownPlayerSequence()
                } else {
                    shutDownPlayerSequence()
                }

                try {
                    if (currentActivity != null) {
                        currentActivity!!.startActivity(Intent(currentActivity!!, HomeActivity::class.java))
                    }
                } catch (e: Exception) {

                }
            }
        }
        return newCounter
    }

    /**
     * This function either updates or creates and updates an analytic.
     */
    fun updateOrCreateAnalytic(
        episodeID: Int, episodeSkip: Int?,
        episodeShare: Int?,
        episodeLike: Int?,
        isEndTrip: Boolean
    ) {
        // Loads all the stored analytics
        Log.i("[Veronica]",Thread.currentThread().toString())
        // Loads every stored analytics record and updates the one whose ID matches. The position
        // and duration always come from the episode at currentIndex, whatever episodeID is.
        val episodes = RealmManager.Get.Episodes.getAnalyticsEpisodes()
        if (shouldPostAnalytics && isIndexInEpisodeArray(currentIndex)) {
            var analyticExists = false
            episodes.forEach {
                if (it.episodeID == episodeID) {
                    val currentTime: Long = (theExoPlayer.currentPosition / 1000)
                    val duration: Double = episodesToPlay[currentIndex].episodeDuration.toDouble()
                    // Play ratio is (position in seconds minus 15 per skip) divided by duration.
                    // For example, 600 s with 2 skips over 1200 s gives (600 - 30) / 1200 = 0.475.
                    // The result is then clamped to 0..1.
                    var playRatio = (currentTime - (numberOfSkips * 15)) / duration
                    if (playRatio > 1.0) {
                        playRatio = 1.0

                        // The "Finished episode" events go to Flurry and Mixpanel only when
                        // analytics logging is enabled and the user is not a guest. This block
                        // runs on every call whose computed ratio is above 1, not once per
                        // episode.
                        if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                            val currentUser = RealmManager.Get.UserPreferences.userCredentials
                            FlurryAgent.setUserId(currentUser!!.userID.toString())

                            val episodePodcast = episodesToPlay[currentIndex].episodePodcast
                            val properties = mapOf(
                                "User" to currentUser?.userID.toString(),
                                "Email" to currentUser?.userEmail,
                                "Episode ID" to episodesToPlay[currentIndex].episodeID.toString(),
                                "Podcast ID" to episodePodcast?.podcastID.toString()
                            )
                            FlurryFunctions.sendFlurryEventWithParams(
                                currentActivity!!.applicationContext,
                                "Finished episode",
                                properties
                            )
                            val mixPanel = MixpanelAPI.getInstance(
                                currentActivity!!.applicationContext,
                                CyronixKeys.mixpanelKey
                            )
                            val mixPanelObject = JSONObject()
                            mixPanelObject.put("User", currentUser!!.userID.toString())
                            mixPanelObject.put("Email", currentUser.userEmail)
                            mixPanelObject.put(
                                "Episode ID",
                                episodesToPlay[currentIndex].episodeID.toString()
                            )
                            mixPanelObject.put(
                                "Podcast ID",
                                episodesToPlay[currentIndex].episodePodcast?.podcastID.toString()
                            )
                            mixPanel.track("Finished episode", mixPanelObject)
                        }
                    }
                    if (playRatio < 0.0) {
                        playRatio = 0.0
                    }
                    // Realm objects can only be changed inside a write transaction. Like, share
                    // and skip are overwritten only when the caller passes them, so null keeps the
                    // stored value.
                    Realm.getDefaultInstance().executeTransaction { realm ->
                        try {
                            it.episodePlayBackSpeed = theExoPlayer.playbackParameters.speed.toDouble()
                        } catch (e : Exception) {

                        }
                        // The boolean is stored as an integer through the Helper extension.
                        it.episodeEndTrip = with(Helper) { isEndTrip.toInt() }
                        it.episodePlayRatio = playRatio
                        if (episodeLike != null) {
                            it.episodeUserLike = episodeLike
                        }
                        if (episodeShare != null) {
                            it.episodeUserShare = episodeShare
                        }
                        if (episodeSkip != null) {
                            it.episodeUserSkip = episodeSkip
                        }
                    }
                    // The changed record is then saved again through RealmManager under the
                    // analytics directory.
                    RealmManager.Update.updateItemByType(ObjectType.episode.ordinal, DirectoryType.analytics.ordinal, it)
                    Log.i("CyronixPlayer", "Analytic Updated")
                    analyticExists = true
                }
            }
            // A new record is only created here; its ratio is filled on the next call for that ID,
            // for example the timer tick one second later.
            if (!analyticExists) {
                createAnalytic(episodeID)
            }
        }
    }

    /**
     * This function creates a new Analytic in the analytics directory.
     */
    private fun createAnalytic(episodeID : Int) {
        // Requires APIMemoryV2.curationRequestID to be set; otherwise the !! throws before
        // anything is saved.
        val analyticObject = Episode()
        analyticObject.episodeID = episodeID
        analyticObject.episodeCurationID = APIMemoryV2.curationRequestID!!
        analyticObject.directoryType = DirectoryType.analytics.ordinal
        RealmManager.Set.saveItem(RealmList(analyticObject))
        Log.i("CyronixPlayer", "Analytic Created")
    }

    /**
     * This function completely turns off the player and resets it from memory.
     */
    fun shutDownPlayerSequence() {
        // The final analytic, with isEndTrip true, has to be written before posting is turned off
        // below.
        if (shouldPostAnalytics) {
            if (isIndexInEpisodeArray(currentIndex)) {
                updateOrCreateAnalytic(
                    episodesToPlay[currentIndex].episodeID, null, null, null, true
                )
            }
        }

        currentActivity!!.runOnUiThread {
            // Each object returned by the server call is stored back through RealmManager.
            APICallsV2.Post.sendUserAnalytics { status, statusResponse, executedFunction, dbObject ->
                if(dbObject != null) {
                    for(objects in dbObject) {
                        RealmManager.Public.setObject(objects)
                    }
                }
            }
        }

        // Requires HomeActivity to have a live instance; the player layout on it is hidden.
        val homeActivityRef = HomeActivity.homeActivityInstance
        homeActivityRef!!.findViewById<View>(R.id.playerLayout).visibility =
            View.GONE
        // The final analytic was written above; resetPlayer turns posting back on.
        shouldPostAnalytics = false
        // With posting off, removing the current episode does not start an analytic for the
        // episode that would take its place.
        try {
            removeEpisodesFromQueue(currentIndex,currentActivity!!.applicationContext)
        } catch (e: Exception) {
            Log.i("[Cyronix]", "Error resetting")
        }
        resetPlayer()
    }
}

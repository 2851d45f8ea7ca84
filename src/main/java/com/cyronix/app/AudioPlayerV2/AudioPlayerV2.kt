/*
 * Full-screen audio player activity that shows the AudioPlayerV2Engine queue as a horizontal list
 * snapping one page at a time, and keeps its controls, time labels and seek bar in step with the
 * engine's ExoPlayer. All playback state lives in the engine's shared fields (episodesToPlay,
 * currentIndex, theExoPlayer, currentActivity, wasScrolledByUser and others), and this activity
 * reads and writes them directly. Swiping to another page triggers the scroll listener, which
 * records analytics for the outgoing and incoming episodes, moves currentIndex, refreshes the
 * views and starts playback. A java.util.Timer ticks once a second after a three-second delay,
 * updating the position and the download progress through runOnUiThread. The timer is created on
 * resume, cancelled on pause and restarted on each page change. Download, favorite, share, sleep
 * timer and menu actions go to Realm, the download service or AdvancedMenuActivity.
 */
package com.cyronix.app.AudioPlayerV2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.Adapters.RecyclerViewPositionHelper
import com.cyronix.app.AudioPlayerV2.Adapters.PlayerV2Adapter
import com.cyronix.app.AudioPlayerV2.Adapters.ScrollingAdapter
import com.cyronix.app.CustomClasses.AppFunctions
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.NotifyingLinearLayoutManager
import com.cyronix.app.CustomClasses.Utils
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.Downloads.DirectoryHelper
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadEpisodeService
import com.flurry.android.FlurryAgent
import com.google.android.exoplayer2.PlaybackParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList
import io.realm.RealmModel

import java.io.File
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class AudioPlayerV2 : AppCompatActivity() {

    /**
     * Set to true by the download tap and cleared on cancel. The timer checks it together with
     * didCancelDownload so that it resets the progress label once per cancellation.
     */
    var downloadStarted = false
    /**
     * While true, each timer tick skips polling the download progress. The next download tap
     * clears it.
     */
    var didCancelDownload = false
    /**
     * Null means no timer is running. createTimer only builds a timer when this is null, and
     * killTimer cancels it and sets it back to null, so at most one timer is held at a time.
     */
    private var timer: Timer? = null
    /**
     * Order the speed button cycles through. Index 0 is normal speed, and after 0.75 the cycle
     * wraps back to 1.0.
     */
    private var speedRates = arrayListOf(1.0f, 1.25f, 1.5f, 2.0f, 0.5f, 0.75f)
    /**
     * Position in speedRates of the speed currently applied and shown on the speed button.
     */
    private var speedRateIndex = 0
    /**
     * Artwork URL that updateBackgroundColor loads. It has to be assigned before that method is
     * called, which is why updateUI sets it first.
     */
    private var imageURL = ""
    /**
     * Container for scrollingItemRecyclerView. It is assigned in initializeView and on each play
     * tap, and the scroll listener dereferences it with !!, so initializeView must run before any
     * page change.
     */
    var contentScrollingView: View? = null
    /**
     * One shared fade from full to 70% opacity, started on whichever button was tapped.
     */
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    /**
     * Counts how many times the speed wrapped from the last rate back to the first. It returns to
     * 0 when it reaches 4.
     */
    private var eminemCounter = 0
    /**
     * Set by the favorite tap and consumed by the next updateFavoriteButton call.
     */
    private var favoriteTapped = false

    /**
     * Listens to the player pager. onScrolled marks that a scroll happened, and
     * onScrollStateChanged performs the episode switch.
     */
    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The first visible item position is taken as the page the user has moved to.
            val recyclerViewHelper = RecyclerViewPositionHelper.createHelper(recyclerView)!!
            val index = recyclerViewHelper.findFirstVisibleItemPosition()

            // The middle group contains both playWhenReady and its negation, so it is true on
            // every evaluation. The switch therefore depends on the page differing from
            // currentIndex and on wasScrolledByUser being set.
            if (index != AudioPlayerV2Engine.currentIndex &&
                (AudioPlayerV2Engine.theExoPlayer.playWhenReady || AudioPlayerV2Engine.hasFinishedByItself || !AudioPlayerV2Engine.shouldPostAnalytics || !AudioPlayerV2Engine.theExoPlayer.playWhenReady) &&
                AudioPlayerV2Engine.wasScrolledByUser) {
                // At this point currentIndex still points at the outgoing episode. If that episode
                // finished on its own, it gets an analytic update with 1 in the second argument
                // plus a Flurry skip event; otherwise the finished flag is cleared.
                if (AudioPlayerV2Engine.hasFinishedByItself && AudioPlayerV2Engine.shouldPostAnalytics &&
                    AudioPlayerV2Engine.currentIndex <= (AudioPlayerV2Engine.episodesToPlay.lastIndex) &&
                    AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
                    AudioPlayerV2Engine.updateOrCreateAnalytic(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID, 1, null, null, false)
                    FlurryFunctions.sendFlurryEvent(this@AudioPlayerV2, "[Android] Skipped Episode")
                } else {
                    AudioPlayerV2Engine.hasFinishedByItself = false
                }

                // The timer is stopped so that no tick rewrites the labels while the index and
                // views change. createTimer below starts a fresh one, whose first tick comes three
                // seconds later.
                killTimer()

                // This runs before the index changes, so the passed-time label and the seek bar
                // maximum take the outgoing episode's duration. updateUI further down overwrites
                // both with the new episode's values.
                findViewById<TextView>(R.id.timePassedTextView).text = AppFunctions.EpisodeFunctions.convertSecondsToTimeStampString(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeDuration.toLong())
                findViewById<SeekBar>(R.id.progressBar).max = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeDuration
                findViewById<RecyclerView>(R.id.playerRecyclerView).adapter!!.notifyDataSetChanged()
                // From here on, every read of currentIndex refers to the newly visible page.
                AudioPlayerV2Engine.currentIndex = index
                if (AudioPlayerV2Engine.shouldPostAnalytics && AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex))
                    AudioPlayerV2Engine.updateOrCreateAnalytic(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID, null, null, null, false)
                // updateUI also resets wasScrolledByUser to false. Another switch therefore needs
                // a fresh onScrolled call before this branch can run again.
                updateUI()
                // updateUI has already called this, so a second artwork load and palette pass is
                // started for the same URL.
                updateBackgroundColor()

                // The details list gets an adapter for the new episode. Its layout manager is left
                // as it was.
                contentScrollingView!!.findViewById<RecyclerView>(R.id.scrollingItemRecyclerView).apply {
                    this.adapter = ScrollingAdapter(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex])
                    this.adapter!!.notifyDataSetChanged()
                }

                // This call does not depend on shouldPostAnalytics, so when that flag is set the
                // new episode receives the same all-null update twice.
                if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex))
                    AudioPlayerV2Engine.updateOrCreateAnalytic(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID, null, null, null, false)

                if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
                    val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]
                    // The notification is rebuilt only when its title differs from the new
                    // episode's name. Two consecutive episodes with the same name keep the
                    // existing notification.
                    if (AudioPlayerV2Engine.notificationGenerator!!.notificationTitle != episode.episodeName) {
                        AudioPlayerV2Engine.notificationGenerator!!.configureNotification(episode.episodeName, episode.episodeAuthor, episode.episodeImageUrl, AudioPlayerV2Engine.currentActivity!!)
                    }
                }

                createTimer()

                // The history list is indexed with the queue's currentIndex, so the queue and the
                // history list must be in the same order for this to pick the right episode.
                if (AudioPlayerV2Engine.isHistory) {
                    val episodes = RealmManager.Get.Episodes.historyEpisodes

                    val firstItem = arrayListOf<Episode>().apply {
                        // A null entry at that index leaves firstItem empty.
                        episodes[AudioPlayerV2Engine.currentIndex]?.let { add(it) }
                    }

                    // Element 0 of the result is used as a position and element 1 as a completed
                    // fraction.
                    val lastPositionData = AudioPlayerV2Engine.loadEpisodeFromHistory(firstItem, applicationContext)

                    try {
                        val lastPosition = lastPositionData[0].toInt()
                        val lastPercentage = lastPositionData[1]
                        Log.i("CyronixLastPosition", lastPosition.toString())

                        // The episode resumes only if a position was saved and under 99% was
                        // heard. For example, 0.5 seeks to the saved spot, while 0.995 or a
                        // position of -1 leaves playback where loading put it. Any exception, such
                        // as a result with fewer than two elements, is swallowed.
                        if (lastPosition != -1 && lastPercentage < 0.99) {
                            AudioPlayerV2Engine.loadCurrentEpisodeAndSeekTo(lastPosition)
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    // Outside history mode, the episode streams from its URL starting at the new
                    // index.
                    AudioPlayerV2Engine.currentIndex = index
                    AudioPlayerV2Engine.playFromUrl()
                }

                // Player listeners are added again for the episode just loaded.
                AudioPlayerV2Engine.addExoPlayerListeners(this@AudioPlayerV2)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Any scroll callback marks the movement as user-driven until updateUI clears the
            // flag.
            if (!AudioPlayerV2Engine.wasScrolledByUser) {
                AudioPlayerV2Engine.wasScrolledByUser = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window is set to draw behind a transparent status bar, and the navigation bar is
        // given the app's dark color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = ContextCompat.getColor(this, R.color.darkAlternative)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_v2)

        // The same slide-in animation is passed as both the enter and the exit animation.
        overridePendingTransition(R.anim.alerter_slide_in_from_bottom, R.anim.alerter_slide_in_from_bottom)

        // Opening the player records an analytic update for the episode that is current when it
        // opens.
        if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
            AudioPlayerV2Engine.updateOrCreateAnalytic(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID, null, null, null, false)
        }
    }

    /**
     * onPostResume runs after onResume, so the adapters, the snap helper and the listeners are
     * rebuilt each time the activity returns to the foreground. createTimer was already called in
     * onResume, and its null check keeps this from starting a second timer.
     */
    override fun onPostResume() {
        super.onPostResume()
        initializeView()
        createTimer()
    }

    fun onCloseButtonClicked(view: View) {
        onBackPressed()
        // Back navigation happens first, and the fade animation is started afterwards on the
        // tapped view.
        view.startAnimation(buttonClick)
    }

    /**
     * Called from initializeView, so it runs on every resume. The setOnClickListener calls replace
     * the previous listeners, whereas the scroll listener is added with addOnScrollListener.
     */
    fun setupListeners() {

        findViewById<ImageButton>(R.id.playButton).setOnClickListener {
            // On the main thread runOnUiThread runs the block at once, so updatePlayButton reads
            // playWhenReady before playPauseOnPressed changes it.
            runOnUiThread {
                it.startAnimation(buttonClick)
                updatePlayButton()
            }
            AppFunctions.PlayerFunctions.playPauseOnPressed(this@AudioPlayerV2)

            this.contentScrollingView = this.findViewById(R.id.scrollingItemDemoView)

            // If the index is out of range, the old adapter is kept; if no adapter was ever set,
            // adapter!! throws. This also replaces the notifying layout manager set in
            // initializeView with a plain vertical one.
            this.contentScrollingView!!.findViewById<RecyclerView>(R.id.scrollingItemRecyclerView).apply {
                if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex))
                    this.adapter = ScrollingAdapter(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex])
                this.layoutManager = LinearLayoutManager(this@AudioPlayerV2, LinearLayoutManager.VERTICAL, false)

                this.adapter!!.notifyDataSetChanged()
            }

            //Make notification
            AudioPlayerV2Engine.updateNotification(this@AudioPlayerV2)
        }

        findViewById<ImageButton>(R.id.forwardButton).setOnClickListener {
            AppFunctions.PlayerFunctions.forwardOnPressed()
            it.startAnimation(buttonClick)

            // This analytics pattern repeats throughout the activity. It runs only when logging is
            // enabled and the user is not a guest, sets the Flurry user ID, sends a Flurry event
            // with User, Email, Episode and Source, and tracks the same four fields in Mixpanel
            // under the same event name.
            if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                val user = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(user.userID.toString())

                val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]
                val episodeParameters = mapOf(
                        "User" to "${user?.userID}",
                        "Email" to user?.userEmail,
                        "Episode" to "${episode.episodeID}",
                        "Source" to "Player"
                )

                FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Skipped episode", episodeParameters)

                val mixpanel = MixpanelAPI.getInstance(this, CyronixKeys.mixpanelKey)

                val mixpanelEpisodeDetails = JSONObject()
                mixpanelEpisodeDetails.put("User", user.userID.toString())
                mixpanelEpisodeDetails.put("Email", user.userEmail)
                mixpanelEpisodeDetails.put("Episode", AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID.toString())
                mixpanelEpisodeDetails.put("Source", "Player")

                mixpanel.track("Skipped episode", mixpanelEpisodeDetails)
            }
        }

        findViewById<ImageButton>(R.id.rewindButton).setOnClickListener {
            AppFunctions.PlayerFunctions.rewindOnPressed()
            it.startAnimation(buttonClick)
        }

        findViewById<ImageButton>(R.id.shareButton).setOnClickListener {
            it.startAnimation(buttonClick)

            // The share counter (third argument 1) is recorded only when analytics posting is on
            // and the index is valid.
            if (AudioPlayerV2Engine.shouldPostAnalytics && AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
                AudioPlayerV2Engine.updateOrCreateAnalytic(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID, null, 1, null, false)
            }

            Intent(this@AudioPlayerV2, AdvancedMenuActivity::class.java).apply {
                // The cast to Parcelable happens at runtime and throws if the episode object does
                // not implement it.
                putExtra("episodeChosen", AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Parcelable)
                putExtra("isShareMenu", true)
            }.also {
                startActivity(it)
            }
        }

        findViewById<RecyclerView>(R.id.playerRecyclerView).addOnScrollListener(recyclerViewOnScrollListener)

        // Worked example: starting at 1.0, taps go 1.25, 1.5, 2.0, 0.5, 0.75, then 1.0 with the
        // counter at 1. On the fourth wrap the counter reaches 4, and the 1.0 just set is replaced
        // by 8x.
        findViewById<Button>(R.id.speedButton).setOnClickListener {
            it.startAnimation(buttonClick)
            if (speedRateIndex == speedRates.lastIndex) {
                eminemCounter += 1
                AudioPlayerV2Engine.theExoPlayer.playbackParameters = PlaybackParameters.DEFAULT.withSpeed(speedRates.first())
                speedRateIndex = 0
            } else {
                AudioPlayerV2Engine.theExoPlayer.playbackParameters = PlaybackParameters.DEFAULT.withSpeed(speedRates[speedRateIndex + 1])
                speedRateIndex += 1
            }

            // Cycling through all speeds four times unlocks a hidden 8x speed
            if (eminemCounter == 4) {
                AudioPlayerV2Engine.theExoPlayer.playbackParameters = PlaybackParameters(8f)
                // The index is set to the last rate, so the next tap wraps to 1.0 and counts as a
                // new wrap, leaving the counter at 1.
                speedRateIndex = speedRates.lastIndex
                eminemCounter = 0
                findViewById<Button>(R.id.speedButton).text = "∞?"
            } else {
                // The label is the float's string form, for example "1.25" or "2.0".
                findViewById<Button>(R.id.speedButton).setText("${speedRates[speedRateIndex]}")
            }
        }

        // The seek bar works in whole seconds: its maximum is the episode duration and its
        // progress is the elapsed time.
        findViewById<SeekBar>(R.id.progressBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(progressBar: SeekBar) {
                FlurryFunctions.sendFlurryEvent(this@AudioPlayerV2, "[Android] Seeking Through Episode")

                if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                    val user = RealmManager.Get.UserPreferences.userCredentials
                    FlurryAgent.setUserId(user.userID.toString())

                    val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]
                    val episodeParameters = mapOf(
                            "User" to "${user?.userID}",
                            "Email" to user?.userEmail,
                            "Episode" to "${episode.episodeID}",
                            "Source" to "Player"
                    )

                    FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Seeking through episode", episodeParameters)

                    val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

                    val mixpanelEpisodeDetails = JSONObject()
                    mixpanelEpisodeDetails.put("User", user.userID.toString())
                    mixpanelEpisodeDetails.put("Email", user.userEmail)
                    mixpanelEpisodeDetails.put("Episode", AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID.toString())
                    mixpanelEpisodeDetails.put("Source", "Player")

                    mixpanel.track("Seeking through episode", mixpanelEpisodeDetails)
                }

                // Seconds are converted to milliseconds for ExoPlayer, for example 90 becomes
                // 90000. playWhenReady is then set to true, so seeking also resumes a paused
                // episode.
                AudioPlayerV2Engine.theExoPlayer.seekTo((progressBar.progress * 1000).toLong())
                AudioPlayerV2Engine.theExoPlayer.playWhenReady = true
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(progressBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user update the labels. For example, with a maximum of 600 and
                // progress at 150, the labels show 150 s passed and 450 s left.
                if (fromUser) {
                    progressBar.progress = progress
                    findViewById<TextView>(R.id.timePassedTextView).text = AppFunctions.EpisodeFunctions.convertSecondsToTimeStampString(progress.toLong())
                    findViewById<TextView>(R.id.timeLeftTextView).text = AppFunctions.EpisodeFunctions.convertSecondsToTimeStampString((progressBar.max - progress).toLong())
                }
            }

        })

        findViewById<ImageButton>(R.id.favoriteButton).setOnClickListener {
            it.startAnimation(buttonClick)
            // The episode is read before the guest check, so an empty queue throws here even for
            // guests.
            val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]

            if (TempMemory.isGuest) {
                createMessage(AudioPlayerV2Engine.currentActivity!!, AudioPlayerV2Engine.currentActivity!!.getString(R.string.oh_oh), AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_message_guest))
            } else {
                AppFunctions.PlayerFunctions.favoriteOnPressed(episode)
            }

            // The flag is set before the refresh so that updateFavoriteButton sends the liked or
            // unliked events for this tap.
            favoriteTapped = true
            updateFavoriteButton()
        }

        findViewById<ImageButton>(R.id.downloadButton).setOnClickListener {
            it.startAnimation(buttonClick)
            // Clearing the cancel flag lets the timer resume polling download progress.
            if (didCancelDownload) {
                didCancelDownload = false
            }
            downloadStarted = true
            downloadFunction()
            updateDownloadButton()
        }

        findViewById<ImageButton>(R.id.sleepTimerButton).setOnClickListener {
            it.startAnimation(buttonClick)
            // AdvancedMenuActivity is opened in sleep-timer mode for the current episode.
            Intent(this@AudioPlayerV2, AdvancedMenuActivity::class.java).apply {
                putExtra("episodeChosen", AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Parcelable)
                putExtra("isSleepTimer", true)
            }.also {
                startActivity(it)
            }
        }

        findViewById<ImageButton>(R.id.menuButton).setOnClickListener {
            it.startAnimation(buttonClick)
            // Without any mode extra, AdvancedMenuActivity gets only the episode.
            Intent(this@AudioPlayerV2, AdvancedMenuActivity::class.java).apply {
                putExtra("episodeChosen", AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Parcelable)
            }.also {
                startActivity(it)
            }
        }

        // Tapping the progress label cancels the download. The cancel flag is set first, so ticks
        // stop polling progress. Then the Realm record, the cached copy and the local file are
        // removed, and the service task is cancelled.
        findViewById<TextView>(R.id.downloadProgressTextView).setOnClickListener {
            it.startAnimation(buttonClick)
            didCancelDownload = true
            RealmManager.Delete.Episodes.deleteDownloadedEpisode(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]) {
                updateDownloadButton()
            }
            AppFunctions.EpisodeFunctions.removeDownloadFromCacheAndLocally()
            // With null content disposition and MIME type, guessFileName derives the name from the
            // URL path, for example ".../ep12.mp3" gives "ep12.mp3". This must match the name
            // saved when the download started.
            Downloads.deleteFile(URLUtil.guessFileName(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeMP3Url, null, null))
            DownloadEpisodeService.cancelDownloadTask(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID)
            createMessage(AudioPlayerV2Engine.currentActivity!!, AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_delete), AudioPlayerV2Engine.currentActivity!!.getString(R.string.deleted_from_downloads))
            downloadStarted = false
            findViewById<TextView>(R.id.downloadProgressTextView).visibility = View.GONE
            findViewById<TextView>(R.id.downloadProgressTextView).text = ""
            updateDownloadButton()
        }
    }

    fun initializeView() {
        // A null or empty queue leaves the screen without adapters or listeners.
        if (AudioPlayerV2Engine.episodesToPlay.isNullOrEmpty()) return
        // History mode is cleared each time the view is built.
        AudioPlayerV2Engine.isHistory = false

        findViewById<TextView>(R.id.titleTextView).apply {
            // The selected state is what lets a marquee-ellipsized TextView scroll its text.
            this.isSelected = true
        }

        findViewById<RecyclerView>(R.id.playerRecyclerView).adapter = PlayerV2Adapter(AudioPlayerV2Engine.episodesToPlay)
        findViewById<RecyclerView>(R.id.playerRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.playerRecyclerView).adapter!!.notifyDataSetChanged()

        val recyclerViewHelper = PagerSnapHelper()
        // attachToRecyclerView throws if the RecyclerView already has a fling listener. Because
        // this runs on every resume and the previous helper's listener is still set, it has to be
        // cleared first.
        findViewById<RecyclerView>(R.id.playerRecyclerView).onFlingListener = null
        recyclerViewHelper.attachToRecyclerView(findViewById(R.id.playerRecyclerView))
        // The pager opens on the current episode rather than on the first item.
        findViewById<RecyclerView>(R.id.playerRecyclerView).layoutManager!!.scrollToPosition(AudioPlayerV2Engine.currentIndex)

        contentScrollingView = findViewById(R.id.scrollingItemDemoView)

        contentScrollingView!!.findViewById<RecyclerView>(R.id.scrollingItemRecyclerView).apply {
            // The second layout manager replaces the first, so the list ends up with
            // NotifyingLinearLayoutManager. Removing the item animator turns off change animations
            // when the list is rebound.
            this.setHasFixedSize(true)
            this.adapter = ScrollingAdapter(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex])
            this.layoutManager = LinearLayoutManager(this@AudioPlayerV2, LinearLayoutManager.VERTICAL, false)

            this.adapter!!.notifyDataSetChanged()
            this.layoutManager = NotifyingLinearLayoutManager(this@AudioPlayerV2)
            this.itemAnimator = null
        }

        val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]

        findViewById<TextView>(R.id.titleTextView).text = episode.episodeName
        findViewById<TextView>(R.id.podcastTextView).text = episode.episodeAuthor
        val durationSeconds = episode.episodeDuration
        // The position is converted from milliseconds to whole seconds by integer division. For
        // example, 125400 ms gives 125 s, and with a duration of 600 the left label shows 475 s.
        val currentTime = AudioPlayerV2Engine.theExoPlayer.currentPosition / 1000
        findViewById<TextView>(R.id.timeLeftTextView).text = AppFunctions.EpisodeFunctions.convertSecondsToTimeStampString(durationSeconds - currentTime)
        findViewById<TextView>(R.id.timePassedTextView).text = AppFunctions.EpisodeFunctions.convertSecondsToTimeStampString(currentTime)
        findViewById<SeekBar>(R.id.progressBar).max = durationSeconds

        imageURL = episode.episodeImageUrl
        // finish does not return from this method, so the listeners and the UI are still set up
        // for an episode with an empty name.
        if (episode.episodeName == "") this.finish()

        this.setupListeners()
        this.updateUI()

        AudioPlayerV2Engine.addExoPlayerListeners(this@AudioPlayerV2)
    }

    /**
     * This is called on the timer thread. The episode and its duration are read there, and the
     * player position and views are accessed inside runOnUiThread.
     */
    private fun runScheduledTask() {
        val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]
        val durationSeconds = episode.episodeDuration
        this@AudioPlayerV2.runOnUiThread {
            val currentTime = AudioPlayerV2Engine.theExoPlayer?.currentPosition!! / 1000
            findViewById<TextView>(R.id.timeLeftTextView).text = AppFunctions.EpisodeFunctions.convertSecondsToTimeStampString(durationSeconds - currentTime)
            findViewById<TextView>(R.id.timePassedTextView).text = AppFunctions.EpisodeFunctions.convertSecondsToTimeStampString(currentTime)
            // The seek bar progress is in seconds, matching the maximum set from episodeDuration.
            findViewById<SeekBar>(R.id.progressBar).progress = currentTime.toInt()
        }
    }

    /**
     * Any exception while scheduling is swallowed, which leaves the timer field set but possibly
     * not scheduled.
     */
    fun createTimer() {
        try {
            if (this.timer == null) {
                this.timer = Timer()
                val timerTask = object : TimerTask() {
                    override fun run() {
                        // Each tick returns at once while the queue is empty or the index is past
                        // its end.
                        if (AudioPlayerV2Engine.episodesToPlay.isNullOrEmpty() || AudioPlayerV2Engine.currentIndex > AudioPlayerV2Engine.episodesToPlay.lastIndex) return
                        runScheduledTask()
                        // The value stays at -1 if reading the progress fails or polling is
                        // skipped.
                        var percentage = -1
                        try {
                            if (!didCancelDownload) {
                                val progess = DownloadEpisodeService.getProgress(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID)
                                percentage = progess.toInt()
                                // The views of this activity are updated through the engine's
                                // current activity's main thread.
                                AudioPlayerV2Engine.currentActivity!!.runOnUiThread {
                                    findViewById<TextView>(R.id.downloadProgressTextView).text = "$percentage%"
                                    adjustIfDownloading()
                                }
                            }
                            // A cancellation is handled once, because downloadStarted is cleared
                            // here. Later ticks skip this block until another download starts.
                            if (didCancelDownload && downloadStarted) {
                                downloadStarted = false
                                runOnUiThread {
                                    findViewById<TextView>(R.id.downloadProgressTextView).text = ""
                                    findViewById<TextView>(R.id.downloadProgressTextView).visibility = View.GONE
                                    updateDownloadButton()
                                }
                            }
                        } catch (e: Exception) {
                        }
                        // This runs on every tick while the progress reads 100 and polling is
                        // active, not only on the first tick that reaches 100.
                        if (percentage == 100) {
                            AudioPlayerV2Engine.currentActivity!!.runOnUiThread {
                                adjustIfDownloading()
                                updateDownloadButton()
                            }
                        }
                    }
                }
                // The first run comes after 3000 ms, and later runs follow at a fixed delay of
                // 1000 ms.
                this.timer!!.schedule(timerTask, 3000, 1000)
            }
        } catch (e: Exception) {
        }
    }

    fun killTimer() {
        if (this.timer != null) {
            // cancel stops future runs, but a run already in progress still completes.
            this.timer!!.cancel()
            this.timer = null
        }
    }

    fun updateUI() {
        // Same guard as the timer task: an empty queue or an out-of-range index leaves the views
        // unchanged.
        if (AudioPlayerV2Engine.episodesToPlay.isNullOrEmpty() || AudioPlayerV2Engine.currentIndex > AudioPlayerV2Engine.episodesToPlay.lastIndex) return

        try {
            // The speed label is refreshed only while playback is requested. Exceptions, such as
            // speedRateIndex being out of range, are swallowed.
            if (AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
                findViewById<Button>(R.id.speedButton).text = speedRates[speedRateIndex].toString()
            }
        } catch (e: Exception) {
        }

        // The URL is set before updateBackgroundColor, which reads it.
        imageURL = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeImageUrl
        updateBackgroundColor()

        findViewById<TextView>(R.id.titleTextView).text = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeName
        findViewById<TextView>(R.id.podcastTextView).text = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeAuthor
        val durationSeconds = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeDuration
        val currentTime = AudioPlayerV2Engine.theExoPlayer.currentPosition / 1000
        findViewById<TextView>(R.id.timeLeftTextView).text = AppFunctions.EpisodeFunctions.convertSecondsToTimeStampString(durationSeconds - currentTime)
        findViewById<TextView>(R.id.timePassedTextView).text = AppFunctions.EpisodeFunctions.convertSecondsToTimeStampString(currentTime)
        findViewById<SeekBar>(R.id.progressBar).max = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeDuration


        // The next page change needs a new onScrolled call before the scroll listener will act on
        // it.
        AudioPlayerV2Engine.wasScrolledByUser = false

        // This consumes favoriteTapped, so a refresh right after a favorite tap sends that tap's
        // analytics.
        updateFavoriteButton()

        updatePlayButton()

        updateDownloadButton()
    }

    /**
     * Guests get a message and no download. On Android 10 and above no permission is checked, and
     * off mobile data the download starts without asking.
     */
    private fun downloadFunction() {
        if (!TempMemory.isGuest) {
            // Below Android 10, without the permission, only the request (code 1) is made. No
            // download starts in this branch, so the user has to tap again after granting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(AudioPlayerV2Engine.currentActivity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(AudioPlayerV2Engine.currentActivity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                adjustIfDownloading()
            } else {
                if (!Utils.isUsingMobileData(AudioPlayerV2Engine.currentActivity!!)) {
                    DownloadCurrentEpisode()
                } else {
                    // On mobile data, a custom yes/no dialog asks first. Only yes starts the
                    // download, and no simply closes the dialog.
                    val layoutInflator: LayoutInflater = LayoutInflater.from(AudioPlayerV2Engine.currentActivity!!)
                    val view: View = layoutInflator.inflate(R.layout.dialog_episodes_download, null)
                    view.findViewById<TextView>(R.id.messageBody).text = AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_mobile_data_warning)
                    var title = layoutInflator.inflate(R.layout.dialog_custom_title, null)
                    title.findViewById<TextView>(R.id.customtitlebar).text = AudioPlayerV2Engine.currentActivity!!.getString(R.string.watch_out)

                    val dialog: AlertDialog = AlertDialog.Builder(AudioPlayerV2Engine.currentActivity!!)
                            .setCustomTitle(title)
                            .setView(view)
                            .create()
                    dialog.show()

                    view.findViewById<Button>(R.id.yesBtn).setOnClickListener {
                        dialog.cancel()

                        //start download here
                        DownloadCurrentEpisode()
                        adjustIfDownloading()
                    }
                    view.findViewById<Button>(R.id.noBtn).setOnClickListener {
                        dialog.cancel()
                    }
                }
            }
        } else {
            createMessage(AudioPlayerV2Engine.currentActivity!!, AudioPlayerV2Engine.currentActivity!!.getString(R.string.oh_oh), AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_message_guest))
        }
    }

    /**
     * This can be called from the timer thread. The guard and the progress lookups run on the
     * caller's thread, and the views are changed inside runOnUiThread.
     */
    fun adjustIfDownloading() {
        if (AudioPlayerV2Engine.episodesToPlay.isNullOrEmpty() || AudioPlayerV2Engine.currentIndex > AudioPlayerV2Engine.episodesToPlay.lastIndex) return
        val progess = DownloadEpisodeService.getProgress(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID).toInt()
        // The progress label replaces the button only while a running download reports 0 to 99.
        // For example, 42 shows "42%", while 100 or -1 brings the button back.
        if (progess in 0..99 && DownloadEpisodeService.checkIfDownloadIsRunning(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID)) {
            runOnUiThread {
                findViewById<ImageButton>(R.id.downloadButton).isEnabled = false
                findViewById<ImageButton>(R.id.downloadButton).visibility = View.GONE
                findViewById<TextView>(R.id.downloadProgressTextView).visibility = View.VISIBLE
                // Progress is read a second time here, so the label may differ from the value that
                // was tested.
                findViewById<TextView>(R.id.downloadProgressTextView).text = "${DownloadEpisodeService.getProgress(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID).toInt()}%"
            }
        } else {
            runOnUiThread {
                findViewById<ImageButton>(R.id.downloadButton).isEnabled = true
                findViewById<ImageButton>(R.id.downloadButton).visibility = View.VISIBLE
                findViewById<TextView>(R.id.downloadProgressTextView).visibility = View.GONE
            }
        }
    }

    /**
     * This toggles the download. If the current episode is already among the downloads, it is
     * removed; otherwise the file download is started and the episode is saved as a download.
     */
    private fun DownloadCurrentEpisode() {
        //Define download location
        val f = File(AudioPlayerV2Engine.currentActivity!!.applicationContext.getExternalFilesDir(null)!!.absolutePath + "/Downloads")

        // getExternalFilesDir can return null when storage is unavailable, which makes the !!
        // above throw. mkdir creates only the final Downloads level.
        if (!f.exists() && !f.isDirectory) {
            Log.i("Cyronix", "Creating downloads folder")
            f.mkdir()
        }
        //On press if file is downloaded, delete
        var foundItem = false
        // The loop stops at the first matching ID, so a duplicate record for the same episode is
        // not visited.
        for (downloadedEpisode in RealmManager.Get.Episodes.getDownloadsEpisodes()) {
            if (downloadedEpisode.episodeID == AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID) {
                foundItem = true
                AppFunctions.EpisodeFunctions.removeDownloadFromCacheAndLocally()
                findViewById<ImageButton>(R.id.downloadButton).isEnabled = false
                findViewById<ImageButton>(R.id.downloadButton).setImageResource(R.mipmap.download_icon)
                if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                    val user = RealmManager.Get.UserPreferences.userCredentials
                    FlurryAgent.setUserId(user.userID.toString())

                    val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]
                    val episodeParameters = mapOf(
                            "User" to "${user?.userID}",
                            "Email" to user?.userEmail,
                            "Episode" to "${episode.episodeID}",
                            "Source" to "Player"
                    )

                    FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Deleted episode", episodeParameters)

                    val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

                    val mixpanelEpisodeDetails = JSONObject()
                    mixpanelEpisodeDetails.put("User", user.userID.toString())
                    mixpanelEpisodeDetails.put("Email", user.userEmail)
                    mixpanelEpisodeDetails.put("Episode", AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID.toString())
                    mixpanelEpisodeDetails.put("Source", "Player")

                    mixpanel.track("Deleted episode", mixpanelEpisodeDetails)
                }
                break
            }
        }

        if (!foundItem) {
            // A fresh Episode is the fallback when the index is out of range, but the lines below
            // still index the queue directly.
            var backupItem = Episode()
            if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex))
                backupItem = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]

            val guessedName = URLUtil.guessFileName(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeMP3Url, null, null)
            // A file with the guessed name that already exists blocks a new download, and the user
            // is told it exists.
            if (!Downloads.doesFileExist(guessedName)) {
                if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex))
                    AudioPlayerV2Engine.currentActivity!!.applicationContext.startService(
                            DownloadEpisodeService.getDownloadService(AudioPlayerV2Engine.currentActivity!!.applicationContext, AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeMP3Url, DirectoryHelper.ROOT_DIRECTORY_NAME + "/", backupItem.episodeID)
                    )
                Log.i("DownloadItemName", "Guessed Episode Name: ${URLUtil.guessFileName(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeMP3Url, null, null)}")

                // The download button is hidden and the seek bar, whose ID is progressBar, is made
                // visible.
                findViewById<ImageButton>(R.id.downloadButton).visibility = View.GONE
                findViewById<SeekBar>(R.id.progressBar).visibility = View.VISIBLE

                if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
                    // The record is saved as a download before the file has finished. The
                    // directory type is stored as an enum ordinal, so reordering DirectoryType
                    // changes what saved records mean.
                    backupItem.directoryType = DirectoryType.downloads.ordinal
                    backupItem.downloadFileName = guessedName
                    RealmManager.Set.saveItem(RealmList<RealmModel>(backupItem))
                }

                if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                    val user = RealmManager.Get.UserPreferences.userCredentials
                    FlurryAgent.setUserId(user.userID.toString())

                    val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]
                    val episodeParameters = mapOf(
                            "User" to "${user?.userID}",
                            "Email" to user?.userEmail,
                            "Episode" to "${episode.episodeID}",
                            "Source" to "Player"
                    )

                    FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Downloaded episode", episodeParameters)

                    val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

                    val mixpanelEpisodeDetails = JSONObject()
                    mixpanelEpisodeDetails.put("User", user.userID.toString())
                    mixpanelEpisodeDetails.put("Email", user.userEmail)
                    mixpanelEpisodeDetails.put("Episode", AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID.toString())
                    mixpanelEpisodeDetails.put("Source", "Player")

                    mixpanel.track("Downloaded episode", mixpanelEpisodeDetails)
                }
            } else {
                createMessage(AudioPlayerV2Engine.currentActivity!!, AudioPlayerV2Engine.currentActivity!!.getString(R.string.watch_out), AudioPlayerV2Engine.currentActivity!!.getString(R.string.file_already_exists))
            }
        }
    }

    /**
     * Each download record that does not match resets the icon to the download arrow, and a match
     * that is fully downloaded switches it to delete and returns. With no download records at all,
     * the icon and visibility are left as they were.
     */
    fun updateDownloadButton() {
        RealmManager.Get.Episodes.getDownloadsEpisodes().forEach {
            if (it.episodeID == AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID && AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].isDownloaded()) {
                findViewById<ImageButton>(R.id.downloadButton).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.downloadButton).setImageResource(R.mipmap.ic_delete_white)
                return
            } else {
                findViewById<ImageButton>(R.id.downloadButton).setImageResource(R.mipmap.download_icon_v2)
                findViewById<ImageButton>(R.id.downloadButton).visibility = View.VISIBLE
            }
        }
    }

    fun updatePlayButton() {
        // The play icon shows when playback is not requested, and the pause icon otherwise.
        if (!AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
            findViewById<ImageButton>(R.id.playButton).setImageResource(R.mipmap.play_icon_v2)
        } else {
            findViewById<ImageButton>(R.id.playButton).setImageResource(R.mipmap.pause_icon_v2)
        }
    }

    /**
     * updateUI calls this as well as the favorite tap, but the liked or unliked events go out
     * only when the call follows a tap.
     */
    private fun updateFavoriteButton() {
        // The flag is read and cleared before anything else, so later refreshes that call this
        // method send no events.
        val fromTap = favoriteTapped
        favoriteTapped = false
        // The icon and the event follow the favorite state read after the tap. A tap that leaves
        // the episode favorited sends Liked, and one that leaves it unfavorited sends Unliked.
        val isFavorited = RealmManager.SpecialOperations.getIfFavorited(AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID)
        if (!isFavorited) {
            findViewById<ImageButton>(R.id.favoriteButton).setImageResource(R.mipmap.unfavorite_icon_v2)
            if (fromTap) FlurryFunctions.sendFlurryEvent(this@AudioPlayerV2, "[Android] Unliked Episode")

            if (fromTap && DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                val user = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(user.userID.toString())

                val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]
                val episodeParameters = mapOf(
                        "User" to "${user?.userID}",
                        "Email" to user?.userEmail,
                        "Episode" to "${episode.episodeID}",
                        "Source" to "Player"
                )

                FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Unliked episode", episodeParameters)

                val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

                val mixpanelEpisodeDetails = JSONObject()
                mixpanelEpisodeDetails.put("User", user.userID.toString())
                mixpanelEpisodeDetails.put("Email", user.userEmail)
                mixpanelEpisodeDetails.put("Episode", AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID.toString())
                mixpanelEpisodeDetails.put("Source", "Player")

                mixpanel.track("Unliked episode", mixpanelEpisodeDetails)
            }
        } else {
            findViewById<ImageButton>(R.id.favoriteButton).setImageResource(R.mipmap.favorite_clicked)
            if (fromTap) FlurryFunctions.sendFlurryEvent(this@AudioPlayerV2, "[Android] Liked Episode")

            if (fromTap && DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                val user = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(user.userID.toString())

                val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]
                val episodeParameters = mapOf(
                        "User" to "${user?.userID}",
                        "Email" to user?.userEmail,
                        "Episode" to "${episode.episodeID}",
                        "Source" to "Player"
                )

                FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Liked episode", episodeParameters)

                val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

                val mixpanelEpisodeDetails = JSONObject()
                mixpanelEpisodeDetails.put("User", user.userID.toString())
                mixpanelEpisodeDetails.put("Email", user.userEmail)
                mixpanelEpisodeDetails.put("Episode", AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID.toString())
                mixpanelEpisodeDetails.put("Source", "Player")

                mixpanel.track("Liked episode", mixpanelEpisodeDetails)
            }
        }
    }

    /**
     * The bitmap is fetched on the io scheduler and the palette is built on the main thread. A
     * failed load reaches the error handler, which only prints it and leaves the colors unchanged,
     * as does artwork whose palette has no dominant swatch (all white or all black, say).
     */
    fun updateBackgroundColor() {
        AppFunctions.EpisodeFunctions.getBitmapSingle(imageURL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i("CyronixNotification", "Bitmap loaded")
                    // The emitted bitmap is forced non-null with !!, and Palette generates its
                    // swatches synchronously on the main thread.
                    val p = Palette.from(it!!).generate()
                    val dominantColor = p.dominantSwatch?.rgb ?: return@subscribe

                    // The dominant color is applied to both the pager and the top navigation bar.
                    findViewById<RecyclerView>(R.id.playerRecyclerView).setBackgroundColor(dominantColor)
                    findViewById<LinearLayout>(R.id.topNavigation).setBackgroundColor(dominantColor)
                }, Throwable::printStackTrace)
    }

    override fun finish() {
        super.finish()
        // The exit animation is set after super.finish, so it applies to this activity closing.
        overridePendingTransition(R.anim.slide_in_down, R.anim.alerter_slide_out_to_bottom)
    }

    override fun onResume() {
        super.onResume()
        // createTimer runs before updateUI here, and onPostResume afterwards calls initializeView,
        // which builds the views again.
        createTimer()
        updateUI()
    }

    override fun onPause() {
        super.onPause()
        // The views are refreshed once more before the timer is cancelled, so the paused screen
        // shows the last position.
        updateUI()
        killTimer()
    }

    override fun onStop() {
        super.onStop()
        // Finishing in onStop closes the player whenever it stops being visible, for example when
        // the app goes to the background or another screen fully covers it. Reopening it goes
        // through onCreate again.
        this.finish()
    }
}

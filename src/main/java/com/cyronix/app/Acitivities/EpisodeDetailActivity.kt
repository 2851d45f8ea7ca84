/*
 * Shows one episode's details and starts its playback through the shared AudioPlayerV2Engine.
 * onCreate reads the chosen episode, an optional episode list and a search flag from the intent
 * and binds the views. setUpUI runs from onPostResume on every resume: it fills texts and images,
 * highlights the stored search term and hides the more/less controls for short or empty
 * descriptions. The play click resets the engine and then loads either the single episode or the
 * passed list, starting at the chosen episode, and in two of its three branches sends analytics
 * events.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.TextAppearanceSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.makeramen.roundedimageview.RoundedImageView
import com.marozzi.roundbutton.RoundButton
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.ms.square.android.expandabletextview.ExpandableTextView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Podcast

import org.json.JSONObject

import java.util.ArrayList
import java.util.Locale

class EpisodeDetailActivity : BaseActivity() {

    /**
     * Extra key for the chosen episode; onShareClick uses the same key to pass the episode on to
     * AdvancedMenuActivity.
     */
    private val KEY_EPISODE = "episodeChosen"
    /**
     * Extra key read in onCreate as the episode list; onSeeAllClick uses it to pass
     * selectedPodcast to ProviderDetailActivity.
     */
    private val KEY_PROVIDER = "providerChosen"
    /**
     * Stays empty when the extra is missing, because the !! throws inside the try and the default
     * is kept; an empty list makes playEpisodes play only the chosen episode.
     */
    private var episodesForQueue: ArrayList<Episode> = ArrayList()

    private var descriptionText: ExpandableTextView? = null
    private var moreLessTextView: TextView? = null
    private var moreLessButton: ImageButton? = null
    private var topImage: ImageView? = null
    private var playBtn: RoundButton? = null
    private var playImageView: ImageView? = null
    private var playerLayout: View? = null
    private var timeTextView: TextView? = null
    private var podcastImg: RoundedImageView? = null
    /**
     * Filled in setUpUI from the episode's podcast; while null, onSeeAllClick just goes back.
     */
    private var selectedPodcast: Podcast? = null
    private var episodeTitleTextView: TextView? = null
    private var playLayer: RelativeLayout? = null
    private var allEpisodesLayer: RelativeLayout? = null
    private var episodeSelected: Episode? = null
    /**
     * When true, playEpisodes takes the search branch even if an episode list was passed.
     */
    private var isSearch: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episode_detail)
        val w: Window = window
        // These flags let the layout draw under a transparent status bar.
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        w.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        w.statusBarColor = Color.TRANSPARENT
        // Failures are swallowed and episodeSelected stays null; setUpUI then skips filling the
        // views, but playEpisodes and the analytics code require a non-null episode.
        try {
            episodeSelected = intent.getParcelableExtra(KEY_EPISODE)
        } catch (e: Exception) {
        }
        try {
            episodesForQueue = intent.getParcelableArrayListExtra(KEY_PROVIDER)!!
        } catch (e: Exception) {
        }
        try {
            isSearch = intent.getBooleanExtra("isSearch", false)
        } catch (e: Exception) {
        }

        descriptionText = findViewById(R.id.descriptionTextExpandable)
        moreLessButton = findViewById(R.id.moreBtn)
        moreLessTextView = findViewById(R.id.moreTextView)
        topImage = findViewById(R.id.topImageView)
        episodeTitleTextView = findViewById(R.id.episodeTitle)
        // Cast to RoundButton.
        playBtn = findViewById<View>(R.id.playBtn) as RoundButton
        playImageView = findViewById(R.id.playImageView)
        playLayer = findViewById(R.id.playLayer)
        playerLayout = findViewById(R.id.player_layout)
        podcastImg = findViewById(R.id.podcastImg)
        timeTextView = findViewById(R.id.playTime)
        allEpisodesLayer = findViewById(R.id.allEpisodesLayer)
    }

    /**
     * runOnUiThread runs playEpisodes at once when called on the UI thread, otherwise posts it
     * there.
     */
    fun onPlayClick(view: View) {
        runOnUiThread {
            playEpisodes()
        }
    }

    private fun playEpisodes() {
        try {
            // Any Realm objects returned with the analytics reply are stored locally; exceptions
            // are ignored so playback still starts.
            APICallsV2.Post.sendUserAnalytics { completion, data, error, realtimeRealmObjects ->
                realtimeRealmObjects?.forEach {
                    RealmManager.Public.setObject(it)
                }
            }
        } catch (e: Exception) {
        }
        // The shared engine is cleared before any branch loads episodes, so nothing from an
        // earlier queue remains.
        AudioPlayerV2Engine.resetPlayer()
        AudioPlayerV2Engine.episodesToPlay.clear()
        APIMemoryV2.currentPlaylistID = -1

        // One-element list holding the chosen episode: loaded directly in the search and
        // empty-list cases, and its first() ID is used to find the episode in the queue.
        var episodeTemp = ArrayList<Episode>()
        episodeTemp.add(episodeSelected!!)


        if (isSearch) {
            AudioPlayerV2Engine.loadEpisodesToPlayer(
                episodeTemp,
                this@EpisodeDetailActivity, isMiniPlayer = false
            )
            // Analytics run only when enabled and the user is not a guest; the same five fields go
            // to Flurry and Mixpanel with Source "Search".
            if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                var user = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(user.userID.toString())
                var eventParams: Map<String, String?> = mapOf(
                    "User" to user?.userID.toString(),
                    "Email" to user?.userEmail,
                    "Source" to "Search",
                    "Episode ID" to episodeSelected!!.episodeID.toString(),
                    "Podcast ID" to episodeSelected!!.episodePodcast?.podcastID.toString()
                )
                FlurryFunctions.sendFlurryEventWithParams(
                    applicationContext,
                    "Episode selection",
                    eventParams
                )
                val mixpanel =
                    MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                var jsonObject = JSONObject()
                jsonObject.put("User", user.userID.toString()) //set user id
                jsonObject.put("Email", user.userEmail)
                jsonObject.put("Source", "Search")
                jsonObject.put("Episode ID", episodeSelected!!.episodeID.toString())
                jsonObject.put(
                    "Podcast ID",
                    episodeSelected!!.episodePodcast?.podcastID.toString()
                )
                mixpanel.track("Episode selection", jsonObject)
            }

        } else if (episodesForQueue.isEmpty()) {
            // Reached when no list was passed: the single episode is loaded and no analytics event
            // is sent.
            AudioPlayerV2Engine.resetPlayer()
            AudioPlayerV2Engine.episodesToPlay.clear()
            AudioPlayerV2Engine.loadEpisodesToPlayer(
                episodeTemp,
                this@EpisodeDetailActivity, isMiniPlayer = false
            )

        } else if (episodesForQueue != null) {
            AudioPlayerV2Engine.resetPlayer()
            AudioPlayerV2Engine.episodesToPlay.clear()
            // The whole list becomes the queue so later episodes follow the chosen one.
            AudioPlayerV2Engine.loadEpisodesToPlayer(
                episodesForQueue,
                this@EpisodeDetailActivity, isMiniPlayer = false
            )
            // Matches by ID and sets currentIndex from indexOf before playFromUrl; e.g. chosen ID
            // 42 at position 3 gives currentIndex 3. If no ID matches, playFromUrl is not called
            // here.
            episodesForQueue.forEach {
                if (it.episodeID == episodeTemp.first().episodeID) {
                    AudioPlayerV2Engine.currentIndex = episodesForQueue.indexOf(it)
                    AudioPlayerV2Engine.playFromUrl()
                }
            }
            // Same event as the search branch but with Source "Podcast".
            if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                var user = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(user.userID.toString())
                var eventParams: Map<String, String?> = mapOf(
                    "User" to user?.userID.toString(),
                    "Email" to user?.userEmail,
                    "Source" to "Podcast",
                    "Episode ID" to episodeSelected!!.episodeID.toString(),
                    "Podcast ID" to episodeSelected!!.episodePodcast?.podcastID.toString()
                )
                FlurryFunctions.sendFlurryEventWithParams(
                    applicationContext,
                    "Episode selection",
                    eventParams
                )
                val mixpanel =
                    MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                var jsonObject = JSONObject()
                jsonObject.put("User", user.userID.toString()) //set user id
                jsonObject.put("Email", user.userEmail)
                jsonObject.put("Source", "Podcast")
                jsonObject.put("Episode ID", episodeSelected!!.episodeID.toString())
                jsonObject.put(
                    "Podcast ID",
                    episodeSelected!!.episodePodcast?.podcastID.toString()
                )
                mixpanel.track("Episode selection", jsonObject)
            }
        }

    }

    /**
     * Clicks the ExpandableTextView's internal expand_collapse button, so this label toggles the
     * text; the listener set in setUpUI then swaps the label and arrow.
     */
    fun onMoreLessTextViewClick(view: View) {
        descriptionText!!.findViewById<ImageButton>(R.id.expand_collapse).performClick()
    }

    fun onMoreLessBtnClick(view: View) {
        descriptionText!!.findViewById<ImageButton>(R.id.expand_collapse).performClick()
    }

    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    fun onShareClick(view: View) {
        startActivity(Intent(this, AdvancedMenuActivity::class.java).apply {
            putExtra(KEY_EPISODE, episodeSelected)
        })
    }

    /**
     * Without a podcast the screen just closes; otherwise the podcast's detail screen opens.
     */
    fun onSeeAllClick(view: View) {
        if (selectedPodcast == null) {
            onBackPressed()
        } else {
            startActivity(Intent(this, ProviderDetailActivity::class.java).apply {
                putExtra(KEY_PROVIDER, selectedPodcast)
            })
        }
    }

    /**
     * Called from onPostResume, so views, highlight and expand listener are set again on every
     * resume.
     */
    private fun setUpUI() {
        descriptionText!!.isSelected = true
        if (episodeSelected != null) {
            // Passes episodeDuration / 60 to Helper.formatTimeText; e.g. 3600 gives 60.
            timeTextView!!.text = Helper.formatTimeText(
                (episodeSelected!!.episodeDuration / 60),
                this@EpisodeDetailActivity
            )
            episodeTitleTextView!!.text = episodeSelected!!.episodeName
            descriptionText!!.text = episodeSelected!!.episodeDescription
            findViewById<TextView>(R.id.postDateTextView).text = Helper.findDateDifference(
                episodeSelected!!.episodePostDate,
                this@EpisodeDetailActivity
            )
            // Both sizes come from 1080 dp, so each image request is square and the same size;
            // both views load the episode's image.
            var topImageWidth =
                ((convertDpToPixel(
                    width = 1080f,
                    this@EpisodeDetailActivity
                )))
            var topImageHeight =
                ((convertDpToPixel(
                    width = 1080f,
                    this@EpisodeDetailActivity
                )))
            loadImageFromProxyIntoImageView(
                topImage!!,
                "episode",
                episodeSelected!!.episodeID.toString(),
                topImageWidth,
                topImageWidth,
                this@EpisodeDetailActivity, true
            )
            loadImageFromProxyIntoImageView(
                podcastImg!!,
                "episode",
                episodeSelected!!.episodeID.toString(),
                topImageHeight,
                topImageHeight,
                this@EpisodeDetailActivity
            )
        }
        // Runs after the description text is set, since highlightWord rebuilds the text from the
        // current value.
        descriptionText!!.highlightWord()
        // The label is toggled by comparing its current text rather than by isExpanded, so it
        // stays in step only while it starts as the "more" string.
        descriptionText!!.setOnExpandStateChangeListener { textView, isExpanded ->
            if (moreLessTextView!!.text == getString(R.string.string_more)) {
                moreLessTextView!!.text = getString(R.string.string_less)
                moreLessButton!!.setImageResource(R.mipmap.ic_arrow_less)
            } else {
                moreLessTextView!!.text = getString(R.string.string_more)
                moreLessButton!!.setImageResource(R.mipmap.ic_arrow_more)
            }
        }

        try {
            selectedPodcast = episodeSelected!!.episodePodcast
        } catch (e: Exception) {
        }
        // Short descriptions hide the controls here; the check below also hides them for a null or
        // empty description, which the length test does not catch.
        adjustViewIfDescriptionIsTooShort()
        if (episodeSelected != null && episodeSelected!!.episodeDescription.isNullOrEmpty()) {
            moreLessButton!!.visibility = View.INVISIBLE
            moreLessTextView!!.visibility = View.INVISIBLE
        }
    }

    // Hides the more/less controls when the description is shorter than about three screen-wide lines
    private fun adjustViewIfDescriptionIsTooShort() {
        // Compares against the full display width in pixels, not the width of the text view.
        var displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        var length = 0
        // Measures with the paint of the ExpandableTextView's first child, which must be a
        // TextView.
        val paint: TextPaint = (descriptionText!!.getChildAt(0) as TextView).paint
        // Grows the prefix until its width exceeds the screen; e.g. width 1080 px and 30 px per
        // char stops at length 37, so texts under 111 chars hide the controls. If the text never
        // overflows, length ends as the full length and the controls stay visible; empty text
        // leaves length 0.
        for (i in 0..descriptionText!!.text!!.length - 1) {
            if (paint.measureText(descriptionText!!.text, 0, ++length) > width)
                break
        }
        Log.i("Cyronix", length.toString())
        if (descriptionText!!.text!!.length < length * 3) {
            moreLessButton!!.visibility = View.INVISIBLE
            moreLessTextView!!.visibility = View.INVISIBLE
        }
    }

    // Highlight searched terms inside the description
    private fun ExpandableTextView.highlightWord() {
        // Highlights only the first case-insensitive match in bold with the blueAlternative color;
        // e.g. term "Mars" in "Life on mars" gives span 8 to 12.
        val finalText = this.text.toString()
        // With no search term the plain text is set again, dropping any span from an earlier call.
        if (APIMemoryV2.searchTerm == null) {
            this.text = finalText
            return
        }
        val startPos: Int = finalText.lowercase(Locale.US).indexOf(
            APIMemoryV2.searchTerm!!.lowercase(
                Locale.US
            )
        )
        val endPos: Int = startPos + APIMemoryV2.searchTerm!!.length
        // No match also resets the text to plain.
        if (startPos != -1) {
            val spannable = SpannableString(finalText)
            val clr: ColorStateList? =
                ContextCompat.getColorStateList(this@EpisodeDetailActivity, R.color.blueAlternative)
            val textStyle = TextAppearanceSpan(null, Typeface.BOLD, -1, clr, null)
            spannable.setSpan(textStyle, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.text = spannable
        } else {
            this.text = finalText
        }
    }

    /**
     * Setting up here means the views are refreshed after each resume, including returns from
     * other screens.
     */
    override fun onPostResume() {
        super.onPostResume()
        setUpUI()
    }

    /**
     * Registers this activity with the engine and hides the in-screen player layout once the
     * engine has a queue.
     */
    override fun onResume() {
        super.onResume()
        AudioPlayerV2Engine.currentActivity = this
        if (AudioPlayerV2Engine.episodesToPlay.isNotEmpty()) {
            playerLayout!!.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        Log.i("Cyronix", "onPause Called")
    }

    /**
     * Also reached from onBackArrowClick and from onSeeAllClick when no podcast is known.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }
}

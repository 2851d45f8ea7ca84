/*
 * Shows one podcast's detail screen: header images, title, expandable description, listen count, a
 * follow toggle and a list of its episodes. The podcast comes from intent extras, either passed
 * directly or taken from the first of a passed episode list; when no episodes arrive, getEpisodes
 * fetches a page from the server. Both setEpisodesList and getEpisodes put a new
 * ProviderEpisodeAdapter on rvEpisodes, and isSearch decides whether it runs in search mode.
 * Follow state lives in isFollowed and is mirrored into the shared
 * APIMemoryV2.userSubscriptionsPlaylist, which onSubscribeClick then sends to the server. onCreate
 * must run first, since the resume callbacks read the views and podcastSelected it sets.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.cyronix.app.R
import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.Adapters.ProviderEpisodeAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.MiniAudioPlayerV2
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.flurry.android.FlurryAgent
import com.makeramen.roundedimageview.RoundedImageView
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.ms.square.android.expandabletextview.ExpandableTextView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager.Get.UserPreferences
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast

import io.realm.RealmList

import mehdi.sakout.fancybuttons.FancyButton

import org.json.JSONObject

class ProviderDetailActivity : BaseActivity() {

    /**
     * Precondition: either the KEY_PROVIDER extra or the first passed episode must supply this,
     * since nearly every method reads it and an unset lateinit throws on access.
     */
    private lateinit var podcastSelected: Podcast
    /**
     * Backing data for the list; getEpisodes and onPause replace it with a new ArrayList instead
     * of mutating the one the current adapter holds.
     */
    private var currentEpisodes: ArrayList<Episode> = ArrayList()
    private lateinit var rvEpisodes: RecyclerView
    /**
     * Only setEpisodesList assigns this; getEpisodes attaches its own adapter to rvEpisodes
     * without updating this field.
     */
    var adapter: ProviderEpisodeAdapter? = null
    private lateinit var descriptionText: ExpandableTextView
    private lateinit var providerTitleTextView: TextView
    private lateinit var topImage: ImageView
    private lateinit var providerImageView: RoundedImageView
    private lateinit var playerLayout: View
    private lateinit var moreLessButton: ImageButton

    //Infinite scroll
    private var pageSize = 10
    /**
     * Sent as the page to curateTimeless; nothing in this class changes it, so every fetch here
     * asks for page 1.
     */
    private var currentPage = 1

    private lateinit var moreLessTextView: TextView
    private lateinit var spinnerLayer: RelativeLayout
    private lateinit var followBtn: FancyButton
    /**
     * Starts false and becomes true in onCreate when the subscriptions playlist holds this
     * podcast's ID; onSubscribeClick flips it on each press.
     */
    private var isFollowed = false
    private lateinit var progressBar: ProgressBar
    /**
     * False means the next sort press orders by ascending duration; the sort handler flips it
     * after each press.
     */
    private var isAscending = false
    /**
     * Becomes "Search" when the isSearch extra is true, otherwise stays empty; it is sent as the
     * "Source" analytics field.
     */
    var source = ""
    private var isSearch = false

    /**
     * List position scrolled to in onCreate, onPostResume, onResume and onPause; it is public and
     * is not changed in this class.
     */
    var lastPressedEpisode = 0

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_provider_detail)

        // Registers this screen with the player engine; onResume repeats it so the engine points
        // back here after another activity was shown.
        AudioPlayerV2Engine.currentActivity = this

        // Lays the content out under a transparent status bar so the top image can draw behind it.
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            statusBarColor = Color.TRANSPARENT
        }

        providerTitleTextView = findViewById(R.id.providerTitleTextView)
        descriptionText = findViewById(R.id.expand_text_view)
        topImage = findViewById(R.id.topImageView)
        providerImageView = findViewById(R.id.providerImageView)
        playerLayout = findViewById(R.id.player_layout)
        moreLessButton = findViewById(R.id.moreLessButton)
        moreLessTextView = findViewById(R.id.moreLessTextView)
        spinnerLayer = findViewById(R.id.spinnerLayer)
        followBtn = findViewById(R.id.followBtn)
        progressBar = findViewById(R.id.progressBar)

        try {
            // A missing extra makes !! throw; the empty catch swallows it and leaves
            // podcastSelected for the next block to set.
            podcastSelected = intent.getParcelableExtra(KEY_PROVIDER)!!
        } catch (ex: Exception) {
        }

        try {
            // When an episode list is passed, its first episode's podcast overrides the
            // KEY_PROVIDER value; an empty list leaves currentEpisodes empty and first() throws
            // into the empty catch.
            currentEpisodes = ArrayList(intent.getParcelableArrayListExtra<Episode>("episodeChosen")!!)
            podcastSelected = currentEpisodes.first().episodePodcast!!
        } catch (ex: Exception) {

        }

        try {
            isSearch = intent.getBooleanExtra("isSearch",false)
            if (isSearch) {
                source = "Search"
            }
        } catch (ex: Exception) {
        }

        FlurryFunctions.sendFlurryEvent(this, "[Android] Episodes")

        // Analytics run only when logging is enabled and the user is not a guest; Flurry and
        // Mixpanel get the same four fields.
        if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
            val credentialsObj = UserPreferences.userCredentials
            FlurryAgent.setUserId(credentialsObj.userID.toString())
            val flurryParamsMap : Map<String,String?> = mapOf(
                "User" to credentialsObj?.userID.toString(),
                "Email" to credentialsObj?.userEmail,
                "Source" to source,
                "Podcast ID" to podcastSelected.podcastID.toString()
            )
            FlurryFunctions.sendFlurryEventWithParams(applicationContext,"Podcast selection",flurryParamsMap)
            val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

            val props = JSONObject()
            props.put("User", credentialsObj.userID.toString())
            props.put("Email", credentialsObj.userEmail)
            props.put("Source",source)
            props.put("Podcast ID", podcastSelected.podcastID.toString())
            mixpanel.track("Podcast selection", props)
        }

        followBtn.setBackgroundColor(resources.getColor(R.color.blueAlternative))
        val userSubscriptions = APIMemoryV2.userSubscriptionsPlaylist
        if (userSubscriptions != null) {
            // The !! throws if a subscriptions playlist exists but its podcast list is null;
            // matching is by podcastID, not object identity.
            if (userSubscriptions.playlistPodcasts!!.any {
                    it.podcastID == podcastSelected.podcastID
                }) {
                isFollowed = true
                followBtn.setBackgroundColor(Color.LTGRAY)
                followBtn.setText(getString(R.string.string_following))
                followBtn.setIconResource(R.mipmap.ic_check_white)
            }
        }

        rvEpisodes = findViewById(R.id.episodesRecycleView)

        // Attaches an adapter and layout manager even when the list is empty, so the RecyclerView
        // is set up before getEpisodes replaces the adapter.
        setEpisodesList(currentEpisodes)

        //check if playItem selected, and scroll to playing item
        rvEpisodes.scrollToPosition(lastPressedEpisode)

        // Fetches only when the intent passed no episodes.
        if (currentEpisodes.isEmpty()) getEpisodes()

        // The !! throws when totalListens is null; the label is made visible only for a count
        // above zero, e.g. 42 shows "42" plus the total-listens string.
        if (podcastSelected.totalListens!! > 0) {
            findViewById<TextView>(R.id.providerListenTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.providerListenTextView).text =
                "${podcastSelected.totalListens} ${getString(R.string.string_total_listens)}"
        }

        providerTitleTextView.clipToOutline = false

        // Sorts a copy of currentEpisodes by duration and shows it in a new adapter while
        // currentEpisodes keeps its order. Example: durations 30, 10, 20 with isAscending false
        // give 10, 20, 30; the next press gives 30, 20, 10.
        findViewById<ImageButton>(R.id.sortButton).setOnClickListener {
            val coll: List<Episode>?
            coll = if (!isAscending) {
                currentEpisodes.sortedWith(compareBy { it.episodeDuration })
            } else {
                currentEpisodes.sortedWith(compareBy { it.episodeDuration }).reversed()
            }
            val tempCurrentArrayList = ArrayList<Episode>()
            for (ep in coll) {
                tempCurrentArrayList.add(ep)
            }
            setEpisodesList(tempCurrentArrayList)
            isAscending = !isAscending
            val sortButton = findViewById<ImageButton>(R.id.sortButton)
            // Mirrors the sort icon vertically so its direction follows the current order.
            sortButton.scaleY = -1 * sortButton.scaleY
        }
    }

    //region UI COMPONENTS

    fun getEpisodes() {
        // The callback ignores isSuccess and errorMessage; a null or empty result returns at once,
        // so the loader view stays visible in that case.
        APICallsV2.Post.curateTimeless(
            podcastID = podcastSelected.podcastID,
            page = currentPage
        ) { isSuccess, errorMessage, responseMessage, newEpisodes ->
            if (newEpisodes.isNullOrEmpty()) return@curateTimeless

            // View changes are posted to the UI thread through runOnUiThread.
            runOnUiThread {
                // In search mode the fetched page replaces the list; otherwise it is appended,
                // e.g. 10 shown plus 10 fetched gives 20.
                if (isSearch) {
                    currentEpisodes = ArrayList<Episode>()
                    for (i in newEpisodes) {
                        currentEpisodes.add(i)
                    }
                    // A new adapter is built for each fetch, so the list is redrawn from the top
                    // rather than by item inserts.
                    rvEpisodes.adapter = ProviderEpisodeAdapter(currentEpisodes, playerLayout, this, false, false, actAsSearch = true, rootView = findViewById(R.id.rootView))
                    rvEpisodes.layoutManager = LinearLayoutManager(this)
                    rvEpisodes.adapter!!.notifyDataSetChanged()
                    findViewById<LottieAnimationView>(R.id.loaderView).visibility = View.GONE
                } else {
                    val newArrayList = currentEpisodes + newEpisodes
                    currentEpisodes = ArrayList<Episode>()
                    for (i in newArrayList) {
                        currentEpisodes.add(i)
                    }
                    rvEpisodes.adapter = ProviderEpisodeAdapter(currentEpisodes, playerLayout, this, false, false, false, rootView = findViewById(R.id.rootView))
                    rvEpisodes.layoutManager = LinearLayoutManager(this)
                    rvEpisodes.adapter!!.notifyDataSetChanged()
                    findViewById<LottieAnimationView>(R.id.loaderView).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Replaces the adapter and layout manager with new ones around the given list; search mode
     * turns on actAsSearch.
     */
    fun setEpisodesList(episodes: ArrayList<Episode>) {
        adapter = if (isSearch) {
            ProviderEpisodeAdapter(episodes,playerLayout,this,false,false,rootView = findViewById(R.id.rootView), actAsSearch = true)
        } else {
            ProviderEpisodeAdapter(episodes,playerLayout,this,false,false,false,rootView = findViewById(R.id.rootView))
        }
        rvEpisodes.adapter = adapter
        rvEpisodes.layoutManager = LinearLayoutManager(this)
        rvEpisodes.adapter!!.notifyDataSetChanged()
    }

    fun showProgressView() {
        progressBar.visibility = ProgressBar.VISIBLE
    }

    fun hideProgressView() {
        // INVISIBLE hides the bar but keeps its space in the layout.
        progressBar.visibility = ProgressBar.INVISIBLE
    }

    /**
     * Guests only get a message. Otherwise the press toggles following: the button, isFollowed and
     * the shared subscriptions playlist are updated first, then the whole playlist is sent. The
     * unfollow branch needs both isFollowed and an existing playlist; if the playlist is null, the
     * press takes the follow branch.
     */
    fun onSubscribeClick(view: View) {
        var fuelMethod = FuelCallMethod.Post
        if (!TempMemory.isGuest) {
            if (isFollowed && APIMemoryV2.userSubscriptionsPlaylist != null) {
                isFollowed = false
                followBtn.setBackgroundColor(resources.getColor(R.color.blueAlternative))
                followBtn.setText(getString(R.string.string_follow))
                followBtn.setIconResource(R.mipmap.ic_follow)
                // Removes the first podcast whose ID matches; the break right after removeAt stops
                // the loop before its iterator advances over the changed list, which would throw
                // ConcurrentModificationException.
                for (podcast in APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!) {
                    if (podcast.podcastID == podcastSelected.podcastID) {
                        APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.removeAt(
                            APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.indexOf(
                                podcast
                            )
                        )
                        break
                    }
                }

                // Put updates the existing playlist on the server after the removal.
                fuelMethod = FuelCallMethod.Put
                // Flurry Event post podcast
                if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                    val credentialsObj = UserPreferences.userCredentials
                    FlurryAgent.setUserId(credentialsObj.userID.toString())
                    val flurryParamsMap : Map<String,String?> = mapOf(
                        "User" to credentialsObj?.userID.toString(),
                        "Email" to credentialsObj?.userEmail,
                        "Source" to source,
                        "Podcast ID" to podcastSelected.podcastID.toString()
                    )
                    FlurryFunctions.sendFlurryEventWithParams(applicationContext,"User unfollow",flurryParamsMap)
                    val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

                    val props = JSONObject()
                    props.put("User", credentialsObj.userID.toString())
                    props.put("Email", credentialsObj.userEmail)
                    props.put("Source",source)
                    props.put("Podcast ID", podcastSelected.podcastID.toString())
                    mixpanel.track("User unfollow", props)
                }
            } else {
                isFollowed = true
                followBtn.setBackgroundColor(Color.LTGRAY)
                followBtn.setText(getString(R.string.string_following))
                followBtn.setIconResource(R.mipmap.ic_unfollow)

                // An existing playlist gets the podcast added and is sent with Put; otherwise a
                // new local playlist with ID -1 holding only this podcast is built and sent with
                // the default Post.
                if (APIMemoryV2.userSubscriptionsPlaylist != null) {
                    APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.add(podcastSelected)
                    fuelMethod = FuelCallMethod.Put
                } else {
                    APIMemoryV2.userSubscriptionsPlaylist = Playlist(
                        -1,
                        "Subscriptions", "", 0, "",
                        RealmList<Podcast>().apply { add(podcastSelected) },
                        0, ""
                    )
                }

                // Flurry Event post podcast
                if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                    val credentialsObj = UserPreferences.userCredentials
                    FlurryAgent.setUserId(credentialsObj.userID.toString())
                    val flurryParamsMap : Map<String,String?> = mapOf(
                        "User" to credentialsObj?.userID.toString(),
                        "Email" to credentialsObj?.userEmail,
                        "Source" to source,
                        "Podcast ID" to podcastSelected.podcastID.toString()
                    )
                    FlurryFunctions.sendFlurryEventWithParams(applicationContext,"User follow",flurryParamsMap)
                    val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)

                    val props = JSONObject()
                    props.put("User", credentialsObj.userID.toString())
                    props.put("Email", credentialsObj.userEmail)
                    props.put("Source",source)
                    props.put("Podcast ID", podcastSelected.podcastID.toString())
                    mixpanel.track("User follow", props)
                }
            }
            // Sends the whole subscriptions playlist, paired with 1, using the method chosen
            // above; the result is only logged, so a failed call leaves the local state changed.
            APICallsV2.General.accessUserData(
                fuelMethod,
                customPlaylist = APIMemoryV2.userSubscriptionsPlaylist!! to 1
            ) { _, _, _, _ ->
                Log.i("[Cyronix]", "Subscriptions Updated")
            }
        } else {
            // Msg user is unregistered
            createMessage(
                this,
                getString(R.string.oh_oh),
                getString(R.string.string_message_guest)
            )
        }
    }

    /**
     * Opens the advanced menu for the same podcast by passing it under KEY_PROVIDER.
     */
    fun menuBtnClick(view: View) {
        val intent = Intent(this, AdvancedMenuActivity::class.java)
        intent.putExtra(KEY_PROVIDER, podcastSelected)
        startActivity(intent)
    }

    fun onMoreLessTextViewClick(view: View) {
        // Forwards to the ExpandableTextView's own toggle button, so the custom label and arrow
        // drive expand and collapse; the listener in setUpUI then updates their text and icon.
        descriptionText.findViewById<ImageButton>(R.id.expand_collapse).performClick()
    }

    fun onMoreLessBtnClick(view: View) {
        descriptionText.findViewById<ImageButton>(R.id.expand_collapse).performClick()
    }

    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    /**
     * After the normal back handling, the global curated episode list is cleared.
     */
    override fun onBackPressed() {
        //TODO - This will clear global curated episodes
        super.onBackPressed()
        APIMemoryV2.universalCuratedPodcastEpisodes = ArrayList()
    }

    //endregion

    private fun setUpUI() {
        // Called from onPostResume, so the header, description and images are set again on every
        // resume.
        providerTitleTextView.text = podcastSelected.podcastName
        // An empty description leaves the text unset and hides both more/less controls.
        if (podcastSelected.podcastDescription.length > 0) descriptionText.text =
            podcastSelected.podcastDescription
        else {
            moreLessButton.visibility = View.GONE
            moreLessTextView.visibility = View.GONE
        }
        descriptionText.isSelected = true
        // Converts dp sizes to pixels before requesting the proxy images: 1080 for the top-cropped
        // banner, 105 for the rounded thumbnail.
        val imageSize = convertDpToPixel(1080f, this)
        val smallImageSize = convertDpToPixel(105f, this)

        loadImageFromProxyIntoImageView(
            topImage,
            "podcast",
            "${podcastSelected.podcastID}",
            imageSize,
            imageSize,
            this,
            setTopCrop = true
        )
        loadImageFromProxyIntoImageView(
            providerImageView,
            "podcast",
            "${podcastSelected.podcastID}",
            smallImageSize,
            smallImageSize,
            this
        )
        descriptionText.setOnExpandStateChangeListener { textView, isExpanded ->
            if (isExpanded) {
                moreLessTextView.text = getString(R.string.string_less)
                moreLessButton.setImageResource(R.mipmap.ic_arrow_less)
            } else {
                moreLessTextView.text = getString(R.string.string_more)
                moreLessButton.setImageResource(R.mipmap.ic_arrow_more)
            }
        }
        // Runs after the text is set so the measurement uses the current description.
        adjustViewIfDescriptionIsTooShort()
    }

    /**
     * Counts how many leading characters fit in one screen width, then hides the more/less
     * controls when the whole text is under three times that count. Example: if about 40
     * characters fill the width, a 100-character description hides them and a 200-character one
     * keeps them. An empty text gives a count of 0 and changes nothing.
     */
    private fun adjustViewIfDescriptionIsTooShort() {
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        var numberOfChars = 0
        // Takes the paint of the ExpandableTextView's first child, which the cast requires to be a
        // TextView.
        val paint: TextPaint = descriptionText.getChildAt(0).let {
            (it as TextView).paint
        }
        for (i in 0..descriptionText.text!!.length - 1) {
            numberOfChars++
            val textWidth = paint.measureText(descriptionText.text, 0, numberOfChars)
            // The count already includes the character that crossed the width, so it is one past
            // the last fitting character.
            if (textWidth > screenWidth) {
                break
            }
        }
        Log.i("Cyronix", numberOfChars.toString())

        if (descriptionText.text!!.length < numberOfChars * 3) {
            moreLessButton.visibility = View.GONE
            moreLessTextView.visibility = View.GONE
        }
    }

    /**
     * Sets up the UI here, after the resume is complete, and then restores the list position.
     */
    override fun onPostResume() {
        super.onPostResume()
        setUpUI()
        rvEpisodes.scrollToPosition(lastPressedEpisode)
    }

    override fun onResume() {
        super.onResume()
        AudioPlayerV2Engine.currentActivity = this
        // With a non-empty play queue, the mini player is shown and the list gets a bottom margin
        // of 220 so its last rows are not hidden under the player.
        if (!AudioPlayerV2Engine.episodesToPlay.isEmpty()) {
            playerLayout.visibility = View.VISIBLE
            MiniAudioPlayerV2.initializeView(playerLayout)
            Helper.setMargins(
                rvEpisodes,
                0,
                0,
                0,
                220
            )
            rvEpisodes.clipToOutline = true
        }

        rvEpisodes.scrollToPosition(lastPressedEpisode)

        // A "link" extra hides the loader and clears the shared TempMemory.link.
        if (intent?.extras?.get("link") != null) {
            findViewById<LottieAnimationView>(R.id.loaderView).visibility = View.GONE
            TempMemory.link = null
        }
    }

    override fun onPause() {
        super.onPause()
        // A non-empty list whose size is not a multiple of pageSize is cleared and fetched again.
        // Example: 15 episodes gives 15 % 10 = 5, so a refetch happens; 20 gives 0, so the list is
        // kept.
        if (currentEpisodes.isNotEmpty()) if (currentEpisodes.size % pageSize != 0) {
            currentEpisodes = ArrayList()
            getEpisodes()
            rvEpisodes.scrollToPosition(lastPressedEpisode)
        }
        // Refreshes whichever adapter is attached at this moment; the safe call skips it when
        // there is none.
        rvEpisodes.adapter?.notifyDataSetChanged()
        Log.i("Cyronix", "onPause Called")
    }

}

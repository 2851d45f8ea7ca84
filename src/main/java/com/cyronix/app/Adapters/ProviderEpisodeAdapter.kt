/*
 * Shows a list of Episode records as RecyclerView rows for the provider detail screen, search
 * results, downloads and favorites, and sends taps to the detail, player and options screens.
 * onBindViewHolder does most of the work. It fills each row and, when the last row binds, fetches
 * the next page, by podcast through curateTimeless or by search term through searchFor. It then
 * swaps mProviderEpisode for a longer list and notifies the inserted range. Download progress is
 * polled by one Timer per episode, kept in two parallel lists that startTimer fills and stopTimer
 * empties. The actAs flags choose the mode: downloads and favorites never page, and search
 * highlights the term, saves tapped results and plays only the tapped episode.
 */
package com.cyronix.app.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.Acitivities.EpisodeDetailActivity
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadEpisodeService
import com.flurry.android.FlurryAgent
import com.lmntrx.android.library.livin.missme.ProgressDialog
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.Constants.IMAGE_SIZE_ITEM_EPISODE
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Search

import io.realm.RealmList
import io.realm.RealmModel

import java.util.ArrayList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import me.itangqi.waveloadingview.WaveLoadingView

import org.json.JSONObject

/**
 * mProviderEpisode is replaced by a new, longer list each time a page arrives, so callers holding
 * the old reference do not see appended episodes. playerLayout must be non-null by the time a play
 * button is tapped, because playEpisodes shows it with !!.
 */
class ProviderEpisodeAdapter(
        var mProviderEpisode: ArrayList<Episode>, private var playerLayout: View?,
        private val currentActivity: Activity, private val actAsDownloads: Boolean,
        private val actAsFavorites: Boolean,
        private val actAsSearch: Boolean,
        private var rootView: ConstraintLayout? = null) : RecyclerView.Adapter<ProviderEpisodeAdapter.ViewHolder>() {

    /**
     * A tap fades the view from full opacity to 0.7. buttonLongClick below fades to 0.5 and is
     * used for long presses and touch-down feedback.
     */
    private val buttonClick = AlphaAnimation(1.toFloat(), 0.7.toFloat())
    private val buttonLongClick = AlphaAnimation(1.toFloat(), 0.5.toFloat())
    /**
     * Blocks a second page request while one is running. After an empty page it stays true, so
     * paging ends for the life of this adapter.
     */
    private var isLoadingPage = false

    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first row is created.
     * Bind code uses it with !!.
     */
    var context: Context? = null
    /**
     * Holds only the most recently inflated row view.
     */
    var episodeView: View? = null

    /**
     * Starts at 1 and is raised when a requested page arrives, so the first load-more asks for
     * page 2 and a failed page is asked for again.
     */
    var currentPage = 1

    private val KEY_PLAYLIST = "providerChosen"
    /**
     * Extra name for the chosen episode, used both for the detail screen and for the options menu
     * intent.
     */
    private val KEY_EPISODE = "episodeChosen"
    private val KEY_SHOULD_POST_ANALYTICS = "analyticsKey"

    /**
     * Parallel to episodeDownloadingIDs: the timer at index i polls the download of the ID at
     * index i. Both lists are added to and removed from together, so their indexes stay aligned.
     */
    private val episodeTimers = ArrayList<Timer>()
    private val episodeDownloadingIDs = ArrayList<Int>()

    /**
     * Calls Downloads.getFiles with an empty callback on every inflation, so the downloads listing
     * is refreshed as rows are created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderEpisodeAdapter.ViewHolder {
        context = parent.context
        episodeView =
                LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false)
        Downloads.getFiles { }
        return ViewHolder(episodeView!!)
    }

    /**
     * Looks up each row view once per holder. A missing ID or a different view type in
     * item_episode makes the cast throw when the holder is built.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTextView = itemView.findViewById<View>(R.id.nameTextView) as TextView

        var postDateTextView =
            itemView.findViewById<View>(R.id.episodePostDateTextView) as TextView

        var durationTextView =
            itemView.findViewById<View>(R.id.episodeDurationTextView) as TextView

        var episodeImageView =
            itemView.findViewById<View>(R.id.episodeImageView) as ImageView

        var optionsImageBtn =
            itemView.findViewById<View>(R.id.optionsImageBtn) as ImageButton
        var playImgBtn =
            itemView.findViewById<View>(R.id.playImgBtn) as ImageButton
        var episodeDescriptionTextView =
            itemView.findViewById<View>(R.id.episodeDescriptionTextView) as TextView

        var downloadLayer =
            itemView.findViewById<View>(R.id.downloadLayer) as RelativeLayout
        var waveLoadingView =
            itemView.findViewById<View>(R.id.waveLoadingView) as WaveLoadingView
        var episodeLockButton =
            itemView.findViewById<View>(R.id.episodeLockButton) as ImageButton
    }

    /**
     * Listeners set below capture this bind's position and episode. New rows are only appended at
     * the end, so the captured positions of existing rows stay valid after a page arrives.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Binding the last row is the trigger for fetching the next page, unless a page request is
        // still running or an empty page has shown that there are no more. Downloads and
        // favorites hold a fixed list and never page.
        if (position == mProviderEpisode.size - 1 && !actAsFavorites
            && !actAsDownloads && !isLoadingPage
        ) {
            if (mProviderEpisode.isNotEmpty()) {
                // A dialog is created on every paging trigger but shown only outside
                // ProviderDetailActivity. The callbacks dismiss it in both cases.
                var loadingProgress = ProgressDialog(currentActivity)

                if (currentActivity !is ProviderDetailActivity) {
                    loadingProgress.setMessage(context!!.getString(R.string.loading_more_episodes))
                    loadingProgress.setCancelable(false)
                    loadingProgress.show()
                } else if (currentActivity is ProviderDetailActivity) {
                    // ProviderDetailActivity shows its own progress view instead of the dialog.
                    currentActivity.runOnUiThread {
                        currentActivity.showProgressView()
                    }
                }

                if (!actAsSearch) {
                    isLoadingPage = true
                    // Asks for the page after currentPage. The podcast ID comes from the first
                    // episode, so the list is taken to hold one podcast's episodes, and a first
                    // episode without a podcast throws here.
                    APICallsV2.Post.curateTimeless(
                        page = currentPage + 1,
                        podcastID = mProviderEpisode[0].episodePodcast?.podcastID!!
                    ) { status, rawResponse, response, additionalContent ->
                        if (!additionalContent.isNullOrEmpty()) {
                            // The list swap and the notify run on the UI thread, where the
                            // RecyclerView reads the adapter.
                            currentActivity.runOnUiThread {
                                isLoadingPage = false
                                // currentPage rises only when a non-empty page arrives.
                                currentPage++
                                mProviderEpisode = (mProviderEpisode + additionalContent) as ArrayList<Episode>
                                // itemCount already counts the new rows, so the inserted range
                                // starts at the old size. For example, with 20 rows and 10 new
                                // ones, itemCount is 30 and the range is 20 to 29.
                                notifyItemRangeInserted(itemCount - additionalContent.size, additionalContent.size)
                                loadingProgress.dismiss()
                                if (currentActivity is ProviderDetailActivity) {
                                    currentActivity.hideProgressView()
                                }
                            }
                        } else {
                            currentActivity.runOnUiThread {
                                // An empty page lies past the last one, so the flag stays set and
                                // paging ends. After a failed page (null) the next bind of the
                                // last row asks for the same page.
                                isLoadingPage = additionalContent != null
                                loadingProgress.dismiss()
                                if (currentActivity is ProviderDetailActivity) {
                                    currentActivity.hideProgressView()
                                }
                            }
                        }
                    }
                } else {
                    isLoadingPage = true
                    // Searches again with the stored term, a null second argument and the next
                    // page number. The response list holds the episodes that are appended.
                    APICallsV2.Get.searchFor(
                        APIMemoryV2.searchTerm,
                        null,
                        currentPage + 1
                    ) { status, rawResponse, nonNullRawResponse, response, podcasts, playlists ->
                        currentActivity.runOnUiThread {
                            // As above: an empty page ends paging, a failed one is asked for
                            // again at the next bind of the last row.
                            isLoadingPage = response != null && response.isEmpty()
                            // Logs the page number before it is raised.
                            Log.i("[Cyronix]", "$currentPage")
                            if (response != null) {
                                currentPage++
                                mProviderEpisode = (mProviderEpisode + response) as ArrayList<Episode>
                                // Same range calculation as the podcast branch: the start is the
                                // size before the append.
                                notifyItemRangeInserted(itemCount - response.size, response.size)
                            }
                            loadingProgress.dismiss()
                            if (currentActivity is ProviderDetailActivity) {
                                currentActivity.hideProgressView()
                            }
                        }
                    }
                }
            }
        }

        // Captured by the click and touch listeners below, which act on this episode even after
        // the row is rebound.
        val providerEpisode = mProviderEpisode[position]

        val nameTextView = viewHolder.nameTextView
        val durationTextView = viewHolder.durationTextView
        val episodeImageView = viewHolder.episodeImageView
        val postDateTextView = viewHolder.postDateTextView
        val optionsImageBtn = viewHolder.optionsImageBtn
        val playImgBtn = viewHolder.playImgBtn
        val episodeDescriptionTextView = viewHolder.episodeDescriptionTextView
        val downloadLayer = viewHolder.downloadLayer
        val waveLoadingView = viewHolder.waveLoadingView
        val episodeLockButton = viewHolder.episodeLockButton

        nameTextView.text = providerEpisode!!.episodeName
        // Strips literal "&nbsp;" entities from the description text.
        episodeDescriptionTextView.text = providerEpisode!!.episodeDescription?.replace("&nbsp;", "")
        // The relative date is computed by Helper only when a post date exists. Otherwise the text
        // is set to null.
        postDateTextView.text = providerEpisode!!.episodePostDate?.let { Helper.findDateDifference(it, context!!) }
        durationTextView.text =
            Helper.secondsToHoursMinutesSeconds(providerEpisode!!.episodeDuration, context!!)
        // Reset on every bind because the holder may be recycled.
        optionsImageBtn.visibility = View.VISIBLE

        // The lock shows for guests and for signed-in non-premium users, and is hidden only for
        // signed-in premium users. Every premium row gets the premium gradient background.
        if (mProviderEpisode[position]?.isPremium()!!) {
            if (TempMemory.isGuest
                || !TempMemory.isGuest && !TempMemory.isUserPremium
            ) {
                episodeLockButton.visibility = View.VISIBLE
            } else if (!TempMemory.isGuest && TempMemory.isUserPremium) {
                episodeLockButton.visibility = View.GONE
            }

            viewHolder.itemView.setBackgroundResource(R.drawable.cyronix_gradient_premium)
        }

        if (actAsSearch) {
            // Runs after the text is set, because the highlight reads the text view's current
            // contents.
            highlightWordWithTextView(episodeDescriptionTextView)
            highlightWordWithTextView(nameTextView)
        }

        // There are three cases: still downloading shows the wave view and polls; exactly 100
        // refreshes the file list and stops polling; not downloading shows the image and, for
        // downloaded episodes, switches the URL to the local copy.
        if (Downloads.currentlyDownloadingEpisodes.contains(providerEpisode) ||
            DownloadEpisodeService.checkIfDownloadIsRunning(providerEpisode.episodeID!!)!!
        ) {
            if (DownloadEpisodeService.getProgress(providerEpisode.episodeID!!)!!
                    .toInt() < 100
            ) {
                waveLoadingView.visibility = View.VISIBLE
                // startTimer ignores an episode that already has a timer, so repeated binds do not
                // stack timers.
                startTimer(waveLoadingView, providerEpisode)
            } else {
                val progress = DownloadEpisodeService.getProgress(providerEpisode.episodeID!!)
                if (progress!!.toInt() == 100) {
                    Downloads.getFiles { }
                    // stopTimer also calls notifyItemChanged for this row, which rebinds it with
                    // the finished state.
                    stopTimer(providerEpisode)
                }
            }
        } else {
            // downloadedIDs and downloadedEpisodes share indexes. The episode takes the local path of
            // its downloaded copy, so playback from this list uses that file.
            if (Downloads.downloadedIDs.contains(providerEpisode.episodeID)) {
                val indexOfEpisode = Downloads.downloadedIDs.indexOf(providerEpisode.episodeID)
                providerEpisode.episodeMP3Url =
                    Downloads.downloadedEpisodes[indexOfEpisode].downloadFileName!!
                waveLoadingView.visibility = View.GONE

                if (providerEpisode.episodeImageUrl != "") {
                    val imageSize =
                        convertDpToPixel(IMAGE_SIZE_ITEM_EPISODE, context!!)
                    // The image is fetched through the proxy by episode ID, not by
                    // episodeImageUrl, as a square of IMAGE_SIZE_ITEM_EPISODE converted from dp to
                    // pixels.
                    loadImageFromProxyIntoImageView(
                        episodeImageView,
                        "episode",
                        providerEpisode.episodeID.toString(),
                        imageSize,
                        imageSize,
                        context!!
                    )

                    episodeImageView.visibility = View.VISIBLE
                } else {
                    episodeImageView.visibility = View.GONE
                }
            } else {
                // Not downloaded and not downloading, so the progress view is hidden.
                waveLoadingView.visibility = View.GONE

                if (providerEpisode.episodeImageUrl != "") {
                    val imageSize =
                        convertDpToPixel(IMAGE_SIZE_ITEM_EPISODE, context!!)
                    loadImageFromProxyIntoImageView(
                        episodeImageView,
                        "episode",
                        providerEpisode.episodeID.toString(),
                        imageSize,
                        imageSize,
                        context!!
                    )

                    episodeImageView.visibility = View.VISIBLE
                } else {
                    episodeImageView.visibility = View.GONE
                }
            }
        }

        // Opens EpisodeDetailActivity with the tapped episode and the whole current list as its
        // playlist.
        viewHolder.itemView.setOnClickListener { view ->
            view.startAnimation(buttonClick)

            val intent = Intent(
                currentActivity.applicationContext,
                EpisodeDetailActivity::class.java
            )
            intent.putExtra(KEY_EPISODE, mProviderEpisode[position])

            // Copies the current list into a new ArrayList for putParcelableArrayListExtra.
            val providerList = ArrayList<Episode>()
            for (index in mProviderEpisode) {
                providerList.add(index)
            }

            intent.putParcelableArrayListExtra(KEY_PROVIDER, providerList)

            if (actAsSearch) {
                // Analytics are sent only when logging is enabled and the user is signed in. The
                // same event, with user ID and email, goes to both Flurry and Mixpanel.
                if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                    val userDetails = RealmManager.Get.UserPreferences.userCredentials
                    FlurryAgent.setUserId(userDetails.userID.toString())

                    val params = mapOf("User" to userDetails.userID.toString(), "Email" to userDetails.userEmail)
                    FlurryFunctions.sendFlurryEventWithParams(context!!, "Search Entry Selected", params)

                    val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                    val jsonParams = JSONObject()
                        .put("User", userDetails.userID.toString())
                        .put("Email", userDetails.userEmail)

                    mixpanel.track("Search Entry Selected", jsonParams)
                }

                // Saves the tapped result with the searchEpisode directory type. It also saves a
                // Search record that points to it by episode ID with type "episode", then flags
                // the intent with isSearch.
                providerEpisode!!.directoryType = DirectoryType.searchEpisode.ordinal
                RealmManager.Set.saveItem(RealmList<RealmModel>(providerEpisode!!))

                val search = Search()
                search.searchResultID = providerEpisode!!.episodeID!!
                search.searchType = "episode"

                RealmManager.Set.saveItem(RealmList<RealmModel>(search))

                intent.putExtra("isSearch", true)
            }

            if (currentActivity is ProviderDetailActivity) {
                // Tells the activity which row was opened.
                currentActivity.lastPressedEpisode = position
            }

            currentActivity.startActivity(intent)
        }

        // A long press offers the episode's download (or delete, once downloaded) and share.
        viewHolder.itemView.setOnLongClickListener { view ->
            view.startAnimation(buttonLongClick)
            // The episode and its position are passed so the dialog's download, delete and share
            // actions apply to this row.
            Helper.createCyronixDialogWithCustomList(currentActivity, currentActivity, mutableListOf(currentActivity.getString(if (providerEpisode.isDownloaded()) R.string.string_delete else R.string.string_list_download), currentActivity.getString(R.string.string_list_share)), providerEpisode, position)
            true
        }

        // Consumes every touch on the description. Touch-down plays the fade and touch-up is
        // forwarded as a row click, so the text view itself never handles taps and a long press
        // here does not open the dialog.
        episodeDescriptionTextView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                view.startAnimation(buttonLongClick)
            } else if (event.action == MotionEvent.ACTION_UP) {
                viewHolder.itemView.performClick()
            }
            true
        }

        playImgBtn.setOnClickListener { view ->
            view.startAnimation(buttonClick)

            if (actAsSearch) {
                val realmList = RealmList<RealmModel>()
                realmList.add(providerEpisode!!)
                // In search mode the episode is saved before it is played.
                RealmManager.Set.saveItem(realmList)
            }

            val providerList = ArrayList<Episode>()

            for (index in mProviderEpisode) {
                providerList.add(index)
            }

            currentActivity.runOnUiThread {
                // Uses indexOf rather than the bound position, so the episode's index in the
                // current list is passed. It relies on Episode equality.
                playEpisodes(mProviderEpisode.indexOf(providerEpisode), providerList)
            }
        }

        // On touch-up, opens AdvancedMenuActivity for this episode. It starts from the player
        // engine's currentActivity, not this adapter's activity, so it throws if the engine has
        // none.
        optionsImageBtn.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                view.startAnimation(buttonLongClick)
            } else if (event.action == MotionEvent.ACTION_UP) {
                if (currentActivity is ProviderDetailActivity) {
                    currentActivity.lastPressedEpisode = position
                }

                val intent = Intent(
                    AudioPlayerV2Engine.currentActivity,
                    AdvancedMenuActivity::class.java
                )
                intent.putExtra(KEY_EPISODE, providerEpisode!!)

                AudioPlayerV2Engine.currentActivity!!.startActivity(
                    intent
                )
            }
            true
        }
    }

    /**
     * Loads the player and starts playback. For example, tapping the third of five episodes loads
     * all five with currentIndex 2, while in search mode only the tapped episode is loaded, at
     * index 0.
     */
    private fun playEpisodes(pressedEpisodeIndex: Int, providerList: ArrayList<Episode>) {
        currentActivity.runOnUiThread {
            // Posts user analytics and stores each returned record through
            // RealmManager.Public.setObject. Playback below does not wait for this.
            APICallsV2.Post.sendUserAnalytics { status, rawResponse, responseJSON, episodeAnalytics ->
                if (episodeAnalytics != null) {
                    for (data in episodeAnalytics!!) {
                        RealmManager.Public.setObject(data)
                    }
                }
            }
        }

        if (actAsSearch) {
            val realmList = providerList[pressedEpisodeIndex]

            val arrayList = ArrayList<Episode>()
            arrayList.add(realmList)
            AudioPlayerV2Engine.loadEpisodesToPlayer(arrayList, context!!, false)

            AudioPlayerV2Engine.currentIndex = 0
            AudioPlayerV2Engine.playFromUrl()

            playerLayout!!.visibility = View.VISIBLE
        } else {
            AudioPlayerV2Engine.loadEpisodesToPlayer(providerList, context!!, false)

            AudioPlayerV2Engine.currentIndex = pressedEpisodeIndex
            AudioPlayerV2Engine.playFromUrl()

            playerLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * Marks the first match of the search term, ignoring case under Locale.US, in bold with the
     * blueAlternative color. For example, the term "space" in "Deep Space Talk" gives start 5 and
     * end 10, which spans "Space". With no match or no term, the text is reset to a plain string,
     * which drops any earlier spans.
     */
    private fun highlightWordWithTextView(textView: TextView) {
        val fullText = textView.text.toString()

        if (APIMemoryV2.searchTerm != "") {
            val searchTermStartIndex =
                fullText.lowercase(Locale.US).indexOf(APIMemoryV2.searchTerm.lowercase(
                    Locale.US))

            val searchTermEndIndex = searchTermStartIndex + APIMemoryV2.searchTerm.length - 0

            if (searchTermStartIndex != -1) {
                val spannableStr = SpannableString(fullText)
                spannableStr.setSpan(TextAppearanceSpan(
                    null,
                    Typeface.BOLD,
                    -1,
                    ContextCompat.getColorStateList(
                        currentActivity.applicationContext,
                        R.color.blueAlternative
                    ), null
                )
                    , searchTermStartIndex, searchTermEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                textView.text = spannableStr
            } else {
                textView.text = fullText
            }
        } else {
            textView.text = fullText
        }
    }

    /**
     * Polls the download progress once a second, starting after one second. The ID and its timer
     * are added in the same step so their indexes match.
     */
    fun startTimer(waveLoadingView: WaveLoadingView, providerEpisode: Episode) {
        if (!episodeDownloadingIDs.contains(providerEpisode.episodeID!!)) {
            Log.i("[CyronixTimer]", "Timer Started")
            episodeDownloadingIDs.add(providerEpisode.episodeID!!)
            episodeTimers.add(Timer())

            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    currentActivity.runOnUiThread {
                        val progress =
                            DownloadEpisodeService.getProgress(providerEpisode.episodeID!!)
                        waveLoadingView.progressValue = progress!!.toInt()
                        // The progress is shown as a whole number with a percent sign, for example
                        // 42 becomes "42%".
                        waveLoadingView.centerTitle = waveLoadingView.progressValue.toString() + "%"

                        // Reaching 100, or the screen having been closed, stops this timer from
                        // inside its own task, so it does not keep polling and holding the screen.
                        if (waveLoadingView.progressValue == 100 || currentActivity.isDestroyed) {
                            stopTimer(providerEpisode)
                        }
                    }
                }
            }

            // last() is the timer added just above.
            episodeTimers.last().schedule(timerTask, 1000, 1000)
        }
    }

    /**
     * Cancels the episode's timer and rebinds its row so the finished state is drawn. It then
     * removes the timer and the ID at the same index, which keeps the two lists aligned.
     */
    fun stopTimer(providerEpisode: Episode) {
        if (episodeDownloadingIDs.contains(providerEpisode.episodeID!!)) {
            val timerIndex = episodeDownloadingIDs.indexOf(providerEpisode.episodeID!!)
            Log.i("[CyronixTimer]", "Timer Cancelled")
            episodeTimers[timerIndex].cancel()

            notifyItemChanged(mProviderEpisode.indexOf(providerEpisode))

            episodeTimers.removeAt(timerIndex)
            episodeDownloadingIDs.removeAt(timerIndex)
        }
    }

    /**
     * Reads the current list each time, so appended pages are counted.
     */
    override fun getItemCount(): Int {
        return mProviderEpisode!!.size
    }
}

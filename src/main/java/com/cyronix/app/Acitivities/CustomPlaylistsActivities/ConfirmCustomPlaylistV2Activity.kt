/*
 * Shows the podcasts passed in the launching intent, asks for a playlist name, and on Next creates
 * the custom playlist on the server and then opens the home screen. onCreate fills
 * selectedPodcasts from the intent, and a local broadcast receiver can add more later. goNext
 * subtracts unselectedPodcasts, needs at least three podcasts left and a non-empty name, then
 * posts the playlist. Only after a successful post does it run the curate request, store its data,
 * log analytics and switch to HomeActivity. The receiver registered in onCreate is released in
 * onDestroy.
 */
package com.cyronix.app.Acitivities.CustomPlaylistsActivities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.Adapters.CustomPlaylistsV2Adapter
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.marozzi.roundbutton.RoundButton
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.BaseHelper
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.rengwuxian.materialedittext.MaterialEditText
import io.realm.RealmList
import org.json.JSONObject

/**
 * Reuses the playlist-picking layout, turning it into a confirm step by hiding the search box and
 * showing the name field and Next button.
 */
class ConfirmCustomPlaylistV2Activity : AppCompatActivity() {
    /**
     * Podcasts for the new playlist: the intent's list plus any later broadcasts, with duplicates
     * removed after each broadcast.
     */
    var selectedPodcasts: ArrayList<Podcast> = ArrayList()

    /**
     * Podcasts to leave out: goNext subtracts these both in the size check and when building the
     * list it posts.
     */
    var unselectedPodcasts: ArrayList<Podcast> = ArrayList()

    private var selectedPodcastsReceiver: BroadcastReceiver? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_playlist_v2)
        findViewById<SearchView>(R.id.searchView).visibility = View.GONE
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.one_more_thing)
        findViewById<TextView>(R.id.descriptionTextView).text = getString(R.string.confirm_playlist)
        findViewById<RoundButton>(R.id.createPlaylistButton).text = getString(R.string.next)
        findViewById<View>(R.id.bottomView).visibility = View.VISIBLE
        findViewById<RoundButton>(R.id.createPlaylistButton).visibility = View.VISIBLE
        findViewById<MaterialEditText>(R.id.editTextTextPlaylistName).visibility = View.VISIBLE
        try {
            // If the extra is missing, the thrown exception is swallowed, so selectedPodcasts
            // stays empty, no rows show and goNext can only warn.
            selectedPodcasts = intent.getParcelableArrayListExtra(KEY_PLAYLIST)
                ?: throw NullPointerException("null cannot be cast to non-null type java.util.ArrayList<com.torvirel.cache.CacheV2.Tables.Podcast>{ kotlin.collections.TypeAliasesKt.ArrayList<com.torvirel.cache.CacheV2.Tables.Podcast> }")
        } catch (e: Exception) {
        }
        // The rows get their own copy: a tap that takes a podcast out of the selection must not
        // take it out of the list the rows are read from.
        val categAdapter = CustomPlaylistsV2Adapter(ArrayList(selectedPodcasts), this@ConfirmCustomPlaylistV2Activity)
        findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter = categAdapter
        findViewById<RecyclerView>(R.id.categoriesRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter!!.notifyDataSetChanged()
        findViewById<RoundButton>(R.id.createPlaylistButton).setOnClickListener { goNext() }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // Each broadcast must carry a KEY_PLAYLIST list, or the !! throws inside
                // onReceive.
                for (p in intent.getParcelableArrayListExtra<Podcast>(KEY_PLAYLIST)!!) {
                    selectedPodcasts.add(p)
                }
                // Only selectedPodcasts changes here: the adapter was given its own copy, so the
                // rows on screen do not change.
                selectedPodcasts = BaseHelper.removeDuplicates(selectedPodcasts)
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("selectedPodcasts"))
        selectedPodcastsReceiver = receiver
    }

    private fun goNext() {
        // Counts the podcasts that will be kept. For example, 5 selected with 2 unselected gives
        // 3, which passes; 4 with 2 gives 2, which shows the at-least-three warning.
        if (selectedPodcasts.size - unselectedPodcasts.size > 2) {
            if (findViewById<MaterialEditText>(R.id.editTextTextPlaylistName).text == null || findViewById<MaterialEditText>(R.id.editTextTextPlaylistName).text!!.length == 0) {
                createMessage(this@ConfirmCustomPlaylistV2Activity, getString(R.string.before_you_go), getString(R.string.where_playlist_name))
                return
            }
            findViewById<RelativeLayout>(R.id.spinnerLayer).visibility = View.VISIBLE
            val tmpPodcasts = ArrayList<Podcast>()
            // This is set before the request starts, so it stays set even if the post fails.
            TempMemory.shouldRefreshHomePage = true
            for (p in selectedPodcasts) {
                // Uses Podcast equality, so an unselected entry removes every selected podcast
                // that equals it.
                if (!unselectedPodcasts.contains(p)) {
                    tmpPodcasts.add(p)
                }
            }
            // The keyboard is hidden, then the playlist is built from the typed name and
            // tmpPodcasts, with its other fields set to -1 or empty.
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<View>(R.id.editTextTextPlaylistName).windowToken, 0)
            /*Create playlist in DB request*/
            val playlist = Playlist(-1, findViewById<MaterialEditText>(R.id.editTextTextPlaylistName).text.toString(), "", -1, "",
                Helper.convertListToRealmList(tmpPodcasts) as RealmList<Podcast>, -1, "")
            // A failed post hides the spinner and shows its message (or a general one when it has
            // none), and the screen stays. Otherwise the curate call runs once this post callback
            // returns, and the home screen opens only after the curate callback.
            APICallsV2.General.accessUserData(
                FuelCallMethod.Post, customPlaylist = Pair(playlist, 0)
            ) { isSuccessful, _, postErrorType, postResponse ->
                if (!isSuccessful) {
                    // The view changes go through runOnUiThread, so this branch does not rely on
                    // the thread the callback runs on.
                    runOnUiThread {
                        findViewById<RelativeLayout>(R.id.spinnerLayer).visibility = View.GONE
                        // A null, empty or blank error such as "  " falls back to the general
                        // message.
                        createMessage(this, getString(R.string.oh_oh), postErrorType.takeUnless { it.isNullOrBlank() } ?: getString(R.string.something_went_wrong))
                    }
                    // Returning here ends the post callback before the curate request, so nothing
                    // after it runs on failure.
                    return@accessUserData
                }
                // The curate result's error is not checked: the home screen opens whether or not
                // data comes back.
                APICallsV2.Post.curateMainDataDynamically { _, _, getErrorType, response ->
                    if (response != null) {
                        // A null response keeps the session data that is already stored.
                        APIMemoryV2.currentSessionData = response
                    }
                    for (selectedPodcast in selectedPodcasts) {
                        // Mixpanel and Flurry each get one "Added podcast to custom playlist"
                        // event per podcast, with the same User, Email and Podcast ID values, but
                        // only when logging is enabled and the user is not a guest.
                        if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                            val userCred = RealmManager.Get.UserPreferences.userCredentials
                            FlurryAgent.setUserId(userCred.userID.toString())
                            val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                            val props = JSONObject()
                            props.put("User", userCred.userID.toString())
                            props.put("Email", userCred.userEmail)
                            props.put("Podcast ID", selectedPodcast.podcastID.toString())
                            mixpanel.track("Added podcast to custom playlist", props)
                            val analyticsProps = mapOf<String, String?>(Pair("User", userCred?.userID.toString()), Pair("Email", userCred?.userEmail), Pair("Podcast ID", selectedPodcast.podcastID.toString()))
                            FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Added podcast to custom playlist", analyticsProps)
                        }
                    }
                    val intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                    // Finishing removes this screen, so Back from the home screen does not return
                    // to it.
                    finish()
                }
            }
        } else createMessage(this@ConfirmCustomPlaylistV2Activity, getString(R.string.warning), getString(R.string.atleast_3podcasts))
    }

    /**
     * Keeps the single View parameter that layout onClick handlers take, although it is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    /**
     * Only calls the default behaviour.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Unregisters the receiver from onCreate, and clearing the field means it is not
        // unregistered a second time.
        selectedPodcastsReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        selectedPodcastsReceiver = null
        super.onDestroy()
    }
}

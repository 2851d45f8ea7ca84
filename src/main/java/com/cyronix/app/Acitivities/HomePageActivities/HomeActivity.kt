/*
 * Hosts the main screen: a bottom tab bar that switches among three fragments, which are added
 * once to one container and then shown or hidden, plus a mini player bar. Each lifecycle step and
 * tab switch recomputes that bar's visibility from the player engine's queue and the cached
 * last-played episode. onCreate builds the fragments, registers the device token and opens any
 * pending player, playlist or episode screen held in APIMemoryV2. The download restore runs from a
 * dialog, through a storage-permission request below Android 10, to DownloadEpisodeService, with
 * APIMemoryV2.hasDownloads as the flag shared by those steps.
 */
package com.cyronix.app.Acitivities.HomePageActivities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.facebook.CallbackManager
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.HomeFragment.HomeFragment
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.OnboardingFragment.OnboardingFragment
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.ProfileFragment.ProfileFragment
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.Adapters.CategoryFilterAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.SearchFragment.SearchFragment
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.MiniAudioPlayerV2
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.Downloads.DirectoryHelper
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.Notification.NotificationService
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadEpisodeService
import com.flurry.android.FlurryAgent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.BaseHelper
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Podcast

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel

import java.io.Serializable

import org.json.JSONObject

class HomeActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Both are set to the latest instance in onCreate, so other code can reach this activity or
     * use it as a Context.
     */
    companion object {
        var thisContext: Context? = null
        var homeActivityInstance: HomeActivity? = null
    }

    var callbackManager: CallbackManager? = null
    var coordinatorLayout: CoordinatorLayout? = null
    /**
     * The first back press on the home tab sets this, and a Handler clears it 5000 ms later; a
     * second press while it is true sends the task to the background.
     */
    var shouldExit: Boolean = false
    private var shouldOpenPlayer: Boolean = false
    private var shouldStartPlayer: Boolean = false
    /**
     * The tab code relies on this fixed order: index 0 is HomeFragment, 1 is SearchFragment, and 2
     * is ProfileFragment for signed-in users or OnboardingFragment for guests.
     */
    var fragmentArray: ArrayList<Fragment> = ArrayList()
    /**
     * askUserForDownloads fills this from the user-data response, and downloadEpisodes reads it,
     * possibly only after a permission request.
     */
    var downloadedEpisodeData: ArrayList<Episode> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // A null intent and a missing extra both give false.
        shouldOpenPlayer = intent?.getBooleanExtra("shouldOpenPlayer", false) ?: false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.tabBarAlternative)
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout)

        thisContext = this
        homeActivityInstance = this

        // This must exist before onActivityResult runs, because that method forwards every result
        // to it with a non-null assertion.
        callbackManager = CallbackManager.Factory.create()
        checkForNullsInDB()

        fragmentArray.add(HomeFragment.newInstance())
        fragmentArray.add(SearchFragment.newInstance())

        if (!TempMemory.isGuest) {
            fragmentArray.add(ProfileFragment.newInstance())
        } else {
            fragmentArray.add(OnboardingFragment.newInstance())
        }

        // All three fragments go into the same container in one transaction and stay attached.
        // Tabs then switch with show and hide, so each fragment keeps its view and state instead
        // of being recreated.
        supportFragmentManager.beginTransaction().add(R.id.mainFragment, fragmentArray[0])
            .add(R.id.mainFragment, fragmentArray[1])
            .add(R.id.mainFragment, fragmentArray[2]).apply {
                show(fragmentArray[0])
                hide(fragmentArray[1])
                hide(fragmentArray[2])
                commit()
            }
        FirebaseApp.initializeApp(thisContext!!)
        // Once Firebase returns the instance ID, its token and the device's ANDROID_ID are posted
        // as a pair; the callback does not use the response.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
            val deviceToken = instanceIdResult.token
            val androidID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            APICallsV2.General.accessUserData(FuelCallMethod.Post, firebaseData = Pair(deviceToken, androidID), callback = { _, _, _, _ -> })
        }

        Helper.cancelNotification(this)

        shouldStartPlayer = intent.getBooleanExtra("shouldStartPlayer", false)

        // The mini player is attached only when the intent asks for it and a last-played episode
        // is cached. The engine's currentActivity is set before the view is initialized and its
        // listeners are set up.
        if (shouldStartPlayer && !RealmManager.Get.Episodes.lastPlayedEpisode.isEmpty()) {
            AudioPlayerV2Engine.currentActivity = this
            MiniAudioPlayerV2.initializeView(findViewById(R.id.playerLayout))
            MiniAudioPlayerV2.setupListeners()
            findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE
        }
        if (shouldOpenPlayer) {
            val playerIntent = Intent(this, AudioPlayerV2::class.java)
            startActivity(playerIntent)
        }

        // A curated playlist waiting in APIMemoryV2 is handed over through InterAppDataContainer
        // under KEY_PLAYLIST, and then ProvidersActivity is opened.
        if (APIMemoryV2.universalCuratedPlaylist != null) {
            InterAppDataContainer.instance!!.putExtra(KEY_PLAYLIST, APIMemoryV2.universalCuratedPlaylist!!)
            val providerIntent = Intent(this, ProvidersActivity::class.java)
            startActivity(providerIntent)
        }

        // The curated episodes are copied into a plain ArrayList so they can travel in the intent
        // as Serializable. They go alongside a Podcast built here with fixed arguments, passed as
        // Parcelable under KEY_PROVIDER.
        if (APIMemoryV2.universalCuratedPodcastEpisodes != null && !APIMemoryV2.universalCuratedPodcastEpisodes.isNullOrEmpty()) {
            //Let's Go to this Episode
            val currentProvider = Podcast(12, "", "", "", -1, RealmList(), RealmList())
            val providerDetailIntent = Intent(this, ProviderDetailActivity::class.java)
            providerDetailIntent.putExtra(KEY_PROVIDER, currentProvider as Parcelable)
            val arrayBundle = APIMemoryV2.universalCuratedPodcastEpisodes
            val arrayEpisodes = ArrayList<Episode>()
            arrayBundle?.forEach { anEp ->
                arrayEpisodes.add(anEp)
            }
            providerDetailIntent.putExtra("episodeChosen", arrayEpisodes as Serializable)
            startActivity(providerDetailIntent)
        }
    }

    /**
     * Yes fetches the user data with a GET and takes the first element of the last pair as the
     * episodes to download. Below Android 10, without WRITE_EXTERNAL_STORAGE, it requests that
     * permission with code 1 and leaves hasDownloads true, so onRequestPermissionsResult can
     * finish the job. Otherwise it clears the flag and downloads at once. No clears the flag
     * without downloading.
     */
    private fun askUserForDownloads() {
        val builder = AlertDialog.Builder(this)
        val dialogView: View = LayoutInflater.from(this).inflate(R.layout.dialog_episodes_download, null)
        val dialogTitle: View = LayoutInflater.from(this).inflate(R.layout.dialog_custom_title, null)
        dialogTitle.findViewById<TextView>(R.id.customtitlebar).text = this.getString(R.string.previous_downloads)
        builder.setCustomTitle(dialogTitle).setView(dialogView)
        val dialog = builder.create()
        dialog.show()
        dialogView.findViewById<Button>(R.id.yesBtn).setOnClickListener {
            dialog.cancel()
            APICallsV2.General.accessUserData(FuelCallMethod.Get, callback = { _, _, _, dataList ->
                if (dataList != null) {
                    // If dataList is null, nothing happens here: the dialog is already cancelled
                    // but hasDownloads is still true, so onPostResume offers the dialog again on
                    // the next resume.
                    downloadedEpisodeData = dataList.last().first as ArrayList<Episode>
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                    } else {
                        APIMemoryV2.hasDownloads = false
                        downloadEpisodes()
                    }
                }
            })
        }
        dialogView.findViewById<Button>(R.id.noBtn).setOnClickListener {
            APIMemoryV2.hasDownloads = false
            dialog.cancel()
        }
    }

    /**
     * requestCode is not checked; the outcome depends on the current permission state and
     * hasDownloads. Granted with the flag set clears the flag and downloads. Denied with the flag
     * set clears it and shows a message. With the flag already false nothing happens, so a
     * repeated result cannot start a second run.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        when {
            result == PackageManager.PERMISSION_GRANTED && APIMemoryV2.hasDownloads -> {
                APIMemoryV2.hasDownloads = false
                downloadEpisodes()
            }
            result != PackageManager.PERMISSION_GRANTED && APIMemoryV2.hasDownloads -> {
                this@HomeActivity.runOnUiThread {
                    APIMemoryV2.hasDownloads = false
                    createMessage(this@HomeActivity, this@HomeActivity.getString(R.string.oh_oh), this@HomeActivity.getString(R.string.permission_not_granted))
                }
            }
        }
    }

    /**
     * The file name for each episode is guessed from its MP3 URL, so a URL ending in /ep12.mp3
     * gives ep12.mp3, and then Downloads.doesFileExist checks it. A new file starts one
     * DownloadEpisodeService under DirectoryHelper.ROOT_DIRECTORY_NAME with shouldPostToAPI false,
     * logs a Flurry event and saves the episode to Realm. An existing file shows one message per
     * episode. Messages go through runOnUiThread because the API callback in askUserForDownloads
     * is one of the callers.
     */
    fun downloadEpisodes() {
        this@HomeActivity.runOnUiThread {
            createMessage(this@HomeActivity, this@HomeActivity.getString(R.string.string_torvirel), this@HomeActivity.getString(R.string.downloading_your_episodes))
        }
        downloadedEpisodeData.forEach { episode ->
            val episodeFileName = URLUtil.guessFileName(episode.episodeMP3Url, null, null)
            if (!Downloads.doesFileExist(episodeFileName)) {
                this.startService(DownloadEpisodeService.getDownloadService(callingClassContext = this@HomeActivity, downloadPath = episode.episodeMP3Url, destinationPath = DirectoryHelper.ROOT_DIRECTORY_NAME + "/", episodeID = episode.episodeID, shouldPostToAPI = false))
                FlurryFunctions.sendFlurryEvent(this@HomeActivity, "[Android] Downloading Episode ${episode.episodeName}")
                Log.i("DownloadItemName", "Guessed Episode Name: ${URLUtil.guessFileName(episode.episodeMP3Url, null, null)}")
                RealmManager.Set.saveItem(RealmList<RealmModel>(episode))
            } else {
                this@HomeActivity.runOnUiThread {
                    createMessage(this@HomeActivity, this@HomeActivity.getString(R.string.oh_oh), this@HomeActivity.getString(R.string.file_already_exists))
                }
            }
        }
    }

    private fun checkForNullsInDB() {
        val localRealmDB = Realm.getDefaultInstance()!!
        val preferencesRealmObj = localRealmDB.where(AppSettings::class.java).findFirst()
        preferencesRealmObj?.totalListenTime
        localRealmDB.close()
    }

    override fun onPostResume() {
        super.onPostResume()
        // This check runs on every resume, so the dialog keeps coming back until the yes or no
        // path clears hasDownloads.
        if (APIMemoryV2.hasDownloads) {
            askUserForDownloads()
        }
        // The listener is set again on every resume, and returning true marks the tapped item as
        // selected.
        findViewById<BottomNavigationView>(R.id.tabBar).setOnNavigationItemSelectedListener {
            val fragmentTransit = supportFragmentManager.beginTransaction()
            when (it.itemId) {
                R.id.tab_home -> run {
                    // Tab-visit events go to both Flurry and Mixpanel only when analytics logging
                    // is on and the user is not a guest; they carry the user ID and email from the
                    // stored credentials.
                    if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                        val userKey = RealmManager.Get.UserPreferences.userCredentials
                        FlurryAgent.setUserId(userKey.userID.toString())
                        val paramsMap = mapOf("User" to "${userKey?.userID}", "Email" to userKey?.userEmail)
                        FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Visited Home", paramsMap)
                        val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                        val `object` = JSONObject()
                        `object`.put("User", "${userKey.userID}")
                        `object`.put("Email", userKey.userEmail)
                        mixpanel.track("Visited Home", `object`)
                    }
                    // This branch consumes the pending reload flag so home data is re-curated
                    // once; onResume skips its own reload while the flag is set.
                    if (fragmentArray[0] is HomeFragment && TempMemory.shouldReloadUntimePlaylist) {
                        TempMemory.shouldReloadUntimePlaylist = false
                        (fragmentArray[0] as HomeFragment).curateMainData()
                        Log.i("[Cyronix]", "Recurating For MainScreen")
                    }
                    // The player bar is hidden when nothing is queued and no last-played episode
                    // is cached, and shown otherwise.
                    if (AudioPlayerV2Engine.episodesToPlay.isEmpty() && RealmManager.Get.Episodes.lastPlayedEpisode.isEmpty()) {
                        if (AudioPlayerV2Engine.episodesToPlay.isEmpty()) {
                            findViewById<View>(R.id.playerLayout).visibility = View.GONE
                        }
                    } else {
                        findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE
                    }
                    fragmentTransit.apply {
                        show(fragmentArray[0])
                        hide(fragmentArray[1])
                        hide(fragmentArray[2])
                        commit()
                    }
                }
                // The profile tab always hides the player bar before it shows fragment 2.
                R.id.tab_profile -> run {
                    findViewById<View>(R.id.playerLayout).visibility = View.GONE
                    fragmentTransit.apply {
                        show(fragmentArray[2])
                        hide(fragmentArray[0])
                        hide(fragmentArray[1])
                        commit()
                    }
                    if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                        val userKey = RealmManager.Get.UserPreferences.userCredentials
                        FlurryAgent.setUserId(userKey.userID.toString())
                        val paramsMap = mapOf("User" to "${userKey?.userID}", "Email" to userKey?.userEmail)
                        FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Visited Profile", paramsMap)
                        val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                        val `object` = JSONObject()
                        `object`.put("User", "${userKey.userID}")
                        `object`.put("Email", userKey.userEmail)
                        mixpanel.track("Visited Profile", `object`)
                    }

                }
                R.id.tab_search -> run {
                    if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                        val userKey = RealmManager.Get.UserPreferences.userCredentials
                        FlurryAgent.setUserId(userKey.userID.toString())
                        val paramsMap = mapOf("User" to "${userKey.userID}", "Email" to userKey.userEmail)
                        FlurryFunctions.sendFlurryEventWithParams(applicationContext, "Visited Search", paramsMap)
                        val mixpanel = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                        val `object` = JSONObject()
                        `object`.put("User", "${userKey.userID}")
                        `object`.put("Email", userKey.userEmail)
                        mixpanel.track("Visited Search", `object`)
                    }
                    // These two checks run in sequence, so the second one decides: whenever the
                    // engine queue is empty, the bar ends up hidden even if a last-played episode
                    // is cached.
                    if (!AudioPlayerV2Engine.episodesToPlay.isEmpty() || !RealmManager.Get.Episodes.lastPlayedEpisode.isEmpty()) {
                        findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE
                    }
                    if (AudioPlayerV2Engine.episodesToPlay.isEmpty()) {
                        findViewById<View>(R.id.playerLayout).visibility = View.GONE
                    }
                    if (fragmentArray[1] is SearchFragment) {
                        (fragmentArray[1] as SearchFragment).apply {
                            categoriesArrayList.clear()
                            Category.CREATOR
                            // The category chips are rebuilt each time Search opens. An "All"
                            // entry with ID -1 comes first, followed by categories from memory
                            // whose ID is neither 0 nor 1000 or above. For example, IDs 0, 7 and
                            // 1500 leave All followed by 7. The list then passes through
                            // BaseHelper.removeDuplicates.
                            val allCats = Category(-1, this@HomeActivity.getString(R.string.string_all), "", "", RealmList<Podcast>())
                            categoriesArrayList.add(allCats)
                            APIDataHandler.Read.readCategoriesFromMemory().forEach { aCategory ->
                                if (aCategory.categoryID != 0 && aCategory.categoryID < 1000) {
                                    categoriesArrayList.add(aCategory)
                                }
                            }
                            categoriesArrayList = BaseHelper.removeDuplicates(categoriesArrayList)
                            if (!categoriesArrayList.isNullOrEmpty()) {
                                // The filter list lives in fragment_search; the activity lookup finds it in the fragment's view
                                this@HomeActivity.findViewById<RecyclerView>(R.id.filterRecyclerView).adapter = CategoryFilterAdapter(categoriesArrayList, searchFragment = this)
                                this@HomeActivity.findViewById<RecyclerView>(R.id.filterRecyclerView).layoutManager = LinearLayoutManager(this@HomeActivity, LinearLayoutManager.HORIZONTAL, false)
                                // The cache size equals the category count, so RecyclerView can
                                // keep one cached view per chip off screen.
                                this@HomeActivity.findViewById<RecyclerView>(R.id.filterRecyclerView).setItemViewCacheSize((fragmentArray[1] as SearchFragment).categoriesArrayList.size)
                                this@HomeActivity.findViewById<RecyclerView>(R.id.filterRecyclerView).adapter!!.notifyDataSetChanged()
                                // loadCache here is the SearchFragment's method, since the
                                // fragment is the receiver of apply. The filter row is then
                                // hidden, so its adapter is ready but not shown.
                                loadCache()
                                this@HomeActivity.findViewById<RecyclerView>(R.id.filterRecyclerView).visibility = View.GONE
                            }
                        }
                    }
                    fragmentTransit.apply {
                        show(fragmentArray[1])
                        hide(fragmentArray[0])
                        hide(fragmentArray[2])
                        commit()
                    }
                }
            }
            true
        }

        // The profile pager is refilled on every resume. If the profile fragment is the one
        // showing, the player bar is hidden to match the profile tab.
        if (fragmentArray[2] is ProfileFragment) {
            (fragmentArray[2] as ProfileFragment).fillViewPager()
            if (fragmentArray[2].isVisible) {
                findViewById<View>(R.id.playerLayout).visibility = View.GONE
            }
        }
        if (fragmentArray[0] is HomeFragment) {
            (fragmentArray[0] as HomeFragment).apply {
                // This restores the home list to the last pressed row; requireView throws if the
                // fragment's view has not been created yet.
                requireView().findViewById<RecyclerView>(R.id.homeFragmentRecyclerView).scrollToPosition(lastPressedPosition)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AudioPlayerV2Engine.currentActivity = this
        Helper.hideSoftKeyboard(this)
        (fragmentArray[1] as SearchFragment).requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
        // Home data is re-curated only when the session data is empty, the app is past its initial
        // startup and no reload flag is pending. The loader is shown and the error layout hidden
        // before curation starts.
        if (fragmentArray[0] is HomeFragment) {
            val sessionArray = APIMemoryV2.currentSessionData
            if (sessionArray.isNullOrEmpty() && !TempMemory.initialStartUp && !TempMemory.shouldReloadUntimePlaylist) {
                (fragmentArray[0] as HomeFragment).requireView().findViewById<LottieAnimationView>(R.id.loaderView).visibility = View.VISIBLE
                (fragmentArray[0] as HomeFragment).requireView().findViewById<View>(R.id.errorLayout).visibility = View.GONE
                (fragmentArray[0] as HomeFragment).curateMainData()
            }
        }
        // When the queue is empty but a last-played episode is cached, the saved position is
        // restored. Index 0 of the result is the position and index 1 is the fraction played. For
        // example, 0.5 seeks to the position, while 0.995 or a position of -1 does nothing. Any
        // exception leaves the player as it was.
        if (AudioPlayerV2Engine.episodesToPlay.isEmpty() && !RealmManager.Get.Episodes.lastPlayedEpisode.isEmpty()) {
            runOnUiThread {
                val lastPlayedData = AudioPlayerV2Engine.loadLastEpisodeFromCache(this, true)
                try {
                    val position = lastPlayedData[0].toInt()
                    val percentDone = lastPlayedData[1]
                    Log.i("CyronixLastPosition", position.toString())
                    if (position != -1 && percentDone < .99) {
                        AudioPlayerV2Engine.loadCurrentEpisodeAndSeekTo(position)
                        // If a notification generator exists, its notification is cancelled and
                        // NotificationService receives the stopforeground action.
                        if (AudioPlayerV2Engine.notificationGenerator != null) {
                            AudioPlayerV2Engine.notificationGenerator!!.cancelNotification(this)
                            val serviceIntent = Intent(this, NotificationService::class.java)
                            serviceIntent.action = "com.cyronix.app.stopforeground"
                            this.startService(serviceIntent)
                        }
                    }
                } catch (ex: Exception) {
                }
            }
        }

        // A non-empty queue binds the mini player view to this activity's layout again on every
        // resume.
        if (!AudioPlayerV2Engine.episodesToPlay.isEmpty()) {
            AudioPlayerV2Engine.currentActivity = this
            findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE
            MiniAudioPlayerV2.initializeView(findViewById(R.id.playerLayout))
        } else if (AudioPlayerV2Engine.episodesToPlay.isEmpty() && RealmManager.Get.Episodes.lastPlayedEpisode.isEmpty()) {
            Log.i("[Cyronix]", "No episodes to play")
        }
    }

    /**
     * From any other tab, back selects home through the tab bar, which runs the tab listener. On
     * the home tab, the first press warns and sets shouldExit for 5 seconds. A second press within
     * that time moves the task to the back without finishing the activity.
     */
    override fun onBackPressed() {
        if (findViewById<BottomNavigationView>(R.id.tabBar).selectedItemId != R.id.tab_home) {
            findViewById<BottomNavigationView>(R.id.tabBar).selectedItemId = R.id.tab_home
        } else if (!shouldExit) {
            createMessage(this@HomeActivity, "Notice", "Press back again to exit")
            shouldExit = true
            Handler().postDelayed({
                shouldExit = false
            }, 5000)
        } else {
            moveTaskToBack(true)
        }
    }

    /**
     * Leaving while on the profile tab keeps the player bar hidden.
     */
    override fun onPause() {
        super.onPause()
        if (findViewById<BottomNavigationView>(R.id.tabBar).selectedItemId == R.id.tab_profile) {
            findViewById<View>(R.id.playerLayout)?.visibility = View.GONE
        }
    }


    /**
     * Results go first to the Facebook callback manager. Unless the profile tab is selected, they
     * also go to every child fragment of the primary navigation fragment. On the profile tab the
     * player bar is hidden.
     */
    @SuppressLint("RestrictedApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        callbackManager!!.onActivityResult(requestCode, resultCode, intent)
        if (findViewById<BottomNavigationView>(R.id.tabBar).selectedItemId != R.id.tab_profile) {
            supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments?.forEach { fragment ->
                fragment.onActivityResult(requestCode, resultCode, intent)
            }
        }
        if (findViewById<BottomNavigationView>(R.id.tabBar).selectedItemId == R.id.tab_profile) {
            findViewById<View>(R.id.playerLayout)?.visibility = View.GONE
        }
    }
}

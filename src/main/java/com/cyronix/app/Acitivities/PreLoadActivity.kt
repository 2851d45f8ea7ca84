/*
 * Acts as the launch screen that decides where the app goes next. onCreate reads the launch intent
 * (player flag, universal link, notification flag), sets up logging and cache settings, and
 * restores cached home data into APIMemoryV2; onPostResume then runs launchSequence on every
 * resume. launchSequence applies the stored language, starts the exit service, may upload pending
 * analytics episodes, and sends a stored user either through handleDeepLink or to HomeActivity,
 * fetching home data first when none is cached. With no stored user it shows the language picker
 * instead. handleDeepLink turns the link path into a JSON body for the universal-link API, then
 * opens HomeActivity either as a view or with the player loaded.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.cyronix.app.R
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.MenuActivity.MenuActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.MenuOption
import com.cyronix.app.Services.ExitService
import com.cyronix.app.Widget.CyronixWidget
import com.flurry.android.FlurryAgent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIHelper
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.ObjectType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.json.JSONObject
import java.io.File
import java.util.Locale

class PreLoadActivity : AppCompatActivity() {

    /**
     * Read from the launch intent in onCreate and passed on as the "shouldOpenPlayer" extra to
     * every HomeActivity launch, except the one that follows a failed universal link.
     */
    var shouldOpenPlayer = false

    /**
     * Only reads state and prepares memory; all navigation happens later in launchSequence, which
     * onPostResume calls after this has filled data, isNotification and shouldOpenPlayer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_load)

        intent?.run {
            shouldOpenPlayer = getBooleanExtra("shouldOpenPlayer", false)
        }

        // statusBarColor and navigationBarColor exist from API 21, and they only take effect once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.darkAlternative)
        }
        // Any failure while reading the extra is swallowed, which leaves data null so
        // launchSequence treats the launch as having no link.
        try {
            data=intent?.getParcelableExtra("universalLink")
        }
        catch (e:Exception){}

        // A missing extra gives false, and isNotification then only picks which analytics event
        // name a deep link is logged under.
        try {
            intent?.let {
                isNotification=it.getBooleanExtra("isNotification", false)
            }
        }
        catch (e:Exception){}

        if(DeveloperOptions.enableAnalyticsLogging)
        {
            FlurryAgent.Builder()
                .withLogEnabled(true)
                .withLogLevel(Log.VERBOSE)
                .build(this, CyronixKeys.flurryKey)
        }

        // Runs before the RealmManager reads below and before launchSequence opens Realm, with
        // TempMemory.realmSchemaVersion as the schema version.
        Helper.setCacheSettings(this, TempMemory.realmSchemaVersion)

        // Skipped when session data is already in memory, so a relaunch in the same process keeps
        // the current list instead of appending the cache again. If nothing is cached, the list
        // stays empty and launchSequence fetches it from the API.
        if (APIMemoryV2.currentSessionData.isNullOrEmpty()) {
            // Restore the last cached session of every section, gathered in the order it was saved
            // (each type is fetched once, with all of its rows)
            for(item in RealmManager.Get.Classifiers.getSessionOrder().distinctBy { it.itemType }){
                val typeAndShape = APIHelper.getTypeAndShape(item.itemType)
                APIMemoryV2.currentSessionData.addAll(RealmManager.Get.Session.fetchLastSession(typeAndShape.second as HomeViewDataType))
                APIMemoryV2.userSubscriptionsPlaylist = TempMemory.subscriptionPlaylist as Playlist?

            }
        }
    }

    /**
     * Called on every resume, so each return to this screen re-runs the directory check, service
     * start, analytics upload and navigation. The Realm opened here is closed on both exit paths,
     * at the early return and at the end.
     */
    private fun launchSequence() {
        val realm = Realm.getDefaultInstance()

        // Create the downloads directory if it doesn't exist
        val Root = File(getExternalFilesDir(null)!!.absolutePath + "/Downloads")
        if (!Root.exists() && !Root.isDirectory) {
            Log.i("Cyronix","Creating downloads folder")
            // mkdir creates only this one level; its parent is the app's external files directory,
            // which getExternalFilesDir has already created.
            Root.mkdir()
        }

        val appSettings = realm.where(AppSettings::class.java).findFirst()

        // On first run a settings row with English is stored inside a transaction, as Realm needs
        // for writes. loadCorrectLanguage is skipped then, so TempMemory.chosenLanguage is not set
        // on that launch.
        if (appSettings == null) {
            realm.executeTransaction {
                val freshSettings = AppSettings().apply {
                    selectedAppLanguage = "English"
                }
                realm.copyToRealm(freshSettings)
            }
        } else { //Language already exists. Load it.
            loadCorrectLanguage()
        }

        // Any exception from starting the service or updating the widget is discarded so that
        // routing below still runs.
        try {
            startService(Intent(this, ExitService::class.java))
            CyronixWidget.sendAction(CyronixWidget.updateWidgetTag, this)

        } catch (x: Exception) {
        }

        if (RealmManager.Get.Episodes.getAnalyticsEpisodes().isNotEmpty()) {
            val userResults = realm.where(UserInfoDB::class.java).findAll()
            if (userResults.isNotEmpty()) {
                val userCredentials = realm.where(UserInfoDB::class.java).findFirst()

                // A user counts as a guest when its ID is below 1 and both names are empty
                // strings. Guests get no user-tagged analytics for deep links.
                if (userCredentials != null && userCredentials.userID < 1 && userCredentials.firstName == "" && userCredentials.lastName == ""){
                    TempMemory.isGuest = true
                }

                // The upload is not awaited and its success and error values are ignored; each
                // episode returned is written back through RealmManager, while routing continues
                // at once.
                APICallsV2.Post.sendUserAnalytics { success, code, error, episodes ->
                    episodes?.forEach {
                        RealmManager.Public.setObject(it)
                    }
                }

                if (userResults.isNotEmpty()) {
                    // A universal link takes priority over the normal home launch; handleDeepLink
                    // does its own navigation.
                    if (data != null) {
                        val deeplinkedURL= data!!.toString()

                        val dataThatWereDeeplinked = Uri.parse(deeplinkedURL)
                        handleDeepLink(dataThatWereDeeplinked)

                        if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {

                            val currentUserCredentials = RealmManager.Get.UserPreferences.userCredentials

                            FlurryAgent.setUserId(currentUserCredentials.userID.toString())

                            // The same user ID and email are sent twice, as a map for Flurry and
                            // as JSON for Mixpanel, which also gets the full link.
                            val eventParams = mapOf( "User" to currentUserCredentials?.userID.toString(),
                                "Email" to currentUserCredentials?.userEmail)

                            val mixpanel =
                                MixpanelAPI.getInstance(this.applicationContext, CyronixKeys.mixpanelKey)

                            val props = JSONObject()
                            props.put("User", currentUserCredentials.userID.toString())
                            props.put("Email", currentUserCredentials.userEmail)
                            props.put("Link", data.toString())

                            if(isNotification){
                                FlurryFunctions.sendFlurryEventWithParams(this.applicationContext,"User tapped notification",eventParams)
                                mixpanel.track("User tapped notification ", props)
                            } else {
                                FlurryFunctions.sendFlurryEventWithParams(this.applicationContext,"User entered universal link",eventParams)
                                mixpanel.track("User entered universal link", props)
                            }
                        }

                    }
                    else if(APIMemoryV2.currentSessionData.isEmpty()){


                        // Reached only when onCreate found no cached session. The callback hops to
                        // the UI thread before touching the activity; a null result keeps the
                        // empty list but still opens HomeActivity.
                        APICallsV2.Post.curateMainDataDynamically(){success, info, sessionSummaries,
                                                                    homeViewableItems ->
                            runOnUiThread {
                                if (homeViewableItems != null) {
                                    APIMemoryV2.currentSessionData = homeViewableItems
                                }
                                val intent = Intent(this@PreLoadActivity, HomeActivity::class.java)
                                intent.putExtra("shouldOpenPlayer", shouldOpenPlayer)
                                startActivity(intent)

                            }
                        }

                    }
                    else{
                        val intent = Intent(this@PreLoadActivity, HomeActivity::class.java)
                        intent.putExtra("shouldOpenPlayer", shouldOpenPlayer)
                        startActivity(intent)

                    }

                } else {
                    // No user stored yet, make them choose the language
                    val names = listOf("English", "العربية")
                    val icons = listOf<MenuOption>(MenuOption.englishLang, MenuOption.arabicLang)
                    MenuActivity.updateRecyclerView(names, icons, this, findViewById<ConstraintLayout>(R.id.rootView), position = -1)

                    findViewById<TextView>(R.id.welcomeText).visibility = View.VISIBLE
                }
                // Closes this method's Realm before the early return, because the final close
                // below is not reached from here.
                realm.close()
                return
            }
        }

        // Same guest check and routing as above, for launches with no pending analytics episodes.
        if (realm.where(UserInfoDB::class.java).findAll().isNotEmpty()) {
            val userCredentials = realm.where(UserInfoDB::class.java).findFirst()

            if (userCredentials != null && userCredentials.userID < 1 && userCredentials.firstName == "" && userCredentials.lastName == "") {
                TempMemory.isGuest = true
            }

            if (data != null) {
                val deeplinkedURL= data!!.toString()

                val dataThatWereDeeplinked = Uri.parse(deeplinkedURL)
                handleDeepLink(dataThatWereDeeplinked)

                if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {

                    val currentUserCredentials = RealmManager.Get.UserPreferences.userCredentials

                    FlurryAgent.setUserId(currentUserCredentials.userID.toString())

                    val eventParams = mapOf( "User" to currentUserCredentials?.userID.toString(),
                        "Email" to currentUserCredentials?.userEmail)

                    val mixpanel =
                        MixpanelAPI.getInstance(this.applicationContext, CyronixKeys.mixpanelKey)

                    val props = JSONObject()
                    props.put("User", currentUserCredentials.userID.toString())
                    props.put("Email", currentUserCredentials.userEmail)
                    props.put("Link", data.toString())

                    if(isNotification){
                        FlurryFunctions.sendFlurryEventWithParams(this.applicationContext,"User tapped notification",eventParams)
                        mixpanel.track("User tapped notification ", props)
                    }else
                    {
                        FlurryFunctions.sendFlurryEventWithParams(this.applicationContext,"User entered universal link",eventParams)
                        mixpanel.track("User entered universal link", props)
                    }
                }



            } else if (APIMemoryV2.currentSessionData.isEmpty()) {
                // Fetches home data only when nothing was restored from cache, then opens
                // HomeActivity from the UI thread even if the result is null.
                APICallsV2.Post.curateMainDataDynamically(){success, info, sessionSummaries,
                                                            homeViewableItems ->
                    runOnUiThread {
                        if (homeViewableItems != null) {
                            APIMemoryV2.currentSessionData = homeViewableItems
                        }
                        val intent = Intent(this@PreLoadActivity, HomeActivity::class.java)
                        intent.putExtra("shouldOpenPlayer", shouldOpenPlayer)
                        startActivity(intent)

                    }
                }
            } else {
                val intent = Intent(this@PreLoadActivity, HomeActivity::class.java)
                intent.putExtra("shouldOpenPlayer", shouldOpenPlayer)
                startActivity(intent)

            }
        } else {
            // No user stored yet, make them choose the language
            val names = listOf("English", "العربية")
            val icons = listOf<MenuOption>(MenuOption.englishLang, MenuOption.arabicLang)
            MenuActivity.updateRecyclerView(names, icons, this, findViewById<ConstraintLayout>(R.id.rootView), position = -1)

            findViewById<TextView>(R.id.welcomeText).visibility = View.VISIBLE
        }
        realm.close()
    }

    /**
     * Lets numbers and booleans go into the JSON unquoted and quotes everything else: "42" or
     * "-1.5" stay as they are, "true" stays a boolean, and "abc" becomes "abc" wrapped in quotes
     * with escaping.
     */
    private fun jsonLinkValue(value: String): String =
        if (value.matches(Regex("-?\\d+(\\.\\d+)?")) || value == "true" || value == "false") value
        else JSONObject.quote(value)

    /**
     * Path layout: the first item names the link route and the rest are key/value pairs. Example:
     * "/podcast/id/12/type/1" gives route "podcast" and body { "id":12,"type":1} with typeIsView
     * true.
     */
    private fun handleDeepLink(data: Uri) {
        val pathItems: MutableList<String> = ArrayList()
        val pathItemsString = data.path?.split("/")
        if (pathItemsString != null) for (path in pathItemsString) pathItems.add(path)

        // remove drops only the first empty string, the one from the leading slash; a trailing
        // slash leaves an empty last item, which then counts as a path item.
        pathItems.remove("")
        if (pathItems.isNotEmpty()) Log.i("CyronixDeepLink", pathItems[0])

        val realm = Realm.getDefaultInstance()
        val hasUser = realm.where(UserInfoDB::class.java).findFirst()!=null
        realm.close()

        // Re-checks for a stored user with its own short-lived Realm; without one, the language
        // picker is shown instead of following the link.
        if(hasUser) {

            // An odd count (route plus whole pairs) is padded with "0" so the last real pair no
            // longer sits at the end. Example: [podcast,id,12,type,1] becomes six items, and the
            // "type" check below can read indexes 3 and 4.
            if (pathItems.size >= 3 && pathItems.size % 2 != 0) {
                pathItems.add("0")
            }

            //if it's an even number, parse it
            if (pathItems.size >= 4 && pathItems.size % 2 == 0) {
                var jsonString = "{ "

                var i = 0
                // Walks every index but writes only at odd ones, pairing item i as key with item
                // i+1 as value. Index 0, the route, is never written, and a final unpaired item
                // (the "0" pad) is left out.
                while (i <= pathItems.size - 2) {
                    val i2 = i + 1
                    //write the "key":"value", bit
                    if (i % 2 != 0) {
                        Log.i("UniversalLink", pathItems[i] + ":" + pathItems[i2])
                        jsonString += JSONObject.quote(pathItems[i]) + ":" + jsonLinkValue(pathItems[i2])
                        //if we are not on the last object add a comma
                        if ((pathItems.size - i) > 3) {
                            jsonString += ","
                        }
                    }
                    i = i2
                }
                jsonString += "}"
                Log.i("Cyronix",jsonString)

                var typeIsView = false

                // With the padding in place these indexes hold the last real pair, so a link
                // ending in /type/1 marks the result to be opened as a view instead of played.
                if (pathItems[pathItems.lastIndex - 1] == "1" && pathItems[pathItems.lastIndex - 2] == "type") {
                    typeIsView = true
                }

                // Sends the route (first path item) and the built JSON; the callback runs off the
                // UI thread, so every UI step is posted back with runOnUiThread.
                APICallsV2.UniversalLinking.processUniversalLink(
                    pathItems[0],
                    jsonString, typeIsView
                ) { success, dataSource, err, dataViewable, playlist ->
                    runOnUiThread {
                        if (!success && err != null) {
                            createMessage(
                                this,
                                getString(R.string.oh_oh),
                                err
                            )
                        }
                        if (success) {
                            val audioPlayerEngine = AudioPlayerV2Engine
                            // A view-type link or a result with no episodes opens HomeActivity
                            // with the playlist or episode list stored in APIMemoryV2. A playlist
                            // wins when both are returned.
                            if (typeIsView || dataViewable == null) {

                                Log.i("UniversalLink", "Will open as view")

                                if (playlist != null) {
                                    APIMemoryV2.universalCuratedPlaylist = playlist
                                } else if (dataViewable != null) {
                                    APIMemoryV2.universalCuratedPodcastEpisodes = dataViewable
                                }

                                val redirectIntent = Intent(this, HomeActivity::class.java)
                                redirectIntent.putExtra("shouldStartPlayer", false)
                                redirectIntent.putExtra("shouldOpenPlayer", shouldOpenPlayer)
                                startActivity(redirectIntent)

                            } else {
                                // Load the episodes into the player
                                RealmManager.Clear.clearItemType(
                                    ObjectType.episode.ordinal,
                                    DirectoryType.analytics.ordinal
                                )
                                audioPlayerEngine.loadEpisodesToPlayer(
                                    dataViewable,
                                    this,
                                    false
                                )
                                val setCurrentPlayingData = Intent(this, HomeActivity::class.java)
                                setCurrentPlayingData.putExtra("shouldStartPlayer", true)
                                setCurrentPlayingData.putExtra("shouldOpenPlayer", shouldOpenPlayer)
                                startActivity(setCurrentPlayingData)

                            }
                        } else {
                            // A failed link still leaves this screen, but without the
                            // shouldOpenPlayer extra. The error text is shown before this.
                            startActivity(Intent(this, HomeActivity::class.java))
                        }
                    }
                }
            } else {
                val intent = Intent(this@PreLoadActivity, HomeActivity::class.java)
                intent.putExtra("shouldOpenPlayer", shouldOpenPlayer)
                startActivity(intent)
            }
        }

        else{
            // No user stored yet, make them choose the language
            val names = listOf("English", "العربية")
            val icons = listOf<MenuOption>(MenuOption.englishLang,MenuOption.arabicLang)
            MenuActivity.updateRecyclerView(names, icons, this, findViewById<ConstraintLayout>(R.id.rootView), position = -1)

            findViewById<TextView>(R.id.welcomeText).visibility = View.VISIBLE
        }
    }

    /**
     * Maps the stored language name to a locale; only "English" and "Arabic" change it, and any
     * other value only updates TempMemory.chosenLanguage. The change is applied to the base
     * context's resources, so the string lookups made afterwards use it.
     */
    private fun loadCorrectLanguage() {

        val realm = Realm.getDefaultInstance()
        val appSettings = realm.where(AppSettings::class.java).findFirst()

        appSettings?.let {
            val langSetting = it.selectedAppLanguage
            TempMemory.chosenLanguage = langSetting

            when (langSetting) {
                "English" -> {
                    val locale = Locale("en")
                    Locale.setDefault(locale)
                    val config = Configuration()
                    config.locale = locale
                    baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
                }

                "Arabic" -> {
                    val locale = Locale("ar")
                    Locale.setDefault(locale)
                    val config = Configuration()
                    config.locale = locale
                    baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
                }
            }
        }
        realm.close()
     }

    /**
     * Universal link taken from the launch intent in onCreate; when it is non-null, launchSequence
     * passes it to handleDeepLink instead of opening home directly.
     */
    var data: Uri?= null;

    var isNotification = false

    /**
     * Runs launchSequence here rather than in onCreate, so navigation starts once the activity is
     * fully resumed and runs again on each later resume.
     */
    override fun onPostResume() {
        super.onPostResume()

        launchSequence()
    }
}

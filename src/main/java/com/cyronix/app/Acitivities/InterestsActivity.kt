/*
 * Lets the user pick interests shown as chips, and requires at least three picks before saving.
 * Interests come from the Realm cache, or from a server GET when the cache is empty. The user's
 * saved interests and sub-interests are then preselected through collections reached through
 * InterestsChipAdapter's class, which the adapter and this activity share. On done, the picks are
 * sent with a PUT and the cache is refreshed with a GET. After that, first-time setup opens
 * HomeActivity, while edit mode rewrites the local picks and returns. rvInterests must have its
 * layout manager before selectUserInterets runs, since that method assigns its adapter through it.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Adapters.InterestsChipAdapter
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.createMessage
import com.flurry.android.FlurryAgent
import com.cyronix.app.R
import com.marozzi.roundbutton.RoundButton
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.InterestCache
import com.torvirel.cache.CacheV2.Tables.SubInterestCache
import com.torvirel.cache.CacheV2.Tables.UserInterestCache
import com.torvirel.cache.CacheV2.Tables.UserSubInterestCache

import io.realm.Realm

import java.io.ByteArrayOutputStream

import org.json.JSONObject

class InterestsActivity : AppCompatActivity() {

    companion object {
        /**
         * Lives in the companion object, so it is shared across instances and outlives any one
         * activity; onCreate sets it before any adapter is assigned, and every later use
         * dereferences it with !!.
         */
        var rvInterests: RecyclerView? = null
    }

    /**
     * Name of the boolean intent extra read in onCreate; when the extra is absent the value is
     * false, which selects the first-time setup flow.
     */
    private var KEY_IS_USER_EDITING = "userEditKey"

    /**
     * Decides the title, the back button's visibility, whether back navigation works at all, and
     * whether done leads to HomeActivity or saves locally and returns.
     */
    var isUserEditing: Boolean = false
    /**
     * Handed to every InterestsChipAdapter built here; selectUserInterets inserts sub-interest
     * chips into this same list in place, so it is not only the cached interests.
     */
    var allInterests = arrayListOf<InterestCache>()
    private var allSubInterests = arrayListOf<SubInterestCache>()
    private var userInterests = arrayListOf<UserInterestCache>()

    /**
     * Reassigned from Realm.getDefaultInstance in onCreate, saveInterest and selectUserInterets;
     * each method queries through the instance it just fetched.
     */
    private var realm: Realm? = null

    private var spinnerLayer: RelativeLayout? = null
    private var backBtn: ImageButton? = null
    private var doneBtn: RoundButton? = null
    private lateinit var titleTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interests)

        // statusBarColor exists only from API 21, and the system bar flag is needed for the color
        // to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorCyronixCoolGray)
        }

        spinnerLayer = findViewById(R.id.pageLoadingLayer)
        backBtn = findViewById(R.id.imageButton)

        rvInterests = findViewById<View>(R.id.interestRecycleView) as RecyclerView
        doneBtn = findViewById(R.id.btnDoneInterests)
        titleTextView = findViewById(R.id.titleTextView)

        isUserEditing = intent.getBooleanExtra(KEY_IS_USER_EDITING, false)

        allInterests = RealmManager.Get.UserPreferences.interests
        // sortedBy returns a read-only List ordered by name, so it is wrapped in an ArrayList to
        // allow the later insertions of sub-interest chips.
        allInterests = ArrayList(allInterests.sortedBy { it.interestName })
        allSubInterests = RealmManager.Get.UserPreferences.subInterests
        userInterests = RealmManager.Get.UserPreferences.getUserInterests()

        realm = Realm.getDefaultInstance()

        if (isUserEditing) {
            FlurryFunctions.sendFlurryEvent(this, "[Android] Editing Interests")
            titleTextView.text = resources.getText(R.string.edit_your_interests)
            backBtn!!.visibility = View.VISIBLE
            doneBtn!!.text = getString(R.string.done)
        }

        // Chips are centred in each row and at most eight fit in one row.
        val chipsLayoutManager = ChipsLayoutManager.newBuilder(this)
                .setGravityResolver { Gravity.CENTER_HORIZONTAL }
                .setScrollingEnabled(true)
                .setMaxViewsInRow(8)
                .setOrientation(1)
                .setRowStrategy(2)
                .withLastRow(true)
                .build()

        rvInterests!!.layoutManager = chipsLayoutManager

        // First setup with an empty cache fetches from the server and shows no preselection; a
        // filled cache preselects from it; edit mode with an empty cache falls to the last branch,
        // which checks the user tables before fetching.
        if (!isUserEditing && allInterests.isEmpty()) {
            // The selection is reached through the adapter class rather than an instance, so stale
            // picks from an earlier screen are dropped before the fresh list is shown.
            InterestsChipAdapter.interestSelected.clear()
            APICallsV2.General.accessUserData(
                    FuelCallMethod.Get
            ) { status, statusCode, message, objects ->
                objects?.forEach { fetchedObject ->
                    RealmManager.Public.setObject(fetchedObject)
                }

                // Returned objects are written to the cache before this check, so even a failed
                // call can leave partial data stored; only success rebuilds the list.
                if (status) {
                    // Views and the adapter are touched here, so the work is posted to the main
                    // thread rather than run on the callback's thread.
                    runOnUiThread {
                        allInterests = RealmManager.Get.UserPreferences.interests
                        allInterests = ArrayList(allInterests.sortedBy { it.interestName })
                        allSubInterests = RealmManager.Get.UserPreferences.subInterests
                        userInterests = RealmManager.Get.UserPreferences.getUserInterests()

                        val interestAdapter = InterestsChipAdapter(allInterests)

                        rvInterests!!.adapter = interestAdapter
                        rvInterests!!.adapter!!.notifyDataSetChanged()

                        // Analytics are sent only when logging is enabled and the user is not a
                        // guest; Flurry and Mixpanel both get the same user ID and email under the
                        // event name "Edited Interests".
                        if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                            val userCredentials = RealmManager.Get.UserPreferences.userCredentials

                            FlurryAgent.setUserId(userCredentials.userID.toString())

                            FlurryFunctions.sendFlurryEventWithParams(
                                    applicationContext,
                                    "Edited Interests",
                                    mapOf(
                                            "User" to userCredentials.userID.toString(),
                                            "Email" to userCredentials.userEmail
                                    )
                            )

                            val mixPanel = MixpanelAPI.getInstance(
                                    this@InterestsActivity.applicationContext,
                                    CyronixKeys.mixpanelKey
                            )

                            val props = JSONObject()

                            props.put("User", userCredentials.userID.toString())
                            props.put("Email", userCredentials.userEmail)

                            mixPanel.track("Edited Interests", props)
                        }
                    }
                }
            }
        } else if (allInterests.isNotEmpty()) {
            // selectUserInterets already sets an adapter; this one is built over the same
            // allInterests, which by now holds the inserted sub-interest chips.
            selectUserInterets()

            val interestAdapter = InterestsChipAdapter(allInterests)

            rvInterests!!.adapter = interestAdapter
            rvInterests!!.adapter!!.notifyDataSetChanged()
        } else {
            // Reached only in edit mode with an empty interest list; this first call shows an
            // adapter over the still-empty list until data is available.
            selectUserInterets()

            val interests = RealmManager.Get.UserPreferences.interests
            val interestsCopy = ArrayList<InterestCache>()
            for (interest in interests) {
                interestsCopy.add(interest)
            }
            ArrayList(interestsCopy.sortedBy { it.interestName })

            // Both user tables are queried so the checks below can tell whether the user's picks
            // are already cached.
            val userInterestResults = realm!!.where(UserInterestCache::class.java).findAll()
            val userSubInterestResults = realm!!.where(UserSubInterestCache::class.java).findAll()

            // The interests or the user's picks are not cached yet, so fetch them before marking the selection
            if (interests.isEmpty() || userInterestResults.isNullOrEmpty()) {
                // The server is asked when the interest cache or both user tables are empty.
                // Otherwise the selection is built from the cache.
                if (interests.isEmpty() || userSubInterestResults.isNullOrEmpty()) {
                    APICallsV2.General.accessUserData(
                            FuelCallMethod.Get
                    ) { status, statusCode, message, objects ->
                        objects?.forEach { fetchedObject ->
                            RealmManager.Public.setObject(fetchedObject)
                        }

                        if (status) {
                            runOnUiThread {
                                // Only allInterests is reloaded here; selectUserInterets reads the
                                // user's picks straight from Realm, so the fresh cache writes
                                // above are enough.
                                allInterests = ArrayList(RealmManager.Get.UserPreferences.interests.sortedBy { it.interestName })
                                selectUserInterets()
                            }
                        }
                    }
                } else {
                    selectUserInterets()
                }
            } else {
                selectUserInterets()
            }
        }

        findViewById<Button>(R.id.btnDoneInterests).setOnClickListener {
            // The count is the size of interestSelected, which can include sub-interest IDs; for
            // example, two picks show the warning and three start the upload.
            if (InterestsChipAdapter.interestSelected.size >= 3) {
                // The spinner is hidden again only on failure paths; on success the screen is left
                // or closed instead.
                spinnerLayer!!.visibility = View.VISIBLE
                // Set before the upload starts, so it is already true whether or not the upload
                // succeeds.
                TempMemory.shouldReloadUntimePlaylist = true

                // If user has selected at least 3 interests it will allow them to click done button and will make the API call to save the interests
                APICallsV2.General.accessUserData(
                        FuelCallMethod.Put,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        InterestsChipAdapter.interestSelected
                ) { uploadStatus, uploadStatusCode, uploadMessage, uploadObjects ->
                    if (!uploadStatus) {
                        runOnUiThread {
                            spinnerLayer!!.visibility = View.GONE
                            if (uploadMessage != null) {
                                createMessage(
                                        this,
                                        getString(R.string.oh_oh),
                                        uploadMessage
                                )
                            }
                        }
                        // Ends the callback so no GET is sent after a failed PUT.
                        return@accessUserData
                    }
                    APICallsV2.General.accessUserData(
                            FuelCallMethod.Get
                    ) { downloadStatus, downloadStatusCode, downloadMessage, downloadObjects ->
                        downloadObjects?.forEach { fetchedObject ->
                            RealmManager.Public.setObject(fetchedObject)
                        }

                        // Success needs both the PUT and the re-download's status. The GET runs
                        // only after a successful PUT, so the cache reflects the server afterwards.
                        runOnUiThread {
                            if (downloadStatus) {
                                if (!isUserEditing) {
                                    // Navigation happens whatever status the curation call
                                    // reports; only a non-null sessionData replaces the current
                                    // session, and finish keeps back from returning to this
                                    // screen.
                                    APICallsV2.Post.curateMainDataDynamically { status, statusCode, message, sessionData ->
                                        if (sessionData != null) {
                                            APIMemoryV2.currentSessionData = sessionData
                                        }

                                        TempMemory.isGuest = false

                                        val sendEm = Intent(this@InterestsActivity, HomeActivity::class.java)
                                        startActivity(sendEm)
                                        finish()
                                    }
                                } else {
                                    TempMemory.shouldReloadUntimePlaylist = true

                                    // saveInterest rewrites the local user picks from the
                                    // selection; onBackPressed then closes the screen because
                                    // isUserEditing is true here.
                                    saveInterest()
                                    onBackPressed()
                                }
                            } else {
                                runOnUiThread {
                                    // The spinner is hidden so the user can retry. A failed
                                    // download with no message shows nothing.
                                    spinnerLayer!!.visibility = View.GONE
                                    if (downloadMessage != null) {
                                        createMessage(
                                                this,
                                                getString(R.string.oh_oh),
                                                downloadMessage
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // If user has not selected enough interests this alert will prompt user to select at least 3 interests to click done button
                createMessage(this, getString(R.string.watch_out), getString(R.string.choose_interests))
            }
        }
    }

    /**
     * Rebuilds UserInterestCache from the current selection: all existing rows are removed, then
     * each selected ID is looked up among the cached interests and copied over when found. IDs
     * with no match in InterestCache, such as sub-interest IDs, add no row. The search is a nested
     * loop over selections and cached interests, and each match writes in its own transaction.
     */
    fun saveInterest() {
        realm = Realm.getDefaultInstance()

        val interestCacheCobject = realm!!.where(InterestCache::class.java).findAll()
        val pickedInterestObject = realm!!.where(UserInterestCache::class.java).findAll()
        // The delete transaction runs only when rows exist, so an empty table needs no write.
        if (pickedInterestObject.size != 0) {
            realm!!.executeTransaction {
                realm!!.delete(UserInterestCache::class.java)
            }
        }

        for (i in InterestsChipAdapter.interestSelected.indices) {
            if (interestCacheCobject.size > 0) {
                for (j in interestCacheCobject.indices) {
                    val interestCache = interestCacheCobject[j]

                    // A null cache entry is compared as -1, so it only matches a selected ID of
                    // -1.
                    if ((interestCache?.interestID ?: -1) == InterestsChipAdapter.interestSelected[i]) {
                        val interestCacheRealmObject = UserInterestCache()

                        interestCacheRealmObject.interestID = interestCacheCobject[j]!!.interestID
                        interestCacheRealmObject.interestName = interestCacheCobject[j]!!.interestName
                        interestCacheRealmObject.interestImageURL = interestCacheCobject[j]!!.interestImageURL

                        realm!!.executeTransaction {
                            // copyToRealmOrUpdate overwrites a row with the same primary key, so a
                            // duplicated selected ID leaves one row instead of two.
                            realm!!.copyToRealmOrUpdate(interestCacheRealmObject)
                        }
                    }
                }
            }
        }

        Log.i("CyronixDB", "Interest Cache Refreshed")
    }

    /**
     * Takes a View to fit the click-handler signature and goes through onBackPressed, so it does
     * nothing outside edit mode.
     */
    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    private fun loadDefaultImage(): String {
        val defaultImageBitmap = BitmapFactory.decodeResource(Resources.getSystem(), R.mipmap.user_default_profile)

        return Base64.encodeToString(ByteArrayOutputStream().toByteArray(), Base64.DEFAULT)
    }

    /**
     * Resets the four shared adapter collections and fills the selection from the cached user
     * tables. Each user sub-interest replaces its parent's ID in the selection, and its parent is
     * recorded. For example, saved interest 5 with sub-interest 51 under it turns {5} into {51}
     * and records 5 as a parent. Then every cached sub-interest of a recorded parent is inserted
     * as a chip after that parent, and a new adapter is set.
     */
    private fun selectUserInterets() {
        realm = Realm.getDefaultInstance()

        val interestCacheObjects = realm!!.where(InterestCache::class.java).findAll()
        val subInterestCacheObjects = realm!!.where(SubInterestCache::class.java).findAll()
        val userInterestCacheObjects = realm!!.where(UserInterestCache::class.java).findAll()
        val userSubInterestCacheObjects = realm!!.where(UserSubInterestCache::class.java).findAll()

        // Clearing first keeps picks from an earlier call or screen out of the new selection.
        InterestsChipAdapter.interestSelected.clear()
        InterestsChipAdapter.childChip.clear()
        InterestsChipAdapter.parentChip.clear()
        InterestsChipAdapter.parentOfSelectedChild.clear()

        for (i in userInterestCacheObjects.indices) {
            for (j in interestCacheObjects.indices) {
                val userSelectedInterest = userInterestCacheObjects[i]
                val interestObject = interestCacheObjects[j]

                // Only saved interests still present in InterestCache are selected; a saved ID
                // missing from the cache is skipped.
                if (interestObject?.interestID == userSelectedInterest?.interestID) {
                    if (userSelectedInterest != null) {
                        InterestsChipAdapter.interestSelected.add(userSelectedInterest.interestID)
                    }
                }
            }
        }

        // Without saved sub-interests no parent is recorded, so no sub-interest chips are inserted
        // and the list keeps only the cached interests.
        if (userSubInterestCacheObjects.isNotEmpty()) {
            for (userSelectedSubInterest in userSubInterestCacheObjects) {
                InterestsChipAdapter.interestSelected.add(userSelectedSubInterest.interestID)
                InterestsChipAdapter.interestSelected.remove(userSelectedSubInterest.parentInterestID)
                InterestsChipAdapter.parentOfSelectedChild.add(userSelectedSubInterest.parentInterestID)
            }

            for (subInterestObject in subInterestCacheObjects) {
                for (interestObject in interestCacheObjects) {
                    if (subInterestObject.parentInterestID == interestObject.interestID) {
                        if (InterestsChipAdapter.parentOfSelectedChild.contains(interestObject.interestID)) {
                            // Each sub-interest is copied into a new InterestCache, so the
                            // adapter's single list can hold parents and children alike with their
                            // own colors.
                            val subInterest = InterestCache()

                            subInterest.interestID = subInterestObject.subInterestID
                            subInterest.interestName = subInterestObject.subInterestName
                            subInterest.interestImageURL = subInterestObject.subInterestImageUrl
                            subInterest.interestSelectedColor = subInterestObject.interestSelectedColor
                            subInterest.interestUnselectedColor = subInterestObject.interestUnselectedColor

                            val parentInterest = InterestCache()

                            parentInterest.interestID = interestObject.interestID
                            parentInterest.interestName = interestObject.interestName
                            parentInterest.interestImageURL = interestObject.interestImageURL
                            parentInterest.interestSelectedColor = interestObject.interestSelectedColor
                            parentInterest.interestUnselectedColor = interestObject.interestUnselectedColor

                            // The parent is found in the list by its ID, and the chip goes just after it.
                            allInterests.add(
                                    allInterests.indexOfFirst { it.interestID == parentInterest.interestID } + 1,
                                    subInterest
                            )
                        }
                    }
                }
            }
        }

        // Built after all insertions, so the adapter sees the parents and the inserted
        // sub-interest chips together.
        val interestAdapter = InterestsChipAdapter(allInterests)

        rvInterests!!.adapter = interestAdapter
        rvInterests!!.adapter!!.notifyDataSetChanged()
    }

    /**
     * During first setup back navigation is ignored, so the user can only leave by completing the
     * selection; in edit mode it behaves normally.
     */
    override fun onBackPressed() {
        if (isUserEditing) {
            super.onBackPressed()
        }
    }
}

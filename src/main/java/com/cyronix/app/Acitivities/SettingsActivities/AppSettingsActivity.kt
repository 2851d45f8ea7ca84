/*
 * Runs a settings screen where the user picks an app language and a podcast content language, and
 * opens a list of further options through SettingsAdapter. The choices are held in currentLanguage
 * and currentContentLanguage while the user taps buttons. onPostResume seeds both from TempMemory
 * and the Realm cache, and it loads the cached language rows that the content-language handler
 * searches. The done button applies a changed app language to the locale and saves it, clears
 * session data, sends the content language in a Put, and then reads user data back into Realm. It
 * then either restarts through PreLoadActivity or goes back, and the Realm opened on resume is
 * closed in onDestroy.
 */
package com.cyronix.app.Acitivities.SettingsActivities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.PreLoadActivity
import com.cyronix.app.Acitivities.SettingsActivities.Adapters.SettingsAdapter
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.SettingsOption
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.PodcastLanguageCache

import io.realm.Realm
import io.realm.RealmResults

import java.util.Locale

class AppSettingsActivity: AppCompatActivity() {

    /**
     * Labels passed together with listFunctions to SettingsAdapter in onPostResume; both hold a
     * single entry, for interests.
     */
    var listItems: List<String> = listOf()
    var listFunctions: List<SettingsOption> = listOf(SettingsOption.interests)
    /**
     * App language picked on this screen, "English" or "Arabic"; it starts as
     * TempMemory.chosenLanguage and is compared with it on done to decide whether to restart.
     */
    var currentLanguage: String = ""
    /**
     * Podcast language ID currently selected; it stays -1 until onPostResume reads it from
     * AppSettings, and it is sent as userLanguage in the Put.
     */
    var currentContentLanguage: Int = -1
    var appSettingsCache: AppSettings? = null
    /**
     * Realm results tied to the realm field below; they must be loaded by onPostResume before the
     * content-language buttons are handled, because the handler dereferences them with !!.
     */
    var contentLanguageCache: RealmResults<PodcastLanguageCache>? = null
    /**
     * Opened lazily in onPostResume and reused on later resumes, then closed and cleared in
     * onDestroy.
     */
    private var realm: Realm? = null

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_settings)

        // The !! means TempMemory.chosenLanguage must already be set when this screen is created.
        currentLanguage = TempMemory.chosenLanguage!!

        val interestsOption = getString(R.string.interests)
        listItems = listOf(interestsOption)

        findViewById<Button>(R.id.englishAppLngBtn).setOnClickListener { handleAppLanguageBtn(it) }
        findViewById<Button>(R.id.arabicAppLngBtn).setOnClickListener { handleAppLanguageBtn(it) }

        findViewById<Button>(R.id.englishContentLngBtn).setOnClickListener { handleContentLanguageBtn(it) }
        findViewById<Button>(R.id.arabicContentLngBtn).setOnClickListener { handleContentLanguageBtn(it) }

        findViewById<Button>(R.id.doneBtn).setOnClickListener {

            // Set on every press of done, even when no setting changed.
            TempMemory.shouldReloadUntimePlaylist = true

            var willRestart = false

            // Compares the pending choice with the applied one; for example, English applied and
            // Arabic picked gives locale ar, which is saved, and willRestart becomes true.
            if (currentLanguage != TempMemory.chosenLanguage) {

                // The en default covers any language name other than "English" or "Arabic".
                var locale: Locale = Locale("en")

                TempMemory.chosenLanguage = currentLanguage

                if (currentLanguage == "English") {
                    locale = Locale("en")
                } else if (currentLanguage == "Arabic") {
                    locale = Locale("ar")
                }

                // Sets both the process default locale and this context's resource configuration,
                // so views built afterwards resolve strings in the new language.
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale

                baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)

                // Persists the choice through RealmManager, so it does not live only in
                // TempMemory.
                RealmManager.Set.UserPreferences.saveAppLanguage(TempMemory.chosenLanguage!!)

                willRestart = true

            }

            Log.i("[Cyronix]", "${currentContentLanguage}")

            APIMemoryV2.currentSessionData.clear()

            // The Get is nested in the Put callback, so it runs only after the Put returns and
            // reads the updated settings. The Get runs only when the Put reports success (any
            // parsed response does), the same check the Get uses for its own result.
            APICallsV2.General.accessUserData(FuelCallMethod.Put, userLanguage = currentContentLanguage
                , callback = {jsonRet, exception, msg, memberAttributes ->

                    if (!jsonRet) return@accessUserData

                    APICallsV2.General.accessUserData(FuelCallMethod.Get, callback = { jsonRet, exception, msg, memberAttributes ->

                        if (jsonRet) {

                            if (memberAttributes != null) {
                                // Each returned attribute is written to Realm through setObject.
                                memberAttributes.forEach {
                                    RealmManager.Public.setObject(it)
                                }
                            }

                            // The message is posted with runOnUiThread because the callback may
                            // arrive off the main thread.
                            runOnUiThread {

                                createMessage(this, getString(R.string.string_action_complete), getString(R.string.string_settings_updated))
                            }

                        }

                    })

                })

            // Navigation does not depend on either callback's result: the app restarts through
            // PreLoadActivity when the app language changed, and otherwise goes back.
            if (willRestart) {
                val gotoPreloader = Intent(this@AppSettingsActivity, PreLoadActivity::class.java)
                startActivity(gotoPreloader)
            } else {
                onBackPressed()
            }


        }

    }

    /**
     * Any view other than the English button counts as Arabic; the method only records the choice
     * and swaps the two backgrounds, and nothing is applied until done is pressed.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun handleAppLanguageBtn(view: View) {

        if (view == findViewById<Button>(R.id.englishAppLngBtn)) {
            currentLanguage = "English"
            findViewById<Button>(R.id.englishAppLngBtn).background = resources.getDrawable(R.drawable.button_preferences_pressed)
            findViewById<Button>(R.id.arabicAppLngBtn).background = resources.getDrawable(R.drawable.button_preference_unpressed)
        } else {
            currentLanguage = "Arabic"
            findViewById<Button>(R.id.englishAppLngBtn).background = resources.getDrawable(R.drawable.button_preference_unpressed)
            findViewById<Button>(R.id.arabicAppLngBtn).background = resources.getDrawable(R.drawable.button_preferences_pressed)
        }

    }

    /**
     * Finds the first cached row whose name, lowercased, matches "english" or "arabic" and takes
     * its ID; if no row matches, both the ID and the button backgrounds stay unchanged.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun handleContentLanguageBtn(view: View) {

        if (view == findViewById<Button>(R.id.englishContentLngBtn)) {

            for (item in contentLanguageCache!!) {
                if (item.podcastLanguageName.lowercase(Locale.getDefault()) == "english") {
                    currentContentLanguage = item.podcastLanguageID
                    findViewById<Button>(R.id.englishContentLngBtn).background = resources.getDrawable(R.drawable.button_preferences_pressed)
                    findViewById<Button>(R.id.arabicContentLngBtn).background = resources.getDrawable(R.drawable.button_preference_unpressed)
                    break
                }
            }

        } else {

            for (item in contentLanguageCache!!) {
                if (item.podcastLanguageName.lowercase(Locale.getDefault()) == "arabic") {
                    currentContentLanguage = item.podcastLanguageID
                    findViewById<Button>(R.id.englishContentLngBtn).background = resources.getDrawable(R.drawable.button_preference_unpressed)
                    findViewById<Button>(R.id.arabicContentLngBtn).background = resources.getDrawable(R.drawable.button_preferences_pressed)
                    break
                }
            }

        }

    }

    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    override fun onDestroy() {
        realm?.close()
        realm = null
        super.onDestroy()
    }

    /**
     * On each resume the method rebuilds the list adapter and marks the applied app language's
     * button as pressed. Any value other than "English" marks the Arabic button, and only the
     * pressed button's background is set. It then loads settings from Realm.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onPostResume() {
        super.onPostResume()
        val adapter = SettingsAdapter(listItems, listFunctions)
        findViewById<RecyclerView>(R.id.preferencesRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.preferencesRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.preferencesRecyclerView).adapter!!.notifyDataSetChanged()

        if (TempMemory.chosenLanguage == "English") {
            findViewById<Button>(R.id.englishAppLngBtn).background = resources.getDrawable(R.drawable.button_preferences_pressed)
        } else {
            findViewById<Button>(R.id.arabicAppLngBtn).background = resources.getDrawable(R.drawable.button_preferences_pressed)
        }

        // The instance is opened only once; later resumes reuse it.
        if (realm == null) realm = Realm.getDefaultInstance()
        appSettingsCache = realm!!.where(AppSettings::class.java).findFirst()
        contentLanguageCache = realm!!.where(PodcastLanguageCache::class.java).findAll()

        // An AppSettings row must exist because of the !!; the saved ID picks the pressed content
        // button, and a matching row named anything other than english marks the Arabic button.
        currentContentLanguage = appSettingsCache!!.currentUserPodcastLanguage
        for (item in contentLanguageCache!!) {

            if (item.podcastLanguageID == currentContentLanguage) {

                if (item.podcastLanguageName.lowercase(Locale.getDefault()) == "english") {

                    findViewById<Button>(R.id.englishContentLngBtn).background = resources.getDrawable(R.drawable.button_preferences_pressed)

                } else {
                    findViewById<Button>(R.id.arabicContentLngBtn).background = resources.getDrawable(R.drawable.button_preferences_pressed)
                }

                // Stops at the first row with a matching ID.
                break

            }

        }

    }

}

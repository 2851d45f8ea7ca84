/*
 * Tests the settings area for a signed-in user: the main list's rows, the account screen's photo,
 * names and password, the app and content languages, the notification level, and sign-out.
 * openSettings reaches settings through home's profile tab. tapRow clicks a laid-out row and
 * returns whatever intent that started. checkedRows lists the rows whose arrow is shown, and
 * showing waits for a text to appear. tearDown restores the chosen language and default locale
 * because the language test changes both, and both are process-wide.
 */
package com.cyronix.app.Acitivities.SettingsActivities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.InterestsActivity
import com.cyronix.app.Acitivities.PreLoadActivity
import com.cyronix.app.AppRun
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.R
import com.facebook.AccessToken
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rengwuxian.materialedittext.MaterialEditText
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is created, so tearDown can put back the locale the test
     * started with.
     */
    private val locale = Locale.getDefault()

    @Before fun setUp() = AppRun.reset()

    @After fun tearDown() {
        // Resets the in-memory language to English for the next test.
        TempMemory.chosenLanguage = "English"
        Locale.setDefault(locale)
    }

    /** The app started for the signed-in user, the profile tab's settings button pressed. */
    private fun openSettings(): SettingsActivity {
        // Launches the app as the user signed in beforehand; each test calls signIn first.
        val home = AppRun.launch()
        // Selects the profile tab by its id, and settle lets the tab's views appear.
        home.findViewById<BottomNavigationView>(R.id.tabBar).selectedItemId = R.id.tab_profile
        AppRun.settle(1)
        home.findViewById<View>(R.id.goToSettingsBtn).performClick()
        // Settles after start so the settings rows are laid out before tapRow looks them up.
        return AppRun.start<SettingsActivity>(AppRun.nextStarted()!!).also { AppRun.settle(1) }
    }

    private fun tapRow(activity: Activity, list: Int, position: Int): Intent? {
        // findViewHolderForAdapterPosition gives null for rows not laid out, and the !! then
        // throws.
        activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return AppRun.nextStarted()
    }

    /**
     * A shown arrowImg marks the checked row; every row must be laid out, or the !! throws.
     */
    private fun checkedRows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.settingsRecyclerView).let { list ->
        (0 until list.adapter!!.itemCount).filter { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.arrowImg).isShown }
    }

    /**
     * Matches by substring, polling until any visible text contains it.
     */
    private fun showing(activity: Activity, text: String) = AppRun.settle(10) { AppRun.texts(activity).any { text in it } }

    /**
     * Reads the first AppSettings row fresh on each use and throws if none exists.
     */
    private val appSettings get() = Realm.getDefaultInstance().where(AppSettings::class.java).findFirst()!!

    @Test
    fun theSettingsRowsOpenTheirScreensPagesAndShare() {
        AppRun.signIn()
        val settings = openSettings()
        // Rows 0 to 5 are account, preferences, notifications, an about page, share, and a
        // creators page; row 6 signs out.
        assertEquals(UserSettingsActivity::class.java.name, tapRow(settings, R.id.settingsRecyclerView, 0)!!.component!!.className)
        val preferences = tapRow(settings, R.id.settingsRecyclerView, 1)!!
        assertEquals(AppSettingsActivity::class.java.name, preferences.component!!.className)
        assertEquals(NotificationActivity::class.java.name, tapRow(settings, R.id.settingsRecyclerView, 2)!!.component!!.className)
        val about = tapRow(settings, R.id.settingsRecyclerView, 3)!!
        assertEquals(Intent.ACTION_VIEW, about.action)
        assertEquals("http://app-maker.example/about/", about.dataString)
        val share = tapRow(settings, R.id.settingsRecyclerView, 4)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text starts with share_part_1 and contains a store details path naming this
        // app's package.
        assertTrue(text.startsWith(settings.getString(R.string.share_part_1)) && "details?id=com.cyronix.app" in text)
        assertEquals("http://app-maker.example/creators/", tapRow(settings, R.id.settingsRecyclerView, 5)!!.dataString)

        // The preferences screen lists the interests row, which opens the interests in edit mode.
        val interests = tapRow(AppRun.start(preferences), R.id.preferencesRecyclerView, 0)!!
        // The first preferences row opens the interests screen.
        assertEquals(InterestsActivity::class.java.name, interests.component!!.className)
        // userEditKey true puts the interests screen in edit mode.
        assertTrue(interests.getBooleanExtra("userEditKey", false))
    }

    @Test
    fun theAccountShowsTheCacheStoresAPickedPhotoAndEditedNames() {
        // Names are given so the account screen can be checked for them; the returned email is
        // checked too.
        val email = AppRun.signIn("Ada", "Lovelace")
        val account = AppRun.start<UserSettingsActivity>(tapRow(openSettings(), R.id.settingsRecyclerView, 0)!!)
        assertTrue(AppRun.texts(account).containsAll(listOf("Ada", "Lovelace", email)))
        // No photo yet: the initials stand in for it.
        assertTrue(account.findViewById<View>(R.id.secondaryProfileImageLayer).isShown)

        // An 8 by 8 PNG in a temp file acts as the photo the user picks.
        val png = File.createTempFile("photo", ".png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // Registers an activity for the pick intent so the app's gallery request can resolve.
        shadowOf(app.packageManager).addResolveInfoForIntent(pick, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" } })
        account.findViewById<View>(R.id.secondaryProfileImage).performClick()
        // The tap starts activity for result, and the result is delivered by hand with the file's
        // URI.
        val request = shadowOf(account).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(account).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val photo = account.findViewById<ImageButton>(R.id.profilePictureImgBtn)
        // Waits until the picked image is decoded and shown.
        assertTrue(AppRun.settle { photo.isShown && photo.drawable != null })
        assertFalse(account.findViewById<View>(R.id.secondaryProfileImageLayer).isShown)
        val stored = Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst()!!.userImage
        // A PNG begins with a different byte, so this shows the photo was re-encoded before being
        // stored as Base64.
        assertEquals(0xFF.toByte(), Base64.decode(stored, Base64.DEFAULT)[0]) // a JPEG

        account.findViewById<MaterialEditText>(R.id.firstNameTextView).setText("Augusta")
        // Done, called with the edited field, saves only that field.
        account.onDoneClick(account.findViewById(R.id.firstNameTextView))
        // The cached credentials carry the new first name.
        assertEquals("Augusta", RealmManager.Get.UserPreferences.userCredentials.firstName)

        // Next visit: the stored Base64 photo is shown again.
        val again = AppRun.start<UserSettingsActivity>(Intent(app, UserSettingsActivity::class.java))
        // A new instance loads the stored photo from the cache.
        assertTrue(AppRun.settle { again.findViewById<ImageButton>(R.id.profilePictureImgBtn).drawable != null })
        // The new first name survives into the next visit.
        assertEquals("Augusta", again.findViewById<MaterialEditText>(R.id.firstNameTextView).text.toString())

        // A blank name is refused and leaves the cache alone.
        again.findViewById<MaterialEditText>(R.id.lastNameTextView).setText(" ")
        // A name made only of a space counts as blank.
        again.onDoneClick(again.findViewById(R.id.lastNameTextView))
        assertTrue(showing(again, again.getString(R.string.string_empty_field)))
        // The earlier last name stays unchanged in the cache.
        assertEquals("Lovelace", RealmManager.Get.UserPreferences.userCredentials.lastName)
    }

    @Test
    fun changingThePasswordChecksTheFieldsAndShowsTheServersAnswer() {
        AppRun.signIn()
        val account = AppRun.start<UserSettingsActivity>(Intent(app, UserSettingsActivity::class.java))
        // Each attempt opens a fresh dialog and fills the three fields. It clicks change, waits
        // for the expected message, then dismisses, so the next getLatestDialog gives the new
        // dialog.
        fun attempt(old: String, new: String, confirm: String, answer: String) {
            account.findViewById<View>(R.id.changePasswordBtn).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<MaterialEditText>(R.id.oldPasswordTextView).setText(old)
            dialog.findViewById<MaterialEditText>(R.id.newPasswordTextView).setText(new)
            dialog.findViewById<MaterialEditText>(R.id.confirmPasswordTextView).setText(confirm)
            dialog.findViewById<Button>(R.id.changeBtn).performClick()
            assertTrue(answer, showing(account, answer))
            dialog.dismiss()
        }
        // An empty new password is refused with the empty-field message.
        attempt("Secret123", "", "", account.getString(R.string.string_empty_field))
        // A confirmation that doesn't match shows the password notice.
        attempt("Secret123", "Newpass1", "Newpass2", account.getString(R.string.check_password_notice))
        // A wrong current password reaches the server, and its message is shown.
        attempt("Wrong123", "Newpass1", "Newpass1", "The current password is not correct")
        // A weak new password is refused here and not sent: the old one still works below.
        attempt("Secret123", "newpass1", "newpass1", account.getString(R.string.check_password_notice))
        // A valid change with matching fields succeeds.
        attempt("Secret123", "Newpass1", "Newpass1", account.getString(R.string.password_changed))
        // The server now holds the new password (sent as MD5, like the old one).
        attempt("Secret123", "Other123", "Other123", "The current password is not correct")
    }

    @Test
    fun theAppAndContentLanguagesAreSavedAndSurviveTheRefreshLoginAndNextStart() {
        // The email is kept for signing in again later.
        val email = AppRun.signIn()
        // Launching home first loads the session before the settings screen opens.
        AppRun.launch()
        val screen = AppRun.start<AppSettingsActivity>(Intent(app, AppSettingsActivity::class.java))
        screen.findViewById<View>(R.id.arabicAppLngBtn).performClick()
        screen.findViewById<View>(R.id.arabicContentLngBtn).performClick()
        screen.findViewById<View>(R.id.doneBtn).performClick()
        // The app language switches both the default locale and the activity's resources.
        assertEquals("ar", Locale.getDefault().language)
        assertEquals("ar", screen.resources.configuration.locale.language)
        // PUT languages_id, then GET /users refreshes the cache; the app language stays saved.
        assertTrue(showing(screen, screen.getString(R.string.string_settings_updated)))
        assertEquals(2, appSettings.currentUserPodcastLanguage)
        assertEquals("Arabic", appSettings.selectedAppLanguage)
        // Changing the app language restarts the app at PreLoadActivity.
        val restart = AppRun.nextStarted()!!
        assertEquals(PreLoadActivity::class.java.name, restart.component!!.className)
        // Following the restart reloads the saved language into TempMemory.
        AppRun.follow(AppRun.start(restart))
        assertEquals("Arabic", TempMemory.chosenLanguage)

        // Signing in again (as LoginActivity stores it) keeps the saved language.
        var stored = false
        // Signs in with the MD5 hash of the password and stores each returned object, as a login
        // would.
        APICallsV2.Post.loginUser(email = email, hashedPassword = Helper.md5("Secret123")) { ok, _, _, parts ->
            assertTrue(ok)
            parts!!.forEach { RealmManager.Public.setObject(it) }
            stored = true
        }
        // Waits for the login callback to finish storing.
        assertTrue(AppRun.settle { stored })
        // The stored login data did not overwrite the saved app language.
        assertEquals("Arabic", appSettings.selectedAppLanguage)

        // The next start (a new process) comes back in Arabic.
        TempMemory.chosenLanguage = "English"
        // Resetting the in-memory language and locale makes the next launch behave like a new
        // process.
        Locale.setDefault(Locale.ENGLISH)
        AppRun.launch()
        // Launch reads the saved language back from the cache.
        assertEquals("Arabic", TempMemory.chosenLanguage)
        assertEquals("ar", Locale.getDefault().language)

        // Only the content language changed: saved on the server, no restart, back to settings.
        val again = AppRun.start<AppSettingsActivity>(Intent(app, AppSettingsActivity::class.java))
        // Only the content language changes, so no restart is needed.
        again.findViewById<View>(R.id.englishContentLngBtn).performClick()
        again.findViewById<View>(R.id.doneBtn).performClick()
        // Done simply finishes back to settings.
        assertTrue(again.isFinishing)
        // The content language is saved as 1 for English.
        assertTrue(AppRun.settle { appSettings.currentUserPodcastLanguage == 1 })
        // No restart was started.
        assertNull(AppRun.nextStarted())
        // The app language stays Arabic.
        assertEquals("Arabic", appSettings.selectedAppLanguage)
    }

    @Test
    fun theNotificationLevelIsShownCheckedAndATapSendsTheNewOne() {
        AppRun.signIn()
        val settings = openSettings()
        // Row 2 of settings opens the notification screen.
        val screen = AppRun.start<NotificationActivity>(tapRow(settings, R.id.settingsRecyclerView, 2)!!)
        // The adapter is set only once the level has loaded from the server.
        assertTrue(AppRun.settle { screen.findViewById<RecyclerView>(R.id.settingsRecyclerView).adapter != null })
        AppRun.settle(1)
        // The first visible text is dropped; the rest are the three levels in order.
        assertEquals(listOf("Every new episode", "Weekly digest", "Never"), AppRun.texts(screen).drop(1))
        // Row 0 is checked at the start.
        assertEquals(listOf(0), checkedRows(screen))
        // Tapping row 2 sends that level and moves the check.
        tapRow(screen, R.id.settingsRecyclerView, 2)
        AppRun.settle(1)
        assertEquals(listOf(2), checkedRows(screen))

        // The server keeps the new level: the screen opened again checks it.
        val reopened = AppRun.start<NotificationActivity>(Intent(app, NotificationActivity::class.java))
        // Waits for the reopened screen to load its level from the server.
        assertTrue(AppRun.settle { reopened.findViewById<RecyclerView>(R.id.settingsRecyclerView).adapter != null })
        AppRun.settle(1)
        // The reopened screen checks the level the server now holds.
        assertEquals(listOf(2), checkedRows(reopened))
    }

    @Test
    fun signingOutClearsTheUserAndRestartsAtTheLanguageChoice() {
        AppRun.signIn()
        val settings = openSettings()
        // A downloaded file, used to check that sign-out deletes downloads.
        val download = File(app.getExternalFilesDir(null), "Downloads/episode.mp3").apply { writeText("audio") }
        // A Facebook access token is set, to check that sign-out clears it.
        AccessToken.setCurrentAccessToken(AccessToken("token", "fb-user", listOf("email")))
        // Row 6 signs out and restarts at PreLoadActivity.
        val restart = tapRow(settings, R.id.settingsRecyclerView, 6)!!
        assertEquals(PreLoadActivity::class.java.name, restart.component!!.className)
        // Sign-out removes every user row, the session data, the download and the token.
        assertTrue(Realm.getDefaultInstance().where(UserInfoDB::class.java).findAll().isEmpty())
        assertTrue(APIMemoryV2.currentSessionData.isEmpty())
        assertFalse(download.exists())
        assertNull(AccessToken.getCurrentAccessToken())

        // Following the restart lands on PreLoadActivity, which shows the welcome text and both
        // language choices.
        val preLoad = AppRun.follow(AppRun.start(restart))
        assertTrue(preLoad is PreLoadActivity)
        assertTrue(preLoad.findViewById<View>(R.id.welcomeText).isShown)
        assertTrue(AppRun.texts(preLoad).containsAll(listOf("English", "العربية")))
    }
}

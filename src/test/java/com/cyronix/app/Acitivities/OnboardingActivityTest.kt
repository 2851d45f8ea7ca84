/*
 * Tests OnboardingActivity's buttons and dialogs. onboarding starts the screen with the given flag
 * names set to true, and opened clicks a button and returns the class name of the activity it
 * starts. Guest login, Facebook and Google sign-in are each followed to their destination, and
 * storedEmail reads the first user row from Realm. Facebook and Google use test accounts set on
 * LoginManager and GoogleSignIn. The language test changes the process-wide Locale and
 * TempMemory.chosenLanguage, so tearDown puts both back after every test.
 */
package com.cyronix.app.Acitivities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    /**
     * Captured when the test instance is created, before any test changes the locale.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        AppRun.reset()
    }

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        TempMemory.chosenLanguage = "English"
    }

    private fun onboarding(vararg flags: String): OnboardingActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java)
        // Each name becomes a boolean extra set to true; the tests use isHomeLogin and
        // isHomeRegister.
        flags.forEach { intent.putExtra(it, true) }
        return AppRun.start(intent)
    }

    private fun opened(activity: Activity, button: Int): String? {
        activity.findViewById<View>(button).performClick()
        // Returns null when the click started nothing.
        return AppRun.nextStarted()?.component?.className
    }

    /**
     * Null when no user is stored.
     */
    private fun storedEmail() = Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst()?.userEmail

    @Test
    fun theButtonsOpenRegisterAndLoginAndGuestLoginReachesTheHomeFeed() {
        val screen = onboarding()
        assertEquals(RegisterActivity::class.java.name, opened(screen, R.id.registerBtn))
        assertEquals(LoginActivity::class.java.name, opened(screen, R.id.loginBtn))
        screen.findViewById<View>(R.id.guestLoginBtn).performClick()
        // Guest login leads through to the home feed.
        assertTrue(AppRun.follow(screen) is HomeActivity)
        assertTrue(TempMemory.isGuest)
        // A guest is stored with userID 0.
        assertEquals(0, Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst()!!.userID)

        // isHomeLogin hides the register button; isHomeRegister hides the login button and keeps
        // the register button visible.
        assertEquals(View.GONE, onboarding("isHomeLogin").findViewById<View>(R.id.registerBtn).visibility)
        val fromRegister = onboarding("isHomeRegister")
        assertEquals(View.GONE, fromRegister.findViewById<View>(R.id.loginBtn).visibility)
        assertEquals(View.VISIBLE, fromRegister.findViewById<View>(R.id.registerBtn).visibility)
    }

    @Test
    fun facebookSignsInANewUserToTheInterestsAndAReturningOneHome() {
        // A fresh id and email on each run, so the first sign-in is treated as a new user and
        // leads to InterestsActivity.
        val id = System.nanoTime().toString()
        LoginManager.getInstance().testAccount = JSONObject().put("id", id).put("first_name", "Face").put("last_name", "Book")
            .put("name", "Face Book").put("email", "fb.$id@example.com")
        val first = onboarding()
        first.findViewById<View>(R.id.facebookBtn).performClick()
        assertTrue(AppRun.follow(first) is InterestsActivity)
        assertEquals("fb.$id@example.com", storedEmail())
        assertFalse(TempMemory.isGuest)

        // Local state is cleared, but the same test account is signed in again, so this time it
        // counts as a returning user and goes home.
        AppRun.reset()
        val again = onboarding()
        again.findViewById<View>(R.id.facebookBtn).performClick()
        assertTrue(AppRun.follow(again) is HomeActivity)
        assertEquals("fb.$id@example.com", storedEmail())
    }

    @Test
    fun googleSignInCompletesTheAppsOwnLogin() {
        val id = System.nanoTime().toString()
        GoogleSignIn.TEST_ACCOUNT.putString("id", id)
        GoogleSignIn.TEST_ACCOUNT.putString("email", "g.$id@example.com")
        val screen = onboarding()
        screen.findViewById<View>(R.id.gmailBtn).performClick()
        // The sign-in request is read from the activities started for a result, so its intent can
        // be sent back as the answer.
        val signIn = shadowOf(screen).nextStartedActivityForResult
        AppRun.nextStarted() // Google's own sign-in screen
        // RESULT_OK comes back with the request intent itself as data, and the app goes on with
        // its own login from there.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent)
        // A new Google user also lands on InterestsActivity.
        assertTrue(AppRun.follow(screen) is InterestsActivity)
        assertEquals("g.$id@example.com", storedEmail())
    }

    @Test
    fun theLanguageDialogChangesTheAppLanguage() {
        val screen = onboarding()
        screen.findViewById<View>(R.id.languageBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val rows = dialog.findViewById<RecyclerView>(R.id.languageRecyclerView)
        // Waits up to two settles for both language rows to be laid out.
        assertTrue(AppRun.settle(2) { rows.childCount == 2 })
        (0 until rows.childCount).map { rows.getChildAt(it) }.single { it.findViewById<android.widget.TextView>(R.id.cyronixItemTextView).text == "Arabic" }.performClick()
        // Saving the dialog applies the row picked above.
        dialog.findViewById<Button>(R.id.saveBtn).performClick()
        assertEquals("Arabic", TempMemory.chosenLanguage)
        // The default Locale is switched to Arabic ("ar").
        assertEquals("ar", Locale.getDefault().language)
        // The onboarding screen is started again after saving.
        assertEquals(OnboardingActivity::class.java.name, AppRun.nextStarted()!!.component!!.className)
    }
}

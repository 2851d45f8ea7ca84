/*
 * Tests the email login screen reached from OnboardingActivity's login button. setUp signs in once
 * to get an account email, then resets again so the device starts logged out; the first test shows
 * that this email can still log in with "Secret123". One test checks what a successful login
 * leaves in Realm and in memory. Another checks the client-side validation, and a third checks the
 * server's answer to a wrong password. The last test runs the forgot-password dialog for a known
 * and an unknown address. shows polls the whole activity's text until a message appears.
 */
package com.cyronix.app.Acitivities

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * The address of the account created in setUp, reused by each test as the registered user.
     */
    private lateinit var email: String

    @Before
    fun setUp() {
        AppRun.reset()
        email = AppRun.signIn()
        // After this reset, the user and settings rows that the tests look for must come from the
        // login under test.
        AppRun.reset() // a device that has not logged in yet
    }

    /** Opens LoginActivity the way the onboarding screen does. */
    private fun openLogin(): LoginActivity {
        // A plain intent is enough here, and clicking loginBtn makes onboarding start
        // LoginActivity as it does for a user.
        val onboarding = AppRun.start<OnboardingActivity>(Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java))
        onboarding.findViewById<TextView>(R.id.loginBtn).performClick()
        return AppRun.start(AppRun.nextStarted()!!)
    }

    /**
     * Fills both fields and presses the login button, and returns without waiting for any answer.
     */
    private fun LoginActivity.logIn(email: String, password: String) {
        findViewById<EditText>(R.id.emailTextField).setText(email)
        findViewById<EditText>(R.id.passwordTextField).setText(password)
        findViewById<TextView>(R.id.loginUserBtn).performClick()
    }

    /**
     * Returns false if the text never appears while settling, so callers wrap it in assertTrue.
     */
    private fun LoginActivity.shows(text: String) = AppRun.settle { AppRun.texts(this).contains(text) }

    @Test
    fun aRegisteredUserLogsInAndReachesTheHomeFeed() {
        val login = openLogin()
        login.logIn(email, "Secret123")
        // The chain of activities started after the login ends on the home feed.
        assertTrue(AppRun.follow(login) is HomeActivity)
        val user = Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst()!!
        assertEquals(email, user.userEmail)
        // A registered user gets a positive ID.
        assertTrue(user.userID > 0)
        assertFalse(TempMemory.isGuest)
        assertTrue(Realm.getDefaultInstance().where(AppSettings::class.java).findFirst() != null)
        // The home feed's session data is filled after login.
        assertTrue(APIMemoryV2.currentSessionData.isNotEmpty())
    }

    @Test
    fun theFormRefusesBadInputAndAWrongPasswordShowsTheServersMessage() {
        val login = openLogin()
        val button = login.findViewById<TextView>(R.id.loginUserBtn)
        val label = button.text.toString()
        // A malformed address and an empty password both fail before any request and get the same
        // message.
        for ((mail, password) in listOf("not-an-email" to "Secret123", email to "")) {
            login.logIn(mail, password)
            assertTrue(login.shows("Please enter a valid email and password."))
            assertEquals(label, button.text.toString()) // no request started
        }
        // A well-formed but wrong password does reach the server, and the server's own message is
        // shown.
        login.logIn(email, "Wrong123")
        assertTrue(login.shows("The password is not correct"))
        // The label is restored and the button can be clicked again, so the user can retry.
        assertEquals(label, button.text.toString())
        assertTrue(button.isClickable)
        assertNull(AppRun.nextStarted())
        // A failed login stores no user row.
        assertNull(Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst())
    }

    @Test
    fun forgotPasswordSendsTheInstructionsOrShowsTheServersAnswer() {
        val login = openLogin()
        // The same screen handles both addresses in turn; the reply differs between an email with
        // an account and one without.
        for ((address, answer) in listOf(email to "If this email has an account, we sent it instructions to reset the password.",
                "nobody@example.com" to "No account with a password uses this email address")) {
            val forgot = ArrayList<android.view.View>()
            login.window.decorView.findViewsWithText(forgot, "Forgot your password?", android.view.View.FIND_VIEWS_WITH_TEXT)
            // single() requires exactly one view with this text.
            forgot.single().performClick()
            // The forgot link opens an AlertDialog that holds its own email field.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.forgotEmailTextView)!!.setText(address)
            // The positive button sends the address, and the reply is shown on the login screen.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(login.shows(answer))
        }
    }
}

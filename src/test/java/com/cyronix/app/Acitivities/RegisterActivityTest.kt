/*
 * Tests the two-page registration screen reached from onboarding. The cases are a full sign-up
 * that stores the user in Realm and opens interests, an email already taken, and the first page's
 * validation, paging, back handling and login link. fill drives both pages in order: email and
 * password, then next, then names, the checkbox and the register button.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.rengwuxian.materialedittext.MaterialEditText
import com.torvirel.base.GlobalValues.TempMemory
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

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    @Before
    fun setUp() {
        AppRun.reset()
    }

    /** Opens RegisterActivity the way the onboarding screen does. */
    private fun openRegister(): RegisterActivity {
        // Starts onboarding and clicks its register button, so the test uses the intent that
        // onboarding itself builds.
        val onboarding = AppRun.start<OnboardingActivity>(Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java))
        onboarding.findViewById<TextView>(R.id.registerBtn).performClick()
        // Throws if the click started nothing.
        return AppRun.start(AppRun.nextStarted()!!)
    }

    /**
     * An extension on the activity so each test reads as register.fill; the second-page fields are
     * filled only after next has moved on.
     */
    private fun RegisterActivity.fill(email: String, password: String) {
        findViewById<EditText>(R.id.emailTextField).setText(email)
        findViewById<EditText>(R.id.passwordTextField).setText(password)
        findViewById<TextView>(R.id.nextBtn).performClick()
        findViewById<EditText>(R.id.firstNameTextField).setText("Rana")
        findViewById<EditText>(R.id.lastNameTextField).setText("Haddad")
        findViewById<CheckBox>(R.id.checkBox).isChecked = true
        findViewById<TextView>(R.id.registerUserBtn).performClick()
    }

    @Test
    fun registeringOpensTheInterestsInOnboardingMode() {
        val register = openRegister()
        // nanoTime makes each address new, so the server cannot reject it as taken.
        val email = "rana.${System.nanoTime()}@example.com"
        register.fill(email, "Secret123")
        // follow returns the activity started from register. Interests opened after sign-up are
        // not in editing mode.
        val interests = AppRun.follow(register) as InterestsActivity
        assertFalse(interests.isUserEditing)
        // The first UserInfoDB row holds the newly registered user.
        val user = Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst()!!
        assertEquals(email, user.userEmail)
        assertEquals("Rana", user.firstName)
    }

    @Test
    fun aTakenEmailShowsTheServersMessage() {
        val register = openRegister()
        // The flag is set before the failing attempt to show that a rejected sign-up leaves it
        // unchanged.
        TempMemory.isGuest = true
        // signIn returns the email of an account it just created, so this address is already
        // taken.
        register.fill(AppRun.signIn(), "Secret123")
        assertTrue(AppRun.settle { AppRun.texts(register).contains("An account with this email address already exists") })
        // A rejected sign-up starts no screen.
        assertNull(AppRun.nextStarted())
        assertTrue(TempMemory.isGuest)
    }

    @Test
    fun theFirstPageChecksItsFieldsAndBackReturnsAPage() {
        val register = openRegister()
        val next = register.findViewById<TextView>(R.id.nextBtn)
        val email = register.findViewById<EditText>(R.id.emailTextField)
        // Next stays disabled for an incomplete address, and still for a valid address while the
        // password is empty.
        email.setText("rana@")
        assertFalse(next.isEnabled)
        email.setText("rana@example.com")
        assertFalse(next.isEnabled)
        val password = register.findViewById<MaterialEditText>(R.id.passwordTextField)
        password.setText("Secret123")
        assertTrue(next.isEnabled)

        // A too-short password sets the field error. The other rules show through the hint
        // instead: upper-case, lower-case, then digit missing. Once all are met the hint is null
        // and the error is cleared.
        password.setText("abc")
        assertEquals("Use at least 6 characters", password.error)
        for ((text, hint) in listOf("abcdef1" to "Add an upper-case letter", "ABCDEF1" to "Add a lower-case letter", "Abcdefg" to "Add a number", "Abcdef1" to null)) {
            password.setText(text)
            assertEquals(hint, password.hint?.toString())
        }
        assertNull(password.error)

        val pages = register.findViewById<HorizontalScrollView>(R.id.mainScrollView)
        // A smooth scroll moves on in the draws of the frames that follow (computeScroll).
        next.performClick()
        // Each poll calls computeScroll to advance the smooth scroll; scrollX above 0 means the
        // second page is in view.
        assertTrue(AppRun.settle { pages.computeScroll(); pages.scrollX > 0 })
        // Back on the second page scrolls to the first page instead of finishing the activity.
        register.onBackPressed()
        assertTrue(AppRun.settle { pages.computeScroll(); pages.scrollX == 0 })
        assertFalse(register.isFinishing)

        val goToLogin = ArrayList<android.view.View>()
        // Finds the login link by its visible text. single() fails if no view or more than one
        // view matches.
        register.window.decorView.findViewsWithText(goToLogin, "Already have an account? Log in", android.view.View.FIND_VIEWS_WITH_TEXT)
        goToLogin.single().performClick()
        assertEquals(LoginActivity::class.java.name, AppRun.nextStarted()!!.component!!.className)
    }
}

/*
 * Takes a guest from OnboardingActivity into HomeActivity, taps Apple sign-in on the guest tab and
 * finishes that flow outside the browser. The test fetches the page the dialog's WebView loaded,
 * with the user's details added to its query, reads the redirect without following it, and passes
 * it to the WebView's client as a navigation would. It then expects InterestsActivity to open and
 * the new user to be cached in Realm as a non-guest.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.OnboardingFragment

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.InterestsActivity
import com.cyronix.app.Acitivities.OnboardingActivity
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class OnboardingFragmentTest {
    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private fun webViewIn(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    @Test
    fun appleSignInOnTheGuestTabLogsInANewUser() {
        // Called here because the class has no @Before.
        AppRun.reset()
        val onboarding = AppRun.start<OnboardingActivity>(Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java))
        onboarding.findViewById<View>(R.id.guestLoginBtn).performClick()
        val home = AppRun.follow(onboarding) as HomeActivity
        val guestTab = home.fragmentArray[2] as OnboardingFragment
        guestTab.requireView().findViewById<View>(R.id.appleBtn).performClick()

        // The user fills in Apple's page; the page sends the browser on to the redirect address.
        val webView = webViewIn(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // nanoTime makes the address differ on every run, so the server always sees a new user.
        val email = "apple.${System.nanoTime()}@example.com"
        val page = URL(shadowOf(webView).lastLoadedUrl + "&first_name=Sam&last_name=Orchard&email=" + URLEncoder.encode(email, "UTF-8"))
        // Redirects are not followed, so the Location header holds the redirect address itself.
        val redirect = (page.openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        // A true result means the app's client takes over this address instead of letting the
        // WebView load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect))

        assertTrue(AppRun.follow(home) is InterestsActivity)
        val user = Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst()!!
        assertEquals(email, user.userEmail)
        assertEquals("Sam", user.firstName)
        assertFalse(TempMemory.isGuest)
    }
}

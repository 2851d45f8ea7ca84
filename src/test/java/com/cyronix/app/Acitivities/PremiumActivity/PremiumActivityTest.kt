/*
 * Tests the premium path. The first test sets DeveloperActivity's four switches and saves them
 * with the only button that is not a Switch. It checks that each DeveloperOptions value follows
 * its switch, then follows to the home feed and scrolls to the end until the premium banner's try
 * button shows. Tapping that button must start PremiumActivity. The second test reads both
 * membership rows, checks that a tapped row is drawn with the border, and checks that continuing
 * starts nothing and leaves the user unpaid. @After sets the global options back so other tests
 * run with them.
 */
package com.cyronix.app.Acitivities.PremiumActivity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.AppRun
import com.cyronix.app.Acitivities.DeveloperActivity
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.R
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.cache.CacheV2.RealmManager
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

/** DeveloperActivity's switches and the premium offer the home banner opens. */
@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun before() = AppRun.reset()

    /**
     * DeveloperOptions is global, so the values the first test changed are set back after every
     * test.
     */
    @After
    fun after() {
        DeveloperOptions.premiumEnabled = false
        DeveloperOptions.deploymentEndPoint = true
        DeveloperOptions.isMultiLingual = true
        DeveloperOptions.enableCyronixFeatures = true
    }

    /**
     * Flattens the view tree depth first, with each parent before its children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun developerSwitchesSetTheOptionsAndTheHomeShowsThePremiumBannerWhichOpensTheOffer() {
        AppRun.signIn()
        val dev = AppRun.start<DeveloperActivity>(Intent(app, DeveloperActivity::class.java))
        // The endpoint switch works in reverse: turning it on sets deploymentEndPoint to false,
        // while the other three options follow their switch directly.
        dev.findViewById<Switch>(R.id.endpointSwitch).isChecked = true
        dev.findViewById<Switch>(R.id.paymentSwitch).isChecked = true
        dev.findViewById<Switch>(R.id.languageSwitch).isChecked = false
        dev.findViewById<Switch>(R.id.cyronixFeaturesSwitch).isChecked = false
        // Switch is itself a Button subclass, so it is excluded to find the save button.
        all(dev.window.decorView).first { it is Button && it !is Switch }.performClick()
        assertFalse(DeveloperOptions.deploymentEndPoint)
        assertTrue(DeveloperOptions.premiumEnabled)
        assertFalse(DeveloperOptions.isMultiLingual)
        assertFalse(DeveloperOptions.enableCyronixFeatures)

        // Saving starts an activity chain that ends on the home feed.
        val home = AppRun.follow(dev)
        assertTrue(home is HomeActivity)
        val feed = home.findViewById<RecyclerView>(R.id.homeFragmentRecyclerView)
        // Scrolls to the last item so the banner row gets laid out.
        feed.scrollToPosition(feed.adapter!!.itemCount - 1)
        var banner: View? = null
        // Polls until a shown tryButton exists anywhere in the window.
        AppRun.settle { banner = all(home.window.decorView).firstOrNull { it.id == R.id.tryButton && it.isShown }; banner != null }
        banner!!.performClick()
        assertEquals(PremiumActivity::class.java.name, AppRun.nextStarted()!!.component!!.className)
    }

    @Test
    fun theOfferListsBothMembershipsSelectsTheTappedOneAndKeepsTheUserUnpaid() {
        AppRun.signIn()
        val premium = AppRun.start<PremiumActivity>(Intent(app, PremiumActivity::class.java))
        val rows = premium.findViewById<RecyclerView>(R.id.membershipOptionsRecyclerView)
        // The monthly row is visible first.
        assertTrue(AppRun.texts(premium).containsAll(listOf("Monthly", "Renews every month", "$4.99 / month")))
        // Scrolls so that the yearly row at position 1 is bound before its texts are read.
        rows.scrollToPosition(1)
        AppRun.settle(1)
        assertTrue(AppRun.texts(premium).containsAll(listOf("Yearly", "$49.99 / year")))
        val yearly = rows.findViewHolderForAdapterPosition(1)!!.itemView
        yearly.performClick()
        // The tapped row's borderView1 gets the rounded border drawable.
        assertEquals(R.drawable.rounded_shape_border, shadowOf(yearly.findViewById<View>(R.id.borderView1).background).createdFromResId)

        premium.findViewById<View>(R.id.continuePremiumButton).performClick()
        // Continue starts no activity.
        assertNull(AppRun.nextStarted())
        // The stored credentials stay non-premium.
        assertFalse(RealmManager.Get.UserPreferences.userCredentials.isPremium)
        premium.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(premium.isFinishing)
    }
}

/*
 * Drives account-side screens under Robolectric, each test starting from AppRun.reset and a
 * signed-in user. It covers a coupon refused first by PromoActivity's own form and then by the
 * server, and the invoices screen's placeholder and mini-player. It also covers the offline and
 * back-online snackbar notices. Network changes are faked by setting the shadow
 * ConnectivityManager's active network, broadcasting CONNECTIVITY_ACTION and idling the main
 * looper, so receivers have run before the snackbar is read. Besides what is on screen, the tests
 * check the shared TempMemory flags that these screens set.
 */
package com.cyronix.app.Acitivities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.R
import com.google.android.material.R as MaterialR
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.Episode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** The coupon form, the invoices screen and the connectivity notices of BaseActivity's screens. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun before() = AppRun.reset()

    @Test
    fun aCouponIsRefusedOnTheFormWhenEmptyAndByTheServerWhenUnknown() {
        AppRun.signIn()
        // Set false first so the last assertion shows that a refused coupon does not ask for the
        // playlist reload.
        TempMemory.shouldReloadUntimePlaylist = false
        val promo = AppRun.start<PromoActivity>(Intent(app, PromoActivity::class.java))
        promo.findViewById<View>(R.id.claimBtn).performClick()
        // Read without settling, so the empty-field refusal must come from the form at once,
        // before any server round trip.
        assertEquals(promo.getString(R.string.please_enter_a_coupon_code), ShadowToast.getTextOfLatestToast())

        promo.findViewById<EditText>(R.id.couponsEditText).setText("WELCOME10")
        promo.findViewById<View>(R.id.claimBtn).performClick()
        // The unknown code goes to the server, and the wait ends only when the failure toast
        // replaces the earlier empty-field toast.
        assertTrue(AppRun.settle { ShadowToast.getTextOfLatestToast() == promo.getString(R.string.coupon_failed) })
        assertFalse(promo.isFinishing)
        assertFalse(TempMemory.shouldReloadUntimePlaylist)
    }

    /**
     * Fetches episodes through the universal-link call for the "episodes" path with the given ID,
     * and returns the list its callback delivers. The wait fails the test if no list arrives.
     */
    private fun episode(id: Int): ArrayList<Episode> {
        var found: ArrayList<Episode>? = null
        APICallsV2.UniversalLinking.processUniversalLink("episodes", """{"id":$id}""", false) { _, _, _, episodes, _ -> found = episodes }
        assertTrue(AppRun.settle { found != null })
        return found!!
    }

    @Test
    fun invoicesShowTheirPlaceholderAndTheMiniPlayerOnceSomethingIsQueued() {
        AppRun.signIn()
        // The play queue is shared engine state, so it is emptied to make the mini-player start
        // hidden.
        AudioPlayerV2Engine.episodesToPlay = ArrayList()
        // Built with buildActivity instead of AppRun.start so the test keeps the controller and
        // can pause and resume the screen itself.
        val screen = Robolectric.buildActivity(InvoicesActivity::class.java, Intent(app, InvoicesActivity::class.java)).setup()
        val invoices = screen.get()
        assertEquals(View.VISIBLE, invoices.findViewById<View>(R.id.shimmer_view_container).visibility)
        assertEquals(View.GONE, invoices.findViewById<View>(R.id.errorMessage).visibility)
        assertEquals(View.GONE, invoices.findViewById<View>(R.id.player_layout).visibility)

        val queued = episode(1003)
        AudioPlayerV2Engine.loadEpisodesToPlayer(queued, invoices, true)
        // The mini-player is checked after a pause and a resume, once the episode has been queued,
        // and it must then show the first queued episode's name.
        screen.pause().resume()
        assertEquals(View.VISIBLE, invoices.findViewById<View>(R.id.player_layout).visibility)
        assertEquals(queued[0].episodeName, invoices.findViewById<TextView>(R.id.itemTitle).text.toString())
    }

    /**
     * Online sets a connected Wi-Fi NetworkInfo and offline clears the active network. The
     * deprecated broadcast, followed by idling the main looper, lets registered receivers react
     * before this returns.
     */
    private fun network(online: Boolean) {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        if (online) cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)) else cm.setActiveNetworkInfo(null)
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Text of the Material snackbar in the activity's window, or null when there is no snackbar or
     * it is not shown.
     */
    private fun notice(activity: android.app.Activity) =
        activity.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text)?.takeIf { it.isShown }?.text?.toString()

    @Test
    fun losingAndRegainingTheNetworkIsNoticedOnTheResumedScreen() {
        AppRun.signIn()
        val invoices = AppRun.start<InvoicesActivity>(Intent(app, InvoicesActivity::class.java))
        network(false)
        assertEquals(invoices.getString(R.string.string_device_offline), notice(invoices))
        // The notice and TempMemory.isUserOnline must change together in both directions.
        assertFalse(TempMemory.isUserOnline)
        network(true)
        assertEquals(invoices.getString(R.string.string_back_online), notice(invoices))
        assertTrue(TempMemory.isUserOnline)

        // Only the screen resumed last hears the change; back online after no offline notice says nothing.
        val favorites = AppRun.start<FavoritesActivity>(Intent(app, FavoritesActivity::class.java))
        network(true)
        assertNull(notice(favorites))
        network(false)
        assertEquals(favorites.getString(R.string.string_device_offline), notice(favorites))
        // The invoices screen, no longer the resumed one, must not be showing the new offline
        // notice.
        assertTrue(notice(invoices) != favorites.getString(R.string.string_device_offline))
    }
}

/*
 * Checks under Robolectric that SplashActivity finishes at once and hands its launch data to the
 * activity it starts next. launchSplash aims each intent at SplashActivity, builds it through
 * AppRun.start, asserts that it is finishing and returns the intent it started. Each test then
 * reads only the forwarded extras: a deep-link Uri with the player flag, or a notification's link
 * string that becomes universalLink and is marked isNotification.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.net.Uri
import com.cyronix.app.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun launchSplash(intent: Intent): Intent {
        val splash = AppRun.start<SplashActivity>(intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java))
        assertTrue(splash.isFinishing)
        // The !! makes the test fail at once if the splash started nothing.
        return AppRun.nextStarted()!!
    }

    @Test
    fun forwardsTheLaunchDataToPreLoadActivity() {
        val link = Uri.parse("https://share.example/episodes/id/3")
        val next = launchSplash(Intent(Intent.ACTION_VIEW, link).putExtra("shouldOpenPlayer", true))
        assertEquals(PreLoadActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("shouldOpenPlayer", false))
        assertEquals(link, next.getParcelableExtra<Uri>("universalLink"))
        assertTrue(!next.getBooleanExtra("isNotification", false))
    }

    @Test
    fun aNotificationLinkReplacesTheDeepLinkAndIsMarked() {
        val next = launchSplash(Intent(Intent.ACTION_MAIN).putExtra("link", "https://share.example/shared-podcasts/id/2/type/1"))
        assertEquals(Uri.parse("https://share.example/shared-podcasts/id/2/type/1"), next.getParcelableExtra<Uri>("universalLink"))
        assertTrue(next.getBooleanExtra("isNotification", false))
        // The flag is read with a default of true, so the test passes only if the splash forwarded
        // shouldOpenPlayer as false.
        assertTrue(!next.getBooleanExtra("shouldOpenPlayer", true))
    }
}

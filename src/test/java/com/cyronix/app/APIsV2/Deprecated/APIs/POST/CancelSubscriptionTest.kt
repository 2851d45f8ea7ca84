/*
 * Checks that a signed-in user with no active subscription gets a false answer from
 * cancelSubscription and is still not premium in the stored user credentials afterwards.
 */
package com.cyronix.app.APIsV2.Deprecated.APIs.POST

import com.cyronix.app.AppRun
import com.torvirel.cache.CacheV2.RealmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CancelSubscriptionTest {
    @Before
    fun before() = AppRun.reset()

    @Test
    fun cancellingWithoutAnActiveSubscriptionIsRefusedAndLeavesTheUserUnpaid() {
        AppRun.signIn()
        // Null means no answer yet, so the wait below ends as soon as the callback delivers any
        // answer, true or false.
        var answer: Boolean? = null
        cancelSubscriptionAPI.cancelSubscription { answer = it }
        assertTrue(AppRun.settle { answer != null })
        assertEquals(false, answer)
        assertFalse(RealmManager.Get.UserPreferences.userCredentials.isPremium)
    }
}

/*
 * Renders the profile tab for a user whose data is built on the server through UserRun and cached
 * by UserRun.sync, then checks the shown texts and the screen each entry opens. listener sets up
 * that user, find locates a view by its exact text, and opens clicks a view and returns the simple
 * class name of the activity that was started. The second test switches the app to Arabic with a
 * picked photo, then clears the followed playlist to reach the empty state, and restores the
 * language and default locale afterwards.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.ProfileFragment

import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.cyronix.app.UserRun
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.Media
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileFragmentTest {
    @Before fun setUp() = AppRun.reset()

    /**
     * Posts a custom_playlist with id -1 and a single podcast; listener passes subscription 1 for
     * the followed playlist and 0 for one the user made.
     */
    private fun playlist(name: String, podcast: Int, subscription: Int) = UserRun.api("POST", "/users", JSONObject().put("custom_playlist",
        JSONObject().put("id", -1).put("name", name).put("podcasts", JSONArray().put(podcast)).put("subscription", subscription)))

    /** A user who follows podcast 1, made the playlist "Road trip" and listened to one episode, as the app caches it from GET /users. */
    private fun listener() {
        AppRun.signIn("Ada", "Lovelace")
        playlist("Subscriptions", 1, 1)
        playlist("Road trip", 2, 0)
        UserRun.listened(1040 to 1.0)
        UserRun.sync()
    }

    /**
     * Depth-first and exact match: it returns the first TextView whose whole text equals the given
     * string, or null.
     */
    private fun find(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    private fun opens(view: View): String {
        view.performClick()
        AppRun.settle(1)
        // settle(1) lets the click's work run first; the !! fails the test if nothing was started,
        // and the result is a short name such as "SettingsActivity".
        return AppRun.nextStarted()!!.component!!.className.substringAfterLast('.')
    }

    @Test
    fun showsTheUserAndOpensWhatItOffers() {
        listener()
        val home = UserRun.profile()
        val texts = AppRun.texts(home)
        assertTrue(texts.containsAll(listOf("Ada Lovelace", "Time listened: 16 minutes", "Road trip")))
        assertEquals("SettingsActivity", opens(home.findViewById(R.id.goToSettingsBtn)))
        assertEquals("DownloadsActivity", opens(home.findViewById(R.id.downloadEpisodeLayer)))
        assertEquals("FavoritesActivity", opens(home.findViewById(R.id.favoriteEpisodeLayer)))
        assertEquals("UserHistoryActivity", opens(home.findViewById(R.id.historyEpisodeLayer)))
        // The followed podcast, then the custom playlist and the button that makes another.
        val pager = home.findViewById<ViewPager>(R.id.profileViewPager)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and an up event at (1, 1) in the view's own coordinates form a tap on the
            // first followed podcast's image.
            pager.findViewById<View>(R.id.firstProviderImageView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        AppRun.settle(1)
        assertEquals(1, AppRun.nextStarted()!!.getParcelableExtra<Podcast>("providerChosen")!!.podcastID)
        // The clickable layout sits two levels above the playlist's title text, and for the create
        // button one level above.
        assertEquals("ProvidersActivity", opens(find(pager, "Road trip")!!.parent.parent as View))
        assertEquals("CustomPlaylistV2Activity", opens(find(pager, "Create a playlist")!!.parent as View))
    }

    @Test
    fun arabicTimeAPickedPhotoAndNothingFollowedYet() {
        listener()
        Realm.getDefaultInstance().executeTransaction {
            it.where(AppSettings::class.java).findFirst()!!.selectedAppLanguage = "Arabic"
            // The photo the user picked in the settings, kept as Base64.
            it.where(UserInfoDB::class.java).findFirst()!!.userImage = Base64.encodeToString(Media.png(8, 8, "me"), Base64.DEFAULT)
        }
        // Rendering in Arabic can change the default locale and TempMemory.chosenLanguage, so both
        // are restored in finally even when an assert fails.
        val locale = Locale.getDefault()
        try {
            val home = UserRun.profile()
            val time = home.findViewById<TextView>(R.id.profileTotalListenedTextView).text
            // The text itself is the failure message; it must use the Arabic wording and none of
            // the English.
            assertTrue(time.toString(), time.contains("دقائق") && !time.contains("minutes"))
            // A scaleX of -1 mirrors the arrow for the right-to-left layout.
            assertEquals(-1f, home.findViewById<View>(R.id.historyArrowImageView).scaleX)
            // The saved Base64 photo is decoded and set asynchronously, so the test waits for a
            // drawable.
            assertTrue(AppRun.settle { home.findViewById<ImageView>(R.id.profileImageView).drawable != null })
            // No subscriptions playlist in memory: the followed tab shows its empty state, whose button goes home.
            APIMemoryV2.userSubscriptionsPlaylist = null
            ((home as FragmentActivity).supportFragmentManager.fragments.first { it is ProfileFragment } as ProfileFragment).fillViewPager()
            AppRun.settle(1)
            // The pager's first child is the followed tab.
            val followed = home.findViewById<ViewPager>(R.id.profileViewPager).getChildAt(0)
            assertEquals(View.VISIBLE, followed.findViewById<View>(R.id.emptyDefaultTextView).visibility)
            assertEquals("HomeActivity", opens(followed.findViewById(R.id.cta_layout)))
        } finally {
            TempMemory.chosenLanguage = "English"
            Locale.setDefault(locale)
        }
    }
}

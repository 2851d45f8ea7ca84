/*
 * Tests InterestsActivity under Robolectric for onboarding and for editing, with a user signed in
 * before each test. Chips are read and tapped through the static rvInterests list, and each tap
 * waits for the layout to settle because selecting a parent inserts its sub-interests. Results are
 * checked in the UserInterestCache table, in the static selection set and on the server through
 * GET /users. Editing tests first empty the interest caches so the screen has to load the saved
 * interests from the server.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.cyronix.app.UserRun
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Adapters.InterestsChipAdapter
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.cache.CacheV2.Tables.InterestCache
import com.torvirel.cache.CacheV2.Tables.SubInterestCache
import com.torvirel.cache.CacheV2.Tables.UserInterestCache
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InterestsActivityTest {
    @Before
    fun setUp() {
        AppRun.reset()
        AppRun.signIn()
    }

    /**
     * The userEditKey extra switches the screen into editing mode.
     */
    private fun open(editing: Boolean): InterestsActivity = AppRun.start(
        Intent(RuntimeEnvironment.getApplication(), InterestsActivity::class.java).apply { if (editing) putExtra("userEditKey", true) })

    private fun InterestsActivity.chips(): List<String> {
        // Waits for the list to have children before reading the chip texts.
        AppRun.settle(5) { InterestsActivity.rvInterests!!.childCount > 0 }
        val list = InterestsActivity.rvInterests!!
        return (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.choiceBtn)).text.toString() }
    }

    private fun InterestsActivity.tap(vararg names: String) = names.forEach { name ->
        val list = InterestsActivity.rvInterests!!
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.choiceBtn) }.single { it.text == name }.performClick()
        // Waits until the list's layout is done, since a tap can insert or remove sub-interest
        // chips.
        AppRun.settle(1) { !list.isLayoutRequested }
    }

    private fun savedInterests() = Realm.getDefaultInstance().where(UserInterestCache::class.java).findAll().map { it.interestID }.sorted()

    /** The user's interests saved on the server, with the interests cache emptied so editing loads them from GET /users. */
    private fun savedOnServerOnly(vararg ids: Int) {
        var saved = false
        // Stores the IDs on the server account, then deletes the three local caches so the screen
        // cannot read them locally.
        APICallsV2.General.accessUserData(FuelCallMethod.Put, userInterests = ArrayList(ids.toList())) { ok, _, _, _ -> saved = ok }
        assertTrue(AppRun.settle { saved })
        Realm.getDefaultInstance().executeTransaction {
            it.delete(InterestCache::class.java); it.delete(SubInterestCache::class.java); it.delete(UserInterestCache::class.java)
        }
    }

    @Test
    fun onboardingNeedsThreeInterestsSavesThemAndReachesTheHomeFeed() {
        val screen = open(editing = false)
        // Six top-level chips, in alphabetical order.
        assertEquals(listOf("Business", "Comedy & Stories", "Culture & Arts", "Health & Sport", "News & Politics", "Technology"), screen.chips())
        screen.tap("News & Politics")
        // Selecting a parent inserts its sub-interests directly after it, moving Technology later
        // in the list.
        assertEquals(listOf("News & Politics", "World", "Economy", "Technology"), screen.chips().drop(4))

        val done = screen.findViewById<View>(R.id.btnDoneInterests)
        done.performClick()
        assertTrue(AppRun.settle { AppRun.texts(screen).contains("Please choose at least 3 interests.") })
        // With fewer than three chosen, a message appears and no screen is started.
        assertEquals(null, AppRun.nextStarted())

        screen.tap("Business", "Technology")
        done.performClick()
        assertTrue(AppRun.follow(screen) is HomeActivity)
        // Three chips chosen give the stored IDs 1, 2 and 3.
        assertEquals(listOf(1, 2, 3), savedInterests())
    }

    @Test
    fun editingShowsTheUsersInterestsEvenWithAnEmptyCacheAndSavesTheChange() {
        savedOnServerOnly(1, 2, 3)
        val screen = open(editing = true)
        assertTrue(AppRun.settle { screen.chips().size == 6 })
        // The loaded selection matches what the server holds.
        assertEquals(listOf(1, 2, 3), InterestsChipAdapter.interestSelected.sorted())
        assertEquals("Edit your interests", screen.findViewById<TextView>(R.id.titleTextView).text.toString())

        // Each tap toggles a chip: Technology is unselected and Health & Sport selected, which
        // turns 1, 2, 3 into 1, 3, 5.
        screen.tap("Technology", "Health & Sport")
        screen.findViewById<View>(R.id.btnDoneInterests).performClick()
        assertTrue(AppRun.settle { screen.isFinishing })
        assertEquals(listOf(1, 3, 5), savedInterests())
    }

    @Test
    fun editingShowsASavedSubInterestSelectedAfterItsParentAndSavingKeepsIt() {
        savedOnServerOnly(3, 6, 104)
        val screen = open(editing = true)
        // Eight chips: the six parents plus two sub-interests, the saved one among them.
        assertTrue(AppRun.settle { screen.chips().size == 8 })
        // The saved sub-interest is shown after its parent, Technology.
        assertEquals(listOf("Technology", "Science", "Gadgets"), screen.chips().takeLast(3))
        assertEquals(listOf(3, 6, 104), InterestsChipAdapter.interestSelected.sorted())

        screen.findViewById<View>(R.id.btnDoneInterests).performClick()
        assertTrue(AppRun.settle { screen.isFinishing })
        val onServer = UserRun.api("GET", "/users").getJSONArray("user_interests")
        // Saving without changes keeps the sub-interest 104 on the server.
        assertEquals(listOf(3, 6, 104), (0 until onServer.length()).map { onServer.getInt(it) }.sorted())
    }
}

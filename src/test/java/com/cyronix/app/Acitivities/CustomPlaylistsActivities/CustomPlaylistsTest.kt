/*
 * Drives the custom-playlist flows end to end on a w411dp-h1200dp screen. They cover the two-step
 * builder (CustomPlaylistV2Activity, then ConfirmCustomPlaylistV2Activity), editing and deleting
 * from the playlist screen and the profile page, and the AddCustomPlaylistActivity builder. Each
 * test signs in and checks its result twice: on screen, and by asking the server through
 * serverPlaylists, which reads the customPlaylist sections of curateMainDataDynamically. Playlists
 * are seeded with postPlaylist, and relaunch clears the session data before launching, so the new
 * home screen shows them. Intents between builder steps go through a real Parcel in
 * startParcelled, so only extras that survive parcelling reach the next screen.
 */
package com.cyronix.app.Acitivities.CustomPlaylistsActivities

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.ProfileFragment.SubFragments.ProfileDataFragment
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.ProfileDataType
import com.cyronix.app.CustomClasses.profileDataTypeKey
import com.cyronix.app.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lmntrx.android.library.livin.missme.ProgressDialog
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Custom playlists: create, edit, delete, and the playlist builder (AddCustomPlaylistActivity). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class CustomPlaylistsTest {
    @Before fun setUp() = AppRun.reset()

    /** Saving asks the home screen to reload; later tests start without that request. */
    @After fun tearDown() {
        // Both are process-wide TempMemory flags that outlive the activities, so they are cleared
        // by hand after each test.
        TempMemory.shouldReloadUntimePlaylist = false
        TempMemory.shouldRefreshHomePage = false
    }

    /** A finger down and up: the rows here listen to touches, not clicks. */
    private fun touch(v: View) {
        // Down, then up, at the same point with no move between them, so a row's touch listener
        // sees a tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
    }

    private fun row(list: RecyclerView, i: Int): View {
        // A RecyclerView only has holders for laid-out positions, so the row is scrolled into view
        // first. settle(2) waits for the holder, and the !! below fails the test if it never
        // appears.
        list.scrollToPosition(i)
        AppRun.settle(2) { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Visits every adapter position in turn, scrolling each one into view.
     */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { row(list, it) }

    /** Waits until the rows of a list (built anew by an answer from the server) meet the condition. */
    private fun rowsShow(list: RecyclerView, condition: (List<View>) -> Boolean) = AppRun.settle { runCatching { condition(rows(list)) }.getOrDefault(false) }

    /**
     * Title of a podcast row in either builder step.
     */
    private fun title(row: View) = row.findViewById<TextView>(R.id.providerTitleTextView).text.toString()

    /**
     * A row counts as selected when its background was created from the bordered rounded shape.
     */
    private fun selected(row: View) = shadowOf(row.background).createdFromResId == R.drawable.rounded_shape_border

    /** Starts what the app asked for after a trip through a Parcel, as Android hands intents between activities. */
    private fun <T : Activity> startParcelled(): T {
        // Writes the last started intent, rewinds the parcel to 0 and reads a new Intent from it.
        // The test fails here if nothing was started.
        val parcel = Parcel.obtain()
        AppRun.nextStarted()!!.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return AppRun.start(Intent.CREATOR.createFromParcel(parcel))
    }

    /**
     * Every podcast of every category held in memory, with nulls dropped. A podcast listed under
     * two categories appears twice.
     */
    private fun podcastsInMemory() = APIDataHandler.Read.readCategoriesFromMemory().flatMap { it.categoryPodcasts }.filterNotNull()

    /**
     * ID of the first podcast in memory with exactly this name; first() throws if there is none.
     */
    private fun idOf(name: String) = podcastsInMemory().first { it.podcastName == name }.podcastID

    /** The profile tab's playlists page of the given home screen. */
    private fun profilePlaylists(home: Activity): View {
        // Selects the profile tab, then page 1 of its pager, settling after each step so the page
        // is created.
        home.findViewById<BottomNavigationView>(R.id.tabBar).selectedItemId = R.id.tab_profile
        AppRun.settle(1)
        home.findViewById<ViewPager>(R.id.profileViewPager).currentItem = 1
        AppRun.settle(1)
        // Takes the last ProfileDataFragment under home fragment 2 whose type argument is
        // customPlaylist, and returns its view.
        return (home as HomeActivity).fragmentArray[2].childFragmentManager.fragments.filterIsInstance<ProfileDataFragment>()
            .last { it.arguments!!.getInt(profileDataTypeKey) == ProfileDataType.customPlaylist.ordinal }.requireView()
    }

    /** Opens the first playlist of the profile's list: the playlist screen. */
    private fun openFirstPlaylist(home: Activity): ProvidersActivity {
        // Clicks row 0 of the page and starts the screen the app asked for, settling once so it
        // binds.
        row(profilePlaylists(home).findViewById(R.id.profileDataRecyclerView), 0).performClick()
        return AppRun.start<ProvidersActivity>(AppRun.nextStarted()!!).also { AppRun.settle(1) }
    }

    /** The user's custom playlists as the server now reports them to the app. */
    private fun serverPlaylists(): List<Playlist> {
        var got: List<Playlist>? = null
        // Keeps only the customPlaylist sections of the curated main data and flattens their
        // lists. The callback's data must be non-null, or the !! fails inside it and got stays
        // null.
        APICallsV2.Post.curateMainDataDynamically { _, _, _, data ->
            @Suppress("UNCHECKED_CAST")
            got = data!!.filter { it.second.second == HomeViewDataType.customPlaylist }.flatMap { it.first as ArrayList<Playlist> }
        }
        assertTrue(AppRun.settle { got != null })
        return got!!
    }

    private fun postPlaylist(name: String, ids: List<Int>) {
        var done = false
        // One Podcast per ID, with its other fields empty or -1, wrapped in a Playlist with ID -1
        // and the given name. done takes the call's success flag, so a refused post fails the
        // wait.
        val podcasts = RealmList<Podcast>().apply { ids.forEach { add(Podcast(it, "", "", "", -1, RealmList(), RealmList())) } }
        APICallsV2.General.accessUserData(FuelCallMethod.Post, customPlaylist = Pair(Playlist(-1, name, "", -1, "", podcasts, 0, ""), 0)) { ok, _, _, _ -> done = ok }
        assertTrue(AppRun.settle { done })
    }

    /** The app started anew: a new process holds no session in memory. */
    private fun relaunch(): Activity {
        // Emptying the session data means the next launch does not reuse the playlists held from
        // the last one, so the ones posted since show up.
        APIMemoryV2.currentSessionData = ArrayList()
        return AppRun.launch()
    }

    /**
     * Compared as sets, so neither the order nor a repeated podcast affects the checks.
     */
    private fun ids(playlist: Playlist) = playlist.playlistPodcasts!!.map { it.podcastID }.toSet()

    /**
     * True once any shown text contains the given text, within settle(3).
     */
    private fun shows(activity: Activity, text: String) = AppRun.settle(3) { AppRun.texts(activity).any { text in it } }

    @Test
    fun aPlaylistCreatedFromTheProfileIsListedThereAndPlays() {
        AppRun.signIn()
        val home = AppRun.launch()
        // The call to action on the empty playlists page opens the builder.
        profilePlaylists(home).findViewById<View>(R.id.cta_layout).performClick()
        val builder = AppRun.start<CustomPlaylistV2Activity>(AppRun.nextStarted()!!)
        val list = builder.findViewById<RecyclerView>(R.id.categoriesRecyclerView)
        // Touches the first three rows and keeps their titles in that order, which must be the
        // order of the builder's selection.
        val chosen = rows(list).take(3).onEach { touch(it) }.map { title(it) }
        AppRun.settle(1)
        assertEquals(chosen, builder.selectedPodcasts.map { it.podcastName })
        builder.findViewById<View>(R.id.createPlaylistButton).performClick()

        // The chosen podcasts reach the confirm screen through a real Parcel, shown selected.
        val confirm = startParcelled<ConfirmCustomPlaylistV2Activity>()
        val confirmRows = rows(confirm.findViewById(R.id.categoriesRecyclerView))
        assertEquals(chosen, confirmRows.map { title(it) })
        // Every podcast passed on is shown selected on the confirm step.
        assertTrue(confirmRows.all { selected(it) })
        confirm.findViewById<EditText>(R.id.editTextTextPlaylistName).setText("My mix")
        confirm.findViewById<View>(R.id.createPlaylistButton).performClick()
        // Following the confirm step must land on the home screen.
        val newHome = AppRun.follow(confirm)
        assertTrue(newHome is HomeActivity)

        // single() also proves that no other custom playlist exists on the server.
        val created = serverPlaylists().single()
        assertEquals("My mix", created.playlistTitle)
        // Names are mapped back to IDs through memory, so the check is on what the server stored,
        // not on what the screen shows.
        assertEquals(chosen.map { idOf(it) }.toSet(), ids(created))
        profilePlaylists(newHome)
        assertTrue("My mix" in AppRun.texts(newHome))

        // Opened from the profile, it plays the episodes of its podcasts.
        val screen = openFirstPlaylist(newHome)
        // The finish button plays the playlist, and every queued episode must belong to one of its
        // podcasts.
        screen.findViewById<View>(R.id.finishBtn).performClick()
        assertTrue(AppRun.settle { AudioPlayerV2Engine.episodesToPlay.isNotEmpty() })
        assertTrue(AudioPlayerV2Engine.episodesToPlay.all { it.episodePodcast!!.podcastID in ids(created) })
    }

    @Test
    fun aFailedCreateKeepsTheConfirmStepAndSaysSo() {
        AppRun.signIn()
        val home = AppRun.launch()
        // Opened directly with three podcasts from memory, without going through the builder.
        val confirm = AppRun.start<ConfirmCustomPlaylistV2Activity>(Intent(home, ConfirmCustomPlaylistV2Activity::class.java)
            .putParcelableArrayListExtra(KEY_PLAYLIST, ArrayList(podcastsInMemory().take(3))))
        // The session has expired: the server refuses the playlist.
        Realm.getDefaultInstance().executeTransaction { it.where(UserInfoDB::class.java).findFirst()!!.accessToken = "expired" }
        confirm.findViewById<EditText>(R.id.editTextTextPlaylistName).setText("Never made")
        confirm.findViewById<View>(R.id.createPlaylistButton).performClick()
        // After the failure text appears, the spinner must be hidden again, the screen still open
        // and no new screen started.
        assertTrue(shows(confirm, "Oh oh"))
        assertEquals(View.GONE, confirm.findViewById<View>(R.id.spinnerLayer).visibility)
        assertFalse(confirm.isFinishing)
        assertNull(AppRun.nextStarted())
    }

    @Test
    fun theBuilderAsksForThreePodcastsSearchesAndTheConfirmStepForANameAndThree() {
        AppRun.signIn()
        val builder = AppRun.start<CustomPlaylistV2Activity>(Intent(AppRun.launch(), CustomPlaylistV2Activity::class.java))
        val list = builder.findViewById<RecyclerView>(R.id.categoriesRecyclerView)
        // Before any search, the list shows between three rows and as many rows as there are
        // categories.
        assertTrue(list.adapter!!.itemCount in 3..APIDataHandler.Read.readCategoriesFromMemory().size)

        // Three letters search the server; fewer bring back recommendations.
        val wanted = podcastsInMemory().first { it.podcastName.length > 6 }.podcastName
        // Five letters of a name longer than six must bring that podcast back from the server
        // search.
        builder.findViewById<SearchView>(R.id.searchView).setQuery(wanted.take(5), false)
        assertTrue(rowsShow(list) { r -> r.any { title(it) == wanted } })
        // Two letters are below the search length, so the list goes back to the same size range as
        // at first.
        builder.findViewById<SearchView>(R.id.searchView).setQuery("ab", false)
        AppRun.settle(1)
        assertTrue(list.adapter!!.itemCount in 3..APIDataHandler.Read.readCategoriesFromMemory().size)

        // Two podcasts are not enough; a second tap on a row takes it out again.
        rows(list).take(3).forEach { touch(it) }
        // A second touch on row 2 deselects it, leaving two selected.
        touch(row(list, 2))
        AppRun.settle(1)
        assertFalse(selected(row(list, 2)))
        builder.findViewById<View>(R.id.createPlaylistButton).performClick()
        assertTrue(shows(builder, "Please pick at least 3 podcasts."))
        assertNull(AppRun.nextStarted())

        // The confirm step wants a name, then three podcasts still selected.
        touch(row(list, 2))
        AppRun.settle(1)
        builder.findViewById<View>(R.id.createPlaylistButton).performClick()
        // With three rows selected again, the builder moves on, and the intent is parcelled as it
        // would be between activities.
        val confirm = startParcelled<ConfirmCustomPlaylistV2Activity>()
        // Submitted first with an empty name.
        confirm.findViewById<View>(R.id.createPlaylistButton).performClick()
        assertTrue(shows(confirm, "Please give your playlist a name."))
        confirm.findViewById<EditText>(R.id.editTextTextPlaylistName).setText("Two left")
        // Touching the first confirm row deselects it, leaving two podcasts.
        touch(row(confirm.findViewById(R.id.categoriesRecyclerView), 0))
        AppRun.settle(1)
        assertEquals(2, confirm.selectedPodcasts.size)
        confirm.findViewById<View>(R.id.createPlaylistButton).performClick()
        assertTrue(shows(confirm, "Please pick at least 3 podcasts."))
        assertEquals(View.GONE, confirm.findViewById<View>(R.id.spinnerLayer).visibility)
        // Neither refusal sent a playlist to the server.
        assertTrue(serverPlaylists().isEmpty())
    }

    @Test
    fun addToPlaylistWithNoPlaylistsOffersToCreateOne() {
        AppRun.signIn()
        val home = AppRun.launch()
        // Opens a podcast's detail screen directly on the first podcast in memory.
        val detail = AppRun.start<ProviderDetailActivity>(Intent(home, ProviderDetailActivity::class.java).putExtra(KEY_PROVIDER, podcastsInMemory()[0]))
        AppRun.settle(1)
        // The menu button is found by its content description, "Menu".
        ArrayList<View>().also { detail.window.decorView.findViewsWithText(it, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }[0].performClick()
        val menu = AppRun.start<AdvancedMenuActivity>(AppRun.nextStarted()!!)
        // Row 2 of the podcast menu is add to playlist.
        row(menu.findViewById(R.id.advancedMenuRecyclerView), 2).performClick()
        AppRun.settle(1)
        assertTrue(shows(menu, "You have no playlists yet."))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        // nextStarted is polled inside the wait, so the builder intent started after the dialog's
        // positive button is caught.
        assertTrue(AppRun.settle { next = AppRun.nextStarted(); next != null })
        assertEquals(CustomPlaylistV2Activity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun editingStartsFromThePlaylistsPodcastsAndSavesTheTappedSelection() {
        AppRun.signIn()
        AppRun.launch()
        // The playlist holds every podcast of the first category: that category's row repeats one, the rest are in no row.
        val mine = APIDataHandler.Read.readCategoriesFromMemory()[0].categoryPodcasts.filterNotNull().map { it.podcastID }
        // Posted before the relaunch, so the launched home screen lists it.
        postPlaylist("Mine", mine)
        val home = relaunch()
        val screen = openFirstPlaylist(home)
        // The edit button is found by its visible text, "Edit".
        ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, "Edit", View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        val editor = startParcelled<CustomPlaylistV2Activity>()
        // Opened with the playlist, the builder is in editing mode.
        assertTrue(editor.isEditing)

        // Each podcast is listed once, the playlist's all among them, selected exactly where in the playlist.
        val list = editor.findViewById<RecyclerView>(R.id.categoriesRecyclerView)
        // Each row's title paired with whether it is selected, read by scrolling through every
        // position.
        val shown = (0 until list.adapter!!.itemCount).map { row(list, it).let { r -> title(r) to selected(r) } }
        // No title is listed twice, even though the first category's row repeats one of the
        // playlist's podcasts.
        assertEquals(shown.map { it.first }.distinct(), shown.map { it.first })
        assertTrue(shown.map { idOf(it.first) }.containsAll(mine))
        // Row by row, a row is selected exactly when its podcast is in the playlist.
        assertEquals(shown.map { idOf(it.first) in mine }, shown.map { it.second })
        // The editor's selection holds the same podcasts as the selected rows.
        assertEquals(shown.filter { it.second }.map { idOf(it.first) }.toSet(), editor.selectedPodcasts.map { it.podcastID }.toSet())

        // One tap takes a podcast out (typing's first letters keep it out), a tap on a search result adds one.
        val removed = shown.indexOfFirst { it.second }
        // The first selected row is touched, which deselects it.
        touch(row(list, removed))
        val added = podcastsInMemory().first { it.podcastID !in mine }.podcastName
        editor.findViewById<SearchView>(R.id.searchView).setQuery(added.take(2), false)
        // The full name is typed after the two letters, so the server search runs on the whole
        // name.
        editor.findViewById<SearchView>(R.id.searchView).setQuery(added, false)
        assertTrue(rowsShow(list) { r -> r.any { title(it) == added } })
        // The search result is touched, which adds it to the selection.
        touch(rows(list).first { title(it) == added })
        AppRun.settle(1)

        // Saving sends the playlist with the current selection, then leaves the editor.
        editor.findViewById<View>(R.id.createPlaylistButton).performClick()
        // Saving opens a settings dialog with the playlist's current name filled in.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Mine", dialog.findViewById<EditText>(R.id.playlistNameTextView).text.toString())
        // A single space counts as blank: the empty-fields text appears, and the editor stays
        // open.
        dialog.findViewById<EditText>(R.id.playlistNameTextView).setText(" ")
        dialog.findViewById<View>(R.id.confirmPlaylistSettings).performClick()
        assertTrue(AppRun.settle(3) { AppRun.texts(editor).any { "Please fill in the empty fields." in it } })
        dialog.findViewById<EditText>(R.id.playlistNameTextView).setText("Mine, edited")
        dialog.findViewById<View>(R.id.confirmPlaylistSettings).performClick()
        assertTrue(AppRun.settle { editor.isFinishing })
        // Expected IDs: every row that was selected except the one touched off, plus the podcast
        // added from the search.
        val expected = shown.filterIndexed { i, it -> it.second && i != removed }.map { idOf(it.first) }.toSet() + idOf(added)
        val saved = serverPlaylists().single()
        assertEquals("Mine, edited", saved.playlistTitle)
        assertEquals(expected, ids(saved))

        // Opened again (the app's next start reads the playlists anew), it shows the change.
        openFirstPlaylist(relaunch())
        // The playlist screen holds the opened playlist in InterAppDataContainer under
        // customPlaylistChosen, and it must carry the saved IDs.
        assertEquals(expected, ids(InterAppDataContainer.instance.getExtra("customPlaylistChosen") as Playlist))
    }

    @Test
    fun thePlaylistMenuEditsOrAfterAYesDeletesAndTheProfileListLosesIt() {
        AppRun.signIn()
        AppRun.launch()
        postPlaylist("Short-lived", podcastsInMemory().take(3).map { it.podcastID })
        val screen = openFirstPlaylist(relaunch())
        // menu clicks the playlist screen's menu button and starts the menu it asked for; tap
        // clicks a menu row by position.
        fun menu(): AdvancedMenuActivity = screen.findViewById<View>(R.id.menuBtn).performClick().let { AppRun.start(AppRun.nextStarted()!!) }
        fun tap(menu: Activity, i: Int) = row(menu.findViewById(R.id.advancedMenuRecyclerView), i).performClick()

        // Row 0 of a custom playlist's menu is edit, and it passes the playlist on.
        tap(menu(), 0)
        val edit = AppRun.nextStarted()!!
        assertEquals(CustomPlaylistV2Activity::class.java.name, edit.component!!.className)
        assertTrue(edit.hasExtra("customPlaylistChosen"))

        // "No" closes the menu and keeps the playlist.
        var open = menu()
        // Row 1 is delete.
        tap(open, 1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.noBtn).performClick()
        assertTrue(open.isFinishing)
        assertEquals(listOf("Short-lived"), serverPlaylists().map { it.playlistTitle })

        open = menu()
        tap(open, 1)
        // With yes, the menu closes once the deletion is done, and the server then has no custom
        // playlist.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        assertTrue(AppRun.settle { open.isFinishing })
        assertTrue(serverPlaylists().isEmpty())
        val page = profilePlaylists(relaunch())
        // A page with no adapter counts as zero rows; the empty text must be shown.
        assertEquals(0, page.findViewById<RecyclerView>(R.id.profileDataRecyclerView).adapter?.itemCount ?: 0)
        assertTrue(page.findViewById<TextView>(R.id.emptyDefaultTextView).isShown)
    }

    @Test
    fun aLongPressOnAProfilePlaylistDeletesItAfterAYes() {
        AppRun.signIn()
        AppRun.launch()
        postPlaylist("Pressed", podcastsInMemory().take(3).map { it.podcastID })
        val list = profilePlaylists(relaunch()).findViewById<RecyclerView>(R.id.profileDataRecyclerView)
        // A long press on the profile row asks before deleting.
        row(list, 0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The row leaves the list first, and the server check is given the longer settle(10).
        assertTrue(AppRun.settle { list.adapter!!.itemCount == 0 })
        assertTrue(AppRun.settle(10) { serverPlaylists().isEmpty() })
    }

    @Test
    fun theBuilderPicksABasePlaylistTicksThreePodcastsAndSaves() {
        AppRun.signIn()
        val home = AppRun.launch()
        val builder = AppRun.start<AddCustomPlaylistActivity>(Intent(home, AddCustomPlaylistActivity::class.java))
        val playlists = builder.findViewById<RecyclerView>(R.id.my_recycler_view)
        val podcasts = builder.findViewById<RecyclerView>(R.id.podcastsRecyclerView)
        // The first page shows exactly ten playlist cards.
        assertTrue(AppRun.settle { playlists.adapter?.itemCount == 10 })

        // The last card asks for the next page; a card from it shows its podcasts.
        row(playlists, 9)
        // Laying out card 9, the last one, must load another page.
        assertTrue(AppRun.settle { playlists.adapter!!.itemCount > 10 })
        AppRun.settle(1)
        val card = row(playlists, 10)
        // A click on card 10, the first card from the second page, must fill the podcast list.
        card.performClick()
        AppRun.settle(1)
        // The card's title is kept as the base name for the playlist saved below.
        val base = card.findViewById<TextView>(R.id.titleTextView).text.toString()
        assertTrue(podcasts.adapter!!.itemCount > 0)

        // The search box lists matching podcasts with the term marked.
        val term = podcastsInMemory()[0].podcastName.take(4)
        builder.findViewById<SearchView>(R.id.searchView).setQuery(term, false)
        // Searching by the first four letters of a name in memory must list a podcast whose name
        // starts with them.
        assertTrue(rowsShow(podcasts) { r -> r.any { it.findViewById<TextView>(R.id.name).text.startsWith(term) } })
        val named = rows(podcasts).map { it.findViewById<TextView>(R.id.name).text }.first { it.startsWith(term) } as Spanned
        // The match is marked with exactly one TextAppearanceSpan, and it starts at index 0
        // because the term is the name's prefix.
        assertEquals(0, named.getSpanStart(named.getSpans(0, named.length, TextAppearanceSpan::class.java).single()))
        // Clearing the query brings the earlier podcast list back before the rows are ticked.
        builder.findViewById<SearchView>(R.id.searchView).setQuery("", false)
        AppRun.settle(1)

        // Two ticks keep the assemble step hidden, the third shows it, unticking hides it again.
        val ticks = rows(podcasts).take(3).map { it.findViewById<View>(R.id.addRemoveImgBtn) }
        val assemble = builder.findViewById<View>(R.id.assembleBtn)
        ticks.take(2).forEach { it.performClick() }
        assertEquals(View.GONE, assemble.visibility)
        ticks[2].performClick()
        assertEquals(View.VISIBLE, assemble.visibility)
        ticks[2].performClick()
        assertEquals(View.GONE, assemble.visibility)
        // Ticked again, so three podcasts are chosen before assembling.
        ticks[2].performClick()

        assemble.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.playlistNameTextView).setText("Built on $base")
        dialog.findViewById<View>(R.id.activity_dialog_custom_playlist_settings_saveBtn).performClick()
        // Saving returns to home, and the server must then hold one playlist with that name and
        // three podcasts.
        assertTrue(AppRun.settle { AppRun.nextStarted()?.component?.className == HomeActivity::class.java.name })
        val saved = serverPlaylists().single()
        assertEquals("Built on $base", saved.playlistTitle)
        assertEquals(3, ids(saved).size)
    }

    @Test
    fun thePlaylistCardsAskForNoPageAfterAnEmptyOne() {
        AppRun.signIn()
        val builder = AppRun.start<AddCustomPlaylistActivity>(Intent(AppRun.launch(), AddCustomPlaylistActivity::class.java))
        val playlists = builder.findViewById<RecyclerView>(R.id.my_recycler_view)
        assertTrue(AppRun.settle { playlists.adapter?.itemCount == 10 })
        row(playlists, 9)
        // Page 2 adds four cards, fourteen in all.
        assertTrue(AppRun.settle { playlists.adapter!!.itemCount == 14 })
        // Page 3 is empty; a tap on the last card then rebinds the cards without asking for page 4.
        row(playlists, 13)
        // Laying out card 13, the last one, asks for page 3, which brings nothing.
        AppRun.settle(2)
        row(playlists, 13).performClick()
        AppRun.settle(2)
        // Only two ProgressDialogs are shown over the whole test, so the tap on card 13 starts
        // none.
        assertEquals(2, ShadowDialog.getShownDialogs().count { it is ProgressDialog })
        // All fourteen cards still show distinct titles after the rebind.
        assertEquals(14, (0 until 14).map { row(playlists, it).findViewById<TextView>(R.id.titleTextView).text.toString() }.distinct().size)
    }

    @Test
    fun backOverAPodcastsDetailsHidesThemAndKeepsTheBuilder() {
        AppRun.signIn()
        val builder = AppRun.start<AddCustomPlaylistActivity>(Intent(AppRun.launch(), AddCustomPlaylistActivity::class.java))
        val podcasts = builder.findViewById<RecyclerView>(R.id.podcastsRecyclerView)
        // Waits until the podcast list has an adapter before touching its first row.
        assertTrue(AppRun.settle { podcasts.adapter != null })
        // Touching a podcast row opens its details panel.
        touch(row(podcasts, 0))
        val details = builder.findViewById<View>(R.id.customPodcastDetailScrollView)
        assertTrue(details.isShown)
        // Back first hides the details, without closing the builder.
        builder.onBackPressed()
        assertFalse(details.isShown)
        assertFalse(builder.isFinishing)
    }

    @Test
    fun theBuilderOpenedOnAPlaylistTicksItsPodcastsAndSavesTheChange() {
        AppRun.signIn()
        val home = AppRun.launch()
        var base: List<Int>? = null
        // Podcast IDs of the first playlist on page 1. The builder opened below lists that
        // playlist's podcasts in this order, as the tick checks expect.
        APICallsV2.Get.getAllPlaylists(1) { base = it!![0].playlistPodcasts!!.map { p -> p.podcastID } }
        assertTrue(AppRun.settle { base != null })
        // Only the first two are posted, so rows 0 and 1 start ticked and rows 2 and 3 start
        // unticked.
        postPlaylist("Two of them", base!!.take(2))
        val builder = AppRun.start<AddCustomPlaylistActivity>(Intent(home, AddCustomPlaylistActivity::class.java).putExtra("customPlaylistChosen", serverPlaylists().single()))
        val podcasts = builder.findViewById<RecyclerView>(R.id.podcastsRecyclerView)
        assertTrue(AppRun.settle { podcasts.adapter != null })

        val ticks = rows(podcasts).take(4).map { it.findViewById<ImageButton>(R.id.addRemoveImgBtn) }
        // A tick shows as the check icon, and an untick as the add icon.
        assertEquals(listOf(true, true, false, false), ticks.map { shadowOf(it.drawable).createdFromResId == R.mipmap.ic_check_round })
        ticks[2].performClick()
        ticks[3].performClick()
        // One tap unticks a pre-ticked podcast.
        ticks[0].performClick()
        assertEquals(R.mipmap.ic_add_round, shadowOf(ticks[0].drawable).createdFromResId)
        builder.findViewById<View>(R.id.assembleBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog is filled in with the saved playlist's name.
        assertEquals("Two of them", dialog.findViewById<EditText>(R.id.playlistNameTextView).text.toString())
        dialog.findViewById<View>(R.id.activity_dialog_custom_playlist_settings_saveBtn).performClick()
        assertTrue(AppRun.settle { builder.isFinishing })
        // Ticking rows 2 and 3 and unticking row 0 leaves base positions 1, 2 and 3, which is
        // subList(1, 4).
        assertEquals(base!!.subList(1, 4).toSet(), ids(serverPlaylists().single()))
    }
}

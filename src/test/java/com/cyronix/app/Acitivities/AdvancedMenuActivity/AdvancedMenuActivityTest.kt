/*
 * Exercises AdvancedMenuActivity in its three forms: the episode menu opened from a podcast's
 * episode list, the podcast menu opened from the podcast screen, and the playlist menu for static
 * and custom playlists. Rows are found by their label text, and the tests assert the full label
 * order, because later checks read relabelled rows by index. Each action is then confirmed by the
 * next intent the app started, the clipboard, a shown text, or what the server reports through
 * HomeTaps. Copied share links are fed back to SplashActivity as a VIEW intent to prove they open
 * the right screen.
 */
package com.cyronix.app.Acitivities.AdvancedMenuActivity

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.CustomPlaylistV2Activity
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.Acitivities.SplashActivity
import com.cyronix.app.AppRun
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.HomeTaps
import com.cyronix.app.HomeTaps.next
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadEpisodeService
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdvancedMenuActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppRun.reset()

    /**
     * The menu's RecyclerView, which the episode, podcast, playlist and share-grid menus all use.
     */
    private fun list(menu: Activity) = menu.findViewById<RecyclerView>(R.id.advancedMenuRecyclerView)
    /**
     * Labels of the rows now laid out, in on-screen order. A row without itemTitle falls back to
     * shareToAppName, which covers the share grid's app rows.
     */
    private fun labels(menu: Activity): List<String> {
        // Settles first so that a label changed by the previous click is read rather than the old
        // one.
        AppRun.settle(1)
        return (0 until list(menu).childCount).map { list(menu).getChildAt(it).let { r -> (r.findViewById<TextView>(R.id.itemTitle) ?: r.findViewById(R.id.shareToAppName)).text.toString() } }
    }
    /**
     * Clicks the row whose label equals the string resource. A label that is not shown gives index
     * -1, getChildAt returns null, and the click call fails the test.
     */
    private fun pick(menu: Activity, label: Int) = list(menu).getChildAt(labels(menu).indexOf(menu.getString(label))).performClick()
    /**
     * Opens the menu straight on a playlist. isCustom chooses between the share rows and the edit
     * and delete rows, as the last test shows.
     */
    private fun menuFor(item: Playlist, custom: Boolean) = AppRun.start<AdvancedMenuActivity>(Intent(app, AdvancedMenuActivity::class.java).putExtra(KEY_PLAYLIST, item as android.os.Parcelable).putExtra("isCustom", custom))
    /**
     * Text of the first clip item; the !! fails the test if nothing was copied.
     */
    private fun copied() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /** Opens the copied link as Android opens a shared link: the app is launched with it. */
    private fun openCopiedLink() = AppRun.follow(AppRun.start(Intent(Intent.ACTION_VIEW, Uri.parse(copied())).setClass(app, SplashActivity::class.java)), 3)

    /**
     * Opens the given tile of the Technology row from a home screen, signed in or not, and waits
     * until the podcast's episode list has rows.
     */
    private fun podcastScreen(tile: Int = 0, user: Boolean = true) = HomeTaps.openTile<ProviderDetailActivity>(HomeTaps.home(user), "Technology", tile).also { s ->
        AppRun.settle { s.findViewById<RecyclerView>(R.id.episodesRecycleView).childCount > 0 }
    }

    /**
     * Taps the options button of the first episode row and starts the menu that the app asked for.
     */
    private fun episodeMenu(tile: Int = 0, user: Boolean = true): AdvancedMenuActivity {
        HomeTaps.tap(podcastScreen(tile, user).findViewById<RecyclerView>(R.id.episodesRecycleView).getChildAt(0).findViewById(R.id.optionsImageBtn))
        return AppRun.start(next())
    }

    @Test
    fun theEpisodeMenuLikesFollowsAndGoesToThePodcast() {
        val menu = episodeMenu()
        val episode = menu.passedEpisode!!
        // Six rows in this order, so the like and follow relabels are later read at indexes 0 and
        // 1, and download and delete at index 4.
        assertEquals(listOf(R.string.like, R.string.string_follow, R.string.go_to_podcast, R.string.add_to_queue, R.string.download_episode, R.string.share_episode).map { menu.getString(it) }, labels(menu))
        pick(menu, R.string.like)
        assertEquals(menu.getString(R.string.liked), labels(menu)[0])
        // Liking must also reach the server's favourites directory, not only change the label.
        assertTrue(AppRun.settle { episode.episodeID in HomeTaps.onServer(DirectoryType.favorite) })
        pick(menu, R.string.string_follow)
        assertEquals(menu.getString(R.string.string_following), labels(menu)[1])
        // Each poll calls HomeTaps.curated for the custom playlists before reading APIMemoryV2's
        // subscriptions playlist. The wait ends once that playlist holds the episode's podcast.
        assertTrue(AppRun.settle { HomeTaps.curated(HomeViewDataType.customPlaylist); APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.any { it.podcastID == episode.episodePodcast!!.podcastID } })
        pick(menu, R.string.go_to_podcast)
        val podcast = next()
        assertEquals(ProviderDetailActivity::class.java.name, podcast.component!!.className)
        assertEquals(episode.episodePodcast!!.podcastID, podcast.getParcelableExtra<Podcast>(KEY_PROVIDER)!!.podcastID)
        // Going to the podcast also closes the menu.
        assertTrue(menu.isFinishing)
        // An episode of the next podcast, not followed, still offers follow.
        assertEquals(menu.getString(R.string.string_follow), labels(episodeMenu(1, false))[1])
    }

    @Test
    fun theEpisodeMenuQueuesDownloadsDeletesAndShares() {
        val menu = episodeMenu()
        val episode = menu.passedEpisode!!
        pick(menu, R.string.add_to_queue)
        // After reset, adding to the queue shows the no-queue notice.
        assertTrue(AppRun.texts(menu).contains(menu.getString(R.string.no_queue_ready)))

        // Granted first so the download goes straight to the confirm dialog instead of a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        pick(menu, R.string.download_episode)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.yesBtn).performClick() // on mobile data it asks first
        // Skips other started services until the download service. The sequence stops at null, so
        // first() throws if the download service was never started.
        val service = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == DownloadEpisodeService::class.java.name }
        assertEquals(episode.episodeID, service.getIntExtra("episodeID", -1))
        // Once the download is started, the fifth row turns into delete.
        assertEquals(menu.getString(R.string.string_delete), labels(menu)[4])

        var put = false // the server holds the download, as the download service tells it
        APICallsV2.General.accessUserData(FuelCallMethod.Put, downloadedEpisodes = arrayListOf(episode.episodeID)) { _, _, _, _ -> put = true }
        // The wait is not asserted; only the delete check below depends on the record being on the
        // server.
        AppRun.settle { put }
        pick(menu, R.string.string_delete)
        assertTrue(AppRun.texts(menu).contains(menu.getString(R.string.deleted_from_downloads))) // before the banner's 5 s pass
        assertEquals(menu.getString(R.string.download_episode), labels(menu)[4])
        assertTrue(AppRun.settle { episode.episodeID !in HomeTaps.onServer(DirectoryType.downloads) })

        // Share opens a second menu, the share grid, which is started from the next intent.
        pick(menu, R.string.share_episode)
        val grid = AppRun.start<AdvancedMenuActivity>(next())
        pick(grid, R.string.copy_link)
        // The copied link ends with the episode's ID under the episodes path.
        assertEquals("https://share.example/episodes/id/${episode.episodeID}", copied())
        pick(grid, R.string.whatsapp)
        // WhatsApp receives the copied link URI-encoded in the text parameter of its send URI.
        assertEquals(Uri.parse("whatsapp://send?text=" + Uri.encode(copied())), next().data)
        pick(grid, R.string.string_more)
        val more = next()
        assertEquals(Intent.ACTION_SEND, more.action)
        // More hands the link to the system as ACTION_SEND with the link in EXTRA_TEXT.
        assertTrue(more.getStringExtra(Intent.EXTRA_TEXT)!!.contains(copied()))
    }

    @Test
    fun thePodcastMenuAddsToAPlaylistAndSharesALinkThatOpensThePodcast() {
        val screen = podcastScreen()
        val podcast = screen.intent.getParcelableExtra<Podcast>(KEY_PROVIDER)!!
        // Calls the screen's menu handler directly, passing a throwaway view.
        screen.menuBtnClick(View(screen))
        var menu = AppRun.start<AdvancedMenuActivity>(next())
        assertEquals(listOf(R.string.share_episodes, R.string.string_share_podcast, R.string.add_to_playlist).map { menu.getString(it) }, labels(menu))
        pick(menu, R.string.add_to_playlist) // no playlist yet: the notice leads to the playlist builder
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button of the no-playlist dialog starts the playlist builder.
        assertEquals(CustomPlaylistV2Activity::class.java.name, next().component!!.className)

        val custom = HomeTaps.newPlaylist("Evening")
        // Puts the new playlist into the session data as a customPlaylist section, so that the
        // second add-to-playlist offers it as item 0 instead of the notice.
        APIMemoryV2.currentSessionData = arrayListOf(Pair(arrayListOf(custom), Pair(HomeViewControllerType.smallRectangle, HomeViewDataType.customPlaylist)))
        pick(menu, R.string.add_to_playlist)
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        // Waits until the only custom playlist holds exactly this one podcast.
        assertTrue(AppRun.settle { HomeTaps.curated(HomeViewDataType.customPlaylist).map { p -> (p as Playlist).playlistPodcasts!!.map { it.podcastID } } == listOf(listOf(podcast.podcastID)) })

        pick(menu, R.string.string_share_podcast)
        menu = AppRun.start(next())
        pick(menu, R.string.copy_link)
        // The podcast link carries the podcast's ID and type 1.
        assertEquals("https://share.example/shared-podcasts/id/${podcast.podcastID}/type/1", copied())
        val opened = openCopiedLink()
        assertEquals(ProviderDetailActivity::class.java, opened.javaClass)
        // The copied link, opened the way a shared link is, lands on this podcast's own screen.
        assertTrue(AppRun.texts(opened).contains(podcast.podcastName))
        opened.onBackPressed()
    }

    @Test
    fun thePlaylistMenuSharesALinkThatOpensThePlaylistAndEditsOrDeletesACustomOne() {
        val home = HomeTaps.home()
        // The curated row's tile opens the static playlist screen.
        val playlistScreen = HomeTaps.openTile<ProvidersActivity>(home, home.getString(R.string.curated_by_podio_team))
        // Takes the first playlist of the first staticPlaylist section in session data, which the
        // checks below treat as the playlist the tile opened.
        val playlist = APIMemoryV2.currentSessionData.first { it.second.second == HomeViewDataType.staticPlaylist }.let { (it.first as List<*>)[0] as Playlist }
        playlistScreen.findViewById<View>(R.id.menuBtn).performClick()
        var menu = AppRun.start<AdvancedMenuActivity>(next())
        assertEquals(listOf(R.string.share_episodes, R.string.share_playlist).map { menu.getString(it) }, labels(menu))
        // The header image leads to the playlist's own screen.
        menu.findViewById<View>(R.id.itemImage).performClick()
        assertTrue(AppRun.texts(AppRun.start<ProvidersActivity>(next())).contains(playlist.playlistTitle))
        // Reopened directly on the same playlist as non-custom, to reach its share row.
        menu = menuFor(playlist, false)
        pick(menu, R.string.share_playlist)
        menu = AppRun.start(next())
        pick(menu, R.string.copy_link)
        assertEquals("https://share.example/shared-playlists/id/${playlist.playlistID}/type/1", copied())
        val opened = openCopiedLink()
        assertEquals(ProvidersActivity::class.java, opened.javaClass)
        assertTrue(AppRun.texts(opened).contains(playlist.playlistTitle))
        opened.onBackPressed()

        val custom = HomeTaps.newPlaylist("Evening")
        menu = menuFor(custom, true)
        // A custom playlist's menu offers only edit and delete.
        assertEquals(listOf(R.string.string_edit_playlist, R.string.delete_playlist).map { menu.getString(it) }, labels(menu))
        pick(menu, R.string.string_edit_playlist)
        // Edit passes the playlist to the next screen under the customPlaylistChosen key.
        assertEquals(custom.playlistID, next().getParcelableExtra<Playlist>("customPlaylistChosen")!!.playlistID)
        menu = menuFor(custom, true)
        pick(menu, R.string.delete_playlist)
        // Delete needs a yes. The menu closes once the deletion has gone through, and no custom
        // playlist is left.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.yesBtn).performClick()
        assertTrue(AppRun.settle { menu.isFinishing })
        assertTrue(HomeTaps.curated(HomeViewDataType.customPlaylist).isEmpty())
    }
}

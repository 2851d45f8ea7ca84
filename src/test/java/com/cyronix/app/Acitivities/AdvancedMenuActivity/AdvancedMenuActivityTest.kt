package com.cyronix.app.Acitivities.AdvancedMenuActivity

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.CustomPlaylistV2Activity
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.AppRun
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.HomeTaps
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadEpisodeService
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    private fun list(menu: Activity) = menu.findViewById<RecyclerView>(R.id.advancedMenuRecyclerView)
    private fun labels(menu: Activity): List<String> {
        AppRun.settle(1)
        return (0 until list(menu).childCount).map { (list(menu).getChildAt(it).findViewById<TextView>(R.id.itemTitle) ?: list(menu).getChildAt(it).findViewById(R.id.shareToAppName)).text.toString() }
    }
    private fun pick(menu: Activity, label: String) = list(menu).getChildAt(labels(menu).indexOf(label)).performClick()
    private fun next(): Intent { var i: Intent? = null; AppRun.settle { i = AppRun.nextStarted(); i != null }; return i!! }
    private fun copied() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** A list the server keeps for the user (favorites, downloads), as GET /users returns it. */
    private fun onServer(type: DirectoryType): List<Int> {
        var got: List<Int>? = null
        APICallsV2.General.accessUserData(FuelCallMethod.Get) { _, _, _, parts -> got = parts!!.filter { it.second == type }.flatMap { (it.first as List<*>).map { e -> (e as Episode).episodeID } } }
        AppRun.settle { got != null }
        return got!!
    }

    /** The session's rows of a kind, as a fresh home curation returns them. */
    private fun curated(type: HomeViewDataType): List<Playlist> {
        var rows: List<Pair<Any, Pair<*, *>>>? = null
        APICallsV2.Post.curateMainDataDynamically { _, _, _, data -> rows = data!!.map { it as Pair<Any, Pair<*, *>> } }
        AppRun.settle { rows != null }
        return rows!!.filter { it.second.second == type }.flatMap { (it.first as List<*>).map { p -> p as Playlist } }
    }

    private fun podcastScreen(): ProviderDetailActivity = HomeTaps.openTile<ProviderDetailActivity>(HomeTaps.home(), "Technology").also { s ->
        AppRun.settle { (s.findViewById<RecyclerView>(R.id.episodesRecycleView).childCount) > 0 }
    }

    private fun episodeMenu(screen: ProviderDetailActivity): AdvancedMenuActivity {
        HomeTaps.tap(screen.findViewById<RecyclerView>(R.id.episodesRecycleView).getChildAt(0).findViewById(R.id.optionsImageBtn))
        return AppRun.start(next())
    }

    @Test
    fun theEpisodeMenuLikesFollowsAndGoesToThePodcast() {
        val screen = podcastScreen()
        val menu = episodeMenu(screen)
        val episode = menu.passedEpisode!!
        val s = { id: Int -> menu.getString(id) }
        assertEquals(listOf(s(R.string.like), s(R.string.string_follow), s(R.string.go_to_podcast), s(R.string.add_to_queue), s(R.string.download_episode), s(R.string.share_episode)), labels(menu))
        pick(menu, s(R.string.like))
        assertEquals(s(R.string.liked), labels(menu)[0])
        assertTrue(AppRun.settle { episode.episodeID in onServer(DirectoryType.favorite) })
        pick(menu, s(R.string.string_follow))
        assertEquals(s(R.string.string_following), labels(menu)[1])
        assertTrue(AppRun.settle { curated(HomeViewDataType.customPlaylist); APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.any { it.podcastID == episode.episodePodcast!!.podcastID } })
        pick(menu, s(R.string.go_to_podcast))
        val podcast = next()
        assertEquals(ProviderDetailActivity::class.java.name, podcast.component!!.className)
        assertEquals(episode.episodePodcast!!.podcastID, podcast.getParcelableExtra<Podcast>(KEY_PROVIDER)!!.podcastID)
        assertTrue(menu.isFinishing)
    }

    @Test
    fun theEpisodeMenuQueuesDownloadsDeletesAndShares() {
        val screen = podcastScreen()
        val menu = episodeMenu(screen)
        val episode = menu.passedEpisode!!
        val s = { id: Int -> menu.getString(id) }
        pick(menu, s(R.string.add_to_queue))
        assertTrue(AppRun.texts(menu).contains(s(R.string.no_queue_ready)))

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        pick(menu, s(R.string.download_episode))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.yesBtn).performClick() // on mobile data it asks first
        assertEquals(episode.episodeID, generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == DownloadEpisodeService::class.java.name }.getIntExtra("episodeID", -1))
        assertEquals(s(R.string.string_delete), labels(menu)[4])

        var put = false
        APICallsV2.General.accessUserData(FuelCallMethod.Put, downloadedEpisodes = arrayListOf(episode.episodeID)) { _, _, _, _ -> put = true }
        AppRun.settle { put }
        pick(menu, s(R.string.string_delete))
        assertEquals(s(R.string.download_episode), labels(menu)[4])
        assertTrue(AppRun.texts(menu).contains(s(R.string.deleted_from_downloads)))
        assertTrue(AppRun.settle { episode.episodeID !in onServer(DirectoryType.downloads) })

        pick(menu, s(R.string.share_episode))
        val grid = AppRun.start<AdvancedMenuActivity>(next())
        assertTrue(grid.isShareMenu)
        pick(grid, s(R.string.copy_link))
        assertEquals("https://share.example/episodes/id/${episode.episodeID}", copied())
        pick(grid, s(R.string.whatsapp))
        assertEquals(Uri.parse("whatsapp://send?text=" + Uri.encode(copied())), next().data)
        pick(grid, s(R.string.string_more))
        val more = next()
        assertEquals(Intent.ACTION_SEND, more.action)
        assertTrue(more.getStringExtra(Intent.EXTRA_TEXT)!!.contains(copied()))
    }

    @Test
    fun thePodcastMenuSharesALinkThatOpensThePodcastAndAddsItToAPlaylist() {
        val screen = podcastScreen()
        val podcast = screen.intent.getParcelableExtra<Podcast>(KEY_PROVIDER)!!
        screen.menuBtnClick(View(screen))
        var menu = AppRun.start<AdvancedMenuActivity>(next())
        val s = { id: Int -> menu.getString(id) }
        assertEquals(listOf(s(R.string.share_episodes), s(R.string.string_share_podcast), s(R.string.add_to_playlist)), labels(menu))
        pick(menu, s(R.string.add_to_playlist))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(CustomPlaylistV2Activity::class.java.name, next().component!!.className)

        val mine = Playlist(-1, "Evening", "", 0, "", RealmList(), -1, "")
        var made = false
        APICallsV2.General.accessUserData(FuelCallMethod.Post, customPlaylist = mine to 0) { _, _, _, _ -> made = true }
        AppRun.settle { made }
        val custom = ArrayList(curated(HomeViewDataType.customPlaylist))
        APIMemoryV2.currentSessionData = arrayListOf(Pair(custom, Pair(com.cyronix.app.CustomClasses.HomeViewControllerType.smallRectangle, HomeViewDataType.customPlaylist)))
        pick(menu, s(R.string.add_to_playlist))
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        assertTrue(AppRun.settle { curated(HomeViewDataType.customPlaylist).single().playlistPodcasts!!.map { it.podcastID } == listOf(podcast.podcastID) })

        pick(menu, s(R.string.string_share_podcast))
        menu = AppRun.start(next())
        pick(menu, s(R.string.copy_link))
        assertEquals("https://share.example/shared-podcasts/id/${podcast.podcastID}/type/1", copied())
        val opened = AppRun.follow(AppRun.start(Intent(Intent.ACTION_VIEW, Uri.parse(copied())).setClass(app, com.cyronix.app.Acitivities.SplashActivity::class.java)), 3)
        assertEquals(ProviderDetailActivity::class.java, opened.javaClass)
        assertTrue(AppRun.texts(opened).contains(podcast.podcastName))
        opened.onBackPressed()
    }

    @Test
    fun thePlaylistMenuSharesALinkThatOpensThePlaylistAndEditsOrDeletesACustomOne() {
        val home = HomeTaps.home()
        val playlistScreen = HomeTaps.openTile<ProvidersActivity>(home, home.getString(R.string.curated_by_podio_team))
        val playlist = APIMemoryV2.currentSessionData.first { it.second.second == HomeViewDataType.staticPlaylist }.let { (it.first as List<*>)[0] as Playlist }
        playlistScreen.findViewById<View>(R.id.menuBtn).performClick()
        var menu = AppRun.start<AdvancedMenuActivity>(next())
        val s = { id: Int -> menu.getString(id) }
        assertEquals(listOf(s(R.string.share_episodes), s(R.string.share_playlist)), labels(menu))
        menu.findViewById<View>(R.id.itemImage).performClick()
        assertEquals(playlist.playlistTitle, AppRun.texts(AppRun.start<ProvidersActivity>(next())).first { it == playlist.playlistTitle })
        menu = AppRun.start(Intent(app, AdvancedMenuActivity::class.java).putExtra(KEY_PLAYLIST, playlist as android.os.Parcelable))
        pick(menu, s(R.string.share_playlist))
        menu = AppRun.start(next())
        pick(menu, s(R.string.copy_link))
        assertEquals("https://share.example/shared-playlists/id/${playlist.playlistID}/type/1", copied())
        val opened = AppRun.follow(AppRun.start(Intent(Intent.ACTION_VIEW, Uri.parse(copied())).setClass(app, com.cyronix.app.Acitivities.SplashActivity::class.java)), 3)
        assertEquals(ProvidersActivity::class.java, opened.javaClass)
        assertTrue(AppRun.texts(opened).contains(playlist.playlistTitle))
        opened.onBackPressed()

        val mine = Playlist(-1, "Evening", "", 0, "", RealmList(), -1, "")
        var made = false
        APICallsV2.General.accessUserData(FuelCallMethod.Post, customPlaylist = mine to 0) { _, _, _, _ -> made = true }
        AppRun.settle { made }
        val custom = curated(HomeViewDataType.customPlaylist).single()
        menu = AppRun.start(Intent(app, AdvancedMenuActivity::class.java).putExtra(KEY_PLAYLIST, custom as android.os.Parcelable).putExtra("isCustom", true))
        assertEquals(listOf(s(R.string.string_edit_playlist), s(R.string.delete_playlist)), labels(menu))
        pick(menu, s(R.string.string_edit_playlist))
        assertEquals(custom.playlistID, next().getParcelableExtra<Playlist>("customPlaylistChosen")!!.playlistID)
        menu = AppRun.start(Intent(app, AdvancedMenuActivity::class.java).putExtra(KEY_PLAYLIST, custom as android.os.Parcelable).putExtra("isCustom", true))
        pick(menu, s(R.string.delete_playlist))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.yesBtn).performClick()
        assertTrue(AppRun.settle { menu.isFinishing })
        assertTrue(curated(HomeViewDataType.customPlaylist).isEmpty())
    }
}

/*
 * Robolectric tests that run the download flow through real screens. An episode is favourited and
 * synced, downloaded from the favourites list through the long-press dialog, and then listed,
 * played, shared and deleted on the downloads screen. DownloadRun drives the download:
 * runService() yields an id, and progress() or complete() move that id on. Every test calls
 * AppRun.reset() first, then signs in and favourites episodes, and must sync before the favourites
 * screen has rows to press. The last two tests check the progress wave: a destroyed screen stops
 * updating it, and a recycled row shows none for an already downloaded episode.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.view.View
import android.webkit.URLUtil
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Adapters.ProviderEpisodeAdapter
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadRun
import com.cyronix.app.Services.ShadowCountingDownloadManager
import com.cyronix.app.UserRun
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import io.realm.RealmList
import io.realm.RealmModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import me.itangqi.waveloadingview.WaveLoadingView

/**
 * rows() sees only attached children, so this fixed screen size decides how many rows exist at
 * once and how far a scroll moves them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowCountingDownloadManager::class])
class DownloadsActivityTest {
    /**
     * Runs before each test, so every test starts from AppRun.reset() and then signs in and
     * favourites on its own.
     */
    @Before fun setUp() = AppRun.reset()

    /**
     * Returns only the RecyclerView's attached children, that is the laid-out rows, in child
     * order. Items scrolled off screen are absent.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /** Long-presses the episode row and picks a choice of the share/download dialog. */
    private fun choose(row: View, choice: String) {
        // The long press opens the share/download dialog. The settle that follows lets it show
        // before ShadowDialog.getLatestDialog() reads it.
        row.performLongClick()
        AppRun.settle(1)
        // The dialog item must match the choice text exactly. first() throws
        // NoSuchElementException when no item matches, which fails the test.
        rows(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)).first { it.findViewById<TextView>(R.id.cyronixItemTextView).text == choice }.performClick()
        // Lets the chosen action run, for example the Share Intent being started, before the
        // caller asserts on it.
        AppRun.settle(1)
    }

    @Test
    fun listsPlaysSharesAndDeletesADownload() {
        AppRun.signIn()
        // Both ids are favourited and then synced, so the favourites cache and the screen hold
        // both episodes.
        UserRun.favourite(1040, 2026)
        UserRun.sync()
        val profile = UserRun.profile()
        profile.findViewById<View>(R.id.favoriteEpisodeLayer).performClick()
        val favourites = AppRun.start<FavoritesActivity>(AppRun.nextStarted()!!)
        AppRun.settle(1)
        // Destructures by position: done is the name of 1040 and running is the name of 2026. Rows
        // are found by the name they show.
        val (done, running) = listOf(1040, 2026).map { id -> RealmManager.Get.Episodes.getFavoritedEpisodes().first { it.episodeID == id }.episodeName }
        fun download(name: String): Long {
            choose(rows(favourites.findViewById(R.id.episodesRecycleView)).first { it.findViewById<TextView>(R.id.nameTextView).text == name }, "Download")
            // The id returned here is the handle that DownloadRun.complete() and progress() need
            // for this download.
            return DownloadRun.runService()
        }
        // complete() returns the finished file. The same File is later compared with the player's
        // URL and checked to be gone after Delete.
        val file = DownloadRun.complete(download(done))
        DownloadRun.progress(download(running), 50)
        // Compares as sets, so the order of the server's downloads list doesn't matter, only that
        // both ids are on it.
        assertTrue(AppRun.settle { UserRun.ids("downloads").toSet() == setOf(1040, 2026) })
        UserRun.sync() // as the favourites and history screens do: the downloads rows come back from GET /users

        profile.findViewById<View>(R.id.downloadEpisodeLayer).performClick()
        val downloads = AppRun.start<DownloadsActivity>(AppRun.nextStarted()!!)
        AppRun.settle(1)
        val list = downloads.findViewById<RecyclerView>(R.id.episodesRecycleView)
        fun row(name: String) = rows(list).first { it.findViewById<TextView>(R.id.nameTextView).text == name }
        // Found again on disk: the running download first, then the finished one, each once.
        assertEquals(listOf(running, done), rows(list).map { it.findViewById<TextView>(R.id.nameTextView).text.toString() })
        // Played from the file on the device.
        row(done).findViewById<View>(R.id.playImgBtn).performClick()
        // The queued episode's MP3 URL must be the local file path, not a remote address.
        assertEquals(file.absolutePath, AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeMP3Url)
        assertEquals(AudioPlayerV2::class.java.name, AppRun.nextStarted()!!.component!!.className)

        choose(row(done), "Share")
        val shared = AppRun.nextStarted()!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The shared text must end with the episode path for id 1040.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/episodes/id/1040"))

        choose(row(done), "Delete")
        // Delete has to remove the file on disk, the cache row and the server entry, leaving only
        // 2026 in each place.
        assertFalse(file.exists())
        assertEquals(listOf(2026), RealmManager.Get.Episodes.getDownloadsEpisodes().map { it.episodeID })
        assertEquals(listOf(running), rows(list).map { it.findViewById<TextView>(R.id.nameTextView).text.toString() })
        assertTrue(AppRun.settle { UserRun.ids("downloads") == listOf(2026) })
        // Expected size: 2026.wav sits beside the deleted file, its length is divided by 1000 and
        // shown with one decimal. For example, 25,600 bytes gives "25.6 kB". String.format uses
        // the default locale's decimal sign.
        assertEquals(String.format("%.1f kB", File(file.parentFile, "2026.wav").length() / 1000.0), downloads.findViewById<TextView>(R.id.fileSizeTextView).text)
    }

    @Test
    fun aClosedScreenStopsFollowingARunningDownload() {
        AppRun.signIn()
        UserRun.favourite(2026)
        UserRun.sync()
        UserRun.profile().findViewById<View>(R.id.favoriteEpisodeLayer).performClick()
        val intent = AppRun.nextStarted()!!
        // single() also asserts that the favourites list holds exactly one row.
        choose(rows(AppRun.start<FavoritesActivity>(intent).findViewById(R.id.episodesRecycleView)).single(), "Download")
        val id = DownloadRun.runService()
        DownloadRun.progress(id, 50)
        // A second FavoritesActivity is built from the same Intent. Its controller is kept so the
        // screen can be destroyed later.
        val screen = Robolectric.buildActivity(FavoritesActivity::class.java, intent).setup()
        val wave = rows(screen.get().findViewById(R.id.episodesRecycleView)).single().findViewById<WaveLoadingView>(R.id.waveLoadingView)
        // Waits until polling has shown the 50% progress in this row's wave title.
        assertTrue(AppRun.settle(5) { wave.centerTitle == "50%" })
        screen.pause().stop().destroy()
        AppRun.settle(2) // the next poll finds the screen closed
        // A later progress of 80 must never reach the destroyed screen's wave, so its title stays
        // "50%".
        DownloadRun.progress(id, 80)
        AppRun.settle(3)
        assertEquals("50%", wave.centerTitle)
    }

    @Test
    fun aRowThatShowedARunningDownloadShowsNoProgressOnceReusedForADownloadedEpisode() {
        AppRun.signIn()
        // 2026 plus the eleven ids 1001 to 1011 make twelve favourites. That is more than the
        // screen shows, so scrolling recycles row views.
        UserRun.favourite(2026, *(1001..1011).toList().toIntArray())
        UserRun.sync()
        UserRun.profile().findViewById<View>(R.id.favoriteEpisodeLayer).performClick()
        val screen = Robolectric.buildActivity(FavoritesActivity::class.java, AppRun.nextStarted()).setup()
        AppRun.settle(1)
        val list = screen.get().findViewById<RecyclerView>(R.id.episodesRecycleView)
        val running = 2026
        // getChildAt(index) with an adapter position only holds before any scroll, while child 0
        // is position 0.
        choose(list.getChildAt((list.adapter as ProviderEpisodeAdapter).mProviderEpisode.indexOfFirst { it.episodeID == running }), "Download")
        DownloadRun.progress(DownloadRun.runService(), 50)
        // the other favourites are downloaded already: their files and cache rows are there
        val folder = File(screen.get().getExternalFilesDir(null), "Downloads").apply { mkdirs() }
        RealmManager.Get.Episodes.getFavoritedEpisodes().filter { it.episodeID != running }.forEach {
            // guessFileName derives the file name from the MP3 URL, and that name is used for both
            // the file and the cache row.
            val name = URLUtil.guessFileName(it.episodeMP3Url, null, null)
            File(folder, name).writeBytes(ByteArray(64))
            // The downloads directory type marks each row as a finished download.
            RealmManager.Set.saveItem(RealmList<RealmModel>(Episode(it, null, name).apply { directoryType = DirectoryType.downloads.ordinal }))
        }
        // The pause/resume cycle makes the screen show the new cache rows.
        screen.pause().resume()
        AppRun.settle(1)
        val adapter = list.adapter as ProviderEpisodeAdapter
        // Before scrolling, the running row's wave must be visible. This is the view that gets
        // recycled next.
        assertEquals(View.VISIBLE, rows(list).single { adapter.mProviderEpisode[list.getChildAdapterPosition(it)].episodeID == running }.findViewById<View>(R.id.waveLoadingView).visibility)
        // scrolling down hands the running row's view to later rows
        repeat(adapter.itemCount) {
            list.scrollBy(0, list.getChildAt(0).height)
            for (row in rows(list)) if (adapter.mProviderEpisode[list.getChildAdapterPosition(row)].episodeID != running)
                assertEquals(View.GONE, row.findViewById<View>(R.id.waveLoadingView).visibility)
        }
    }
}

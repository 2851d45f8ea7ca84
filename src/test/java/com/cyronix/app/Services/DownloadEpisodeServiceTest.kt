/*
 * Covers episode downloads under Robolectric with ShadowCountingDownloadManager installed. The
 * first test downloads from the full player: it grants storage, agrees to the mobile-data dialog,
 * runs the download service through DownloadRun and reports progress. It checks the label, the
 * Realm cache, the file in the app's Downloads folder and the server's downloads list, then
 * cancels by tapping the label and downloads the next episode. The second test starts from the
 * favourites screen's options menu, checks that no permission is requested, and follows the
 * profile's download-count badge until the download completes.
 */
package com.cyronix.app.Services

import android.Manifest
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.FavoritesActivity
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.R
import com.cyronix.app.UserRun
import com.marozzi.roundbutton.RoundButton
import com.torvirel.cache.CacheV2.RealmManager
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowCountingDownloadManager::class])
class DownloadEpisodeServiceTest {
    @Before fun setUp() = AppRun.reset()

    /**
     * Downloads are expected here, inside the app's external files directory, named by episode ID
     * plus .wav.
     */
    private val folder get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Downloads")

    /** On mobile data (Robolectric's network) the app asks first; the user agrees. */
    private fun agree() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun thePlayerDownloadsShowsProgressAndATapCancelsIt() {
        AppRun.signIn()
        val home = AppRun.launch()
        home.findViewById<View>(R.id.playBtn).performClick()
        val player = AppRun.follow(home) as AudioPlayerV2
        // The episode at the engine's current index, which the player's download button acts on.
        val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex].episodeID
        grant()
        player.findViewById<View>(R.id.downloadButton).performClick()
        agree()
        // runService returns the request that the later progress and complete calls refer to.
        val request = DownloadRun.runService()
        DownloadRun.progress(request, 50)
        val label = player.findViewById<TextView>(R.id.downloadProgressTextView)
        assertTrue(AppRun.settle { label.isShown && label.text.toString() == "50%" })
        // Recorded in the cache under the name it is stored by, and on the server.
        assertEquals("$episode.wav", RealmManager.Get.Episodes.getDownloadsEpisodes().single { it.episodeID == episode }.downloadFileName)
        assertTrue(File(folder, "$episode.wav").exists())
        assertEquals(listOf(episode), UserRun.ids("downloads"))
        // Tapping the progress label cancels: the server list empties, and the file, the cache
        // entry and the pending request count all go.
        label.performClick()
        assertTrue(AppRun.settle { UserRun.ids("downloads").isEmpty() })
        assertFalse(File(folder, "$episode.wav").exists())
        assertTrue(RealmManager.Get.Episodes.getDownloadsEpisodes().isEmpty())
        assertEquals(0, DownloadRun.requests())
        // The next episode's download is sent without the cancelled one, and a sign-out keeps neither.
        val pager = player.findViewById<RecyclerView>(R.id.playerRecyclerView)
        // Scrolling the pager to position 1 moves the engine to index 1; settle(5) waits until
        // scrolling has stopped and the index matches.
        pager.smoothScrollToPosition(1)
        assertTrue(AppRun.settle(5) { pager.scrollState == RecyclerView.SCROLL_STATE_IDLE && AudioPlayerV2Engine.currentIndex == 1 })
        player.findViewById<View>(R.id.downloadButton).performClick()
        agree()
        DownloadRun.runService()
        assertTrue(AppRun.settle { UserRun.ids("downloads") == listOf(AudioPlayerV2Engine.episodesToPlay[1].episodeID) })
        // Signing out must also clear the engine's per-episode download info.
        Helper.logUserOut()
        assertTrue(AudioPlayerV2Engine.episodesDownloadInfo.isEmpty())
    }

    /**
     * Picks the laid-out child whose itemTitle reads text; first throws if no such child is
     * visible.
     */
    private fun row(list: RecyclerView, text: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.itemTitle).text == text }

    private fun badge(): View = UserRun.profile().findViewById<RoundButton>(R.id.downloadCountBtn)

    @Test
    fun theMenuDownloadsWithoutAskingForStorageAndTheProfileCountsTheDownloadUntilDone() {
        AppRun.signIn()
        UserRun.favourite(1040)
        UserRun.sync()
        UserRun.profile().findViewById<View>(R.id.favoriteEpisodeLayer).performClick()
        val favourites = AppRun.start<FavoritesActivity>(AppRun.nextStarted()!!)
        AppRun.settle(1)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A raw down-and-up touch pair, because the options button is driven here by touch
            // events rather than performClick.
            favourites.findViewById<View>(R.id.optionsImageBtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        val menu = AppRun.start<Activity>(AppRun.nextStarted()!!)
        AppRun.settle(1)
        val items = menu.findViewById<RecyclerView>(R.id.advancedMenuRecyclerView)
        // From Android 10 the app's own folder needs no storage permission, so none is asked for.
        row(items, "Download episode").performClick()
        assertNull(shadowOf(menu).lastRequestedPermission)
        agree()
        val request = DownloadRun.runService()
        // The only download is episode 1040, stored as 1040.wav.
        assertEquals("1040.wav", RealmManager.Get.Episodes.getDownloadsEpisodes().single().downloadFileName)
        DownloadRun.progress(request, 50)
        // At 50% the profile badge is shown with a count of 1; once complete is reported, it is
        // hidden.
        badge().let { assertTrue(it.isShown && (it as TextView).text == "1") }
        DownloadRun.complete(request)
        assertFalse(badge().isShown)
    }
}

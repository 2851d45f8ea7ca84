package com.cyronix.app.Acitivities

import android.Manifest
import android.view.View
import android.widget.TextView
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadRun
import com.cyronix.app.Services.ShadowCountingDownloadManager
import com.torvirel.cache.CacheV2.RealmManager
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCountingDownloadManager::class])
class ScratchTest {
    @Before fun setUp() = AppRun.reset()

    @Test
    fun explore() {
        AppRun.signIn("Ada", "Lovelace")
        val home = AppRun.launch()
        AppRun.settle(3)
        home.findViewById<View>(R.id.playBtn).performClick()
        val player = AppRun.follow(home) as AudioPlayerV2
        AppRun.show(player)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        player.findViewById<View>(R.id.downloadButton).performClick()
        AppRun.settle(1)
        AppRun.show(player)
        val dlg = ShadowDialog.getLatestDialog()
        println("dialog " + dlg)
        dlg?.findViewById<View>(R.id.yesBtn)?.performClick()
        val id = DownloadRun.runService()
        println("request " + id)
        DownloadRun.progress(id, 50)
        val label = player.findViewById<TextView>(R.id.downloadProgressTextView)
        println("label shown " + AppRun.settle(8) { label.isShown && label.text.toString() == "50%" } + " " + label.text)
        println("rows " + RealmManager.Get.Episodes.getDownloadsEpisodes().map { it.episodeID to it.downloadFileName })
        println("server " + DownloadRun.serverDownloads())
        val ep = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex]
        println("current " + ep.episodeID + " " + ep.episodeMP3Url)
        label.performClick()
        AppRun.settle(2)
        println("after cancel rows " + RealmManager.Get.Episodes.getDownloadsEpisodes().size + " requests " + DownloadRun.requests() + " server " + DownloadRun.serverDownloads())
        println("files " + java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Downloads").list()?.toList())
    }
}

/*
 * Drives the home-screen widget through Robolectric's AppWidgetManager shadow. The first test
 * signs in, launches the app, creates a widget and sends the curate broadcast to a new
 * CyronixWidget. It then waits for playback, checks the chosen playlist, the playing URL and the
 * widget title, and pauses and ends the episode with the widget's buttons. The second test, with
 * no activity and no label set, checks the curate button still shows its default text.
 */
package com.cyronix.app.Widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Test
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CyronixWidgetTest {
    @Before fun setUp() = AppRun.reset()

    @Test
    fun theWidgetCuratesAPlaylistPlaysItAndEndsIt() {
        AppRun.signIn()
        AppRun.launch()
        val engine = AudioPlayerV2Engine
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(CyronixWidget::class.java, R.layout.cyronix_widget)
        // Reads the widget's current views on every call, so each poll sees the latest update;
        // findViewById gives null when the current layout lacks the id.
        fun shown(viewId: Int) = widgets.getViewFor(id).findViewById<View>(viewId)
        // A new widget shows the default curate label before any broadcast.
        assertEquals(app.getString(R.string.play_something_i_like), (shown(R.id.appwidget_curateBtn) as TextView).text.toString())

        // "Play something I like" curates one of the home's playlists and plays it.
        // Android builds a receiver per broadcast; Robolectric keeps the one it built at start,
        // before the home loaded the playlists this provider reads when built.
        CyronixWidget().onReceive(app, Intent(app, CyronixWidget::class.java).setAction(CyronixWidget.curateBtnClickTag))
        // settle returns whether the condition came true, and the test needs the queue filled and
        // playback requested.
        assertTrue(AppRun.settle { engine.episodesToPlay.isNotEmpty() && engine.theExoPlayer.playWhenReady })
        // The curated playlist has to be one of the home's static playlists already held in
        // memory.
        assertTrue(APIMemoryV2.currentPlaylistID in APIDataHandler.Read.readStaticPlaylistsFromMemory().map { it.playlistID })
        // The player must be playing the first queued episode's MP3.
        assertEquals(engine.episodesToPlay[0].episodeMP3Url, AudioPlayerV2Test.playingUrl())
        // The safe cast turns a missing title view into null, so the poll keeps waiting instead of
        // throwing.
        assertTrue(AppRun.settle { (shown(R.id.appwidget_title) as TextView?)?.text == engine.episodesToPlay[0].episodeName })

        shown(R.id.appwidget_playBtn).performClick()
        // Tapping play during playback must pause it.
        assertTrue(AppRun.settle { !engine.theExoPlayer.playWhenReady })
        shown(R.id.appwidget_endEpisode).performClick()
        // Ending the episode empties the queue and the widget shows the curate button again.
        assertTrue(AppRun.settle { engine.episodesToPlay.isEmpty() && shown(R.id.appwidget_curateBtn) != null })
    }

    @Test
    fun withNoActivityOpenTheCurateButtonKeepsItsLabel() {
        // As in a process the widget started: no screen of the app shown, no label chosen yet.
        AudioPlayerV2Engine.currentActivity = null
        // With no label chosen, the button must fall back to its string resource rather than show
        // nothing.
        CyronixWidget.curateBtnText = null
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(CyronixWidget::class.java, R.layout.cyronix_widget)
        CyronixWidget().onReceive(app, Intent(app, CyronixWidget::class.java).setAction(CyronixWidget.curateBtnClickTag))
        AppRun.settle(2)
        // Even after the curate broadcast, with no activity open, the label stays the default.
        assertEquals(app.getString(R.string.play_something_i_like), widgets.getViewFor(id).findViewById<TextView>(R.id.appwidget_curateBtn).text.toString())
    }
}

/*
 * Tests two routes into DeepLinkingManager under Robolectric. The first feeds a push message
 * carrying a link to FirebaseNotificationService and checks that the link is kept in
 * TempMemory.link. It then replays the tray tap as a launcher intent and follows it through
 * PreLoadActivity to ProviderDetailActivity, checking the analytics event that the tap records.
 * The second resolves shared links through APICallsV2.UniversalLinking and calls handleLink
 * directly: with true as the first argument a screen is opened, and with false the episodes are
 * queued and the player is started.
 */
package com.cyronix.app.DeepLinking

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.cyronix.app.AppRun
import com.cyronix.app.Acitivities.PreLoadActivity
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.Acitivities.SplashActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.DeepLinking.DeepLinkingManager.linkType
import com.google.firebase.messaging.RemoteMessage
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Push messages (FirebaseNotificationService, the tray tap) and DeepLinkingManager.handleLink. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun before() {
        AppRun.reset()
    }

    @Test
    fun aPushMessagesLinkIsKeptAndOpeningItsNotificationHandlesItAsANotificationLink() {
        AppRun.signIn()
        val link = "https://share.example/shared-podcasts/id/2/type/1"
        val message = RemoteMessage(mapOf("link" to link))
        Robolectric.buildService(FirebaseNotificationService::class.java).create().get().onMessageReceived(message)
        assertEquals(Uri.parse(link), TempMemory.link)

        // A tray notification's tap starts the launcher activity with the message's data as extras.
        val tap = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        message.data.forEach { (k, v) -> tap.putExtra(k, v) }
        // The event count is read before the tap, so the tap's event sits at index before whatever
        // was logged earlier.
        val events = MixpanelAPI.getInstance(app, CyronixKeys.mixpanelKey).events
        val before = events.size
        AppRun.start<Activity>(tap)
        // The intent SplashActivity asks for next is started as given, so its notification extras
        // reach PreLoadActivity, as isNotification confirms.
        val preLoad = AppRun.start<PreLoadActivity>(AppRun.nextStarted()!!)
        assertTrue(preLoad.isNotification)
        assertTrue(AppRun.follow(preLoad) is ProviderDetailActivity)
        // events[before] is the first event added after the tap; trim tolerates whitespace around
        // the recorded name.
        val event = events[before]
        assertEquals("User tapped notification", event.name.trim())
        assertEquals(link, event.properties!!.getString("Link"))
    }

    /**
     * Runs a universal-link lookup and waits on settle until the callback has stored its result,
     * then returns the episodes and the playlist it delivered; the callback also asserts that the
     * lookup succeeded.
     */
    private fun lookUp(path: String, body: String, view: Boolean): Pair<ArrayList<Episode>?, Playlist?> {
        var answer: Pair<ArrayList<Episode>?, Playlist?>? = null
        APICallsV2.UniversalLinking.processUniversalLink(path, body, view) { ok, _, _, episodes, playlist ->
            assertTrue(ok); answer = episodes to playlist
        }
        assertTrue(AppRun.settle { answer != null })
        return answer!!
    }

    @Test
    fun handleLinkOpensTheViewOrPlaysFromTheCurrentActivity() {
        AppRun.signIn()
        val home = AppRun.launch()
        AudioPlayerV2Engine.currentActivity = home
        val podcastEpisodes = lookUp("shared-podcasts", """{"id":2}""", false).first!!

        // With true, the podcast link opens its view: the next started screen is
        // ProviderDetailActivity showing the podcast's title.
        DeepLinkingManager.handleLink(true, linkType.podcast, podcastEpisodes, null, null, null)
        val detail = AppRun.start<Activity>(AppRun.nextStarted()!!)
        assertTrue(detail is ProviderDetailActivity)
        assertTrue(AppRun.texts(detail).contains("The World Desk"))

        // Pointed back at home after the detail screen was started, before the play path runs.
        AudioPlayerV2Engine.currentActivity = home
        // With false, the same episodes become the engine's queue in the same order, and the
        // player is the next screen asked for.
        DeepLinkingManager.handleLink(false, linkType.podcast, podcastEpisodes, null, null, null)
        assertEquals(podcastEpisodes.map { it.episodeID }, AudioPlayerV2Engine.episodesToPlay.map { it.episodeID })
        assertEquals(AudioPlayerV2::class.java.name, AppRun.nextStarted()!!.component!!.className)

        // This lookup passes true as its third argument, and the playlist comes back as the second
        // element of the pair.
        val playlist = lookUp("shared-playlists", """{"id":1,"type":1}""", true).second!!
        DeepLinkingManager.handleLink(true, linkType.playlist, null, arrayListOf(playlist), null, null)
        val providers = AppRun.start<Activity>(AppRun.nextStarted()!!)
        assertTrue(providers is ProvidersActivity)
        assertTrue(AppRun.texts(providers).contains("Start your day"))

        AudioPlayerV2Engine.currentActivity = home
        // The episode path gets no list argument; handleLink takes the episode from
        // APIMemoryV2.universalCuratedPodcastEpisodes, set here, so the queue becomes that single
        // episode.
        APIMemoryV2.universalCuratedPodcastEpisodes = lookUp("episodes", """{"id":1003}""", false).first!!
        DeepLinkingManager.handleLink(false, linkType.episode, null, null, null, null)
        assertEquals(listOf(1003), AudioPlayerV2Engine.episodesToPlay.map { it.episodeID })
    }
}

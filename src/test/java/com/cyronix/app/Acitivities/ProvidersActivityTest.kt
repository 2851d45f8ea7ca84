/*
 * Tests the playlist screen for a curated static playlist opened from home and for a user's own
 * playlist opened from the profile. For the play button, the player queue is compared with what
 * the server's curateTimeless returns for the same request, fetched separately by curated. play
 * asserts that the tap starts AudioPlayerV2. The player engine is reset after each test so that
 * episodesToPlay from one test cannot reach the next.
 */
package com.cyronix.app.Acitivities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.CustomPlaylistV2Activity
import com.cyronix.app.Adapters.UserCustomPlaylistsAdapter
import com.cyronix.app.AppRun
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.HomeTaps
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProvidersActivityTest {
    @Before
    fun setUp() = AppRun.reset()

    @After
    fun stopThePlayer() = AudioPlayerV2Engine.resetPlayer()

    /** The user's playlists as the profile's Playlists tab lists them. */
    private fun profilePlaylists(home: Activity): RecyclerView {
        // Switches to the profile tab, then to pager page 1, where the playlists list lives.
        home.findViewById<View>(R.id.tab_profile).performClick()
        home.findViewById<ViewPager>(R.id.profileViewPager).currentItem = 1
        var list: RecyclerView? = null
        // Walks the whole view tree depth-first, keeping the last RecyclerView whose adapter is
        // UserCustomPlaylistsAdapter.
        fun find(v: View) {
            if (v is RecyclerView && v.adapter is UserCustomPlaylistsAdapter) list = v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        // The search reruns on every poll because the pager page may inflate later. It stops once
        // the found list has at least one laid-out row.
        AppRun.settle { find(home.window.decorView); (list?.childCount ?: 0) > 0 }
        // Throws if the list was never found during settling.
        return list!!
    }

    /** What the server curates for this request: the episodes the play button must load. */
    private fun curated(call: ((Boolean, String?, String?, ArrayList<Episode>?) -> Unit) -> Unit): List<Int> {
        // call is handed a callback that keeps only the episode IDs, ignoring the flag and both
        // strings. A null episode list throws.
        var got: List<Int>? = null
        call { _, _, _, eps -> got = eps!!.map { it.episodeID } }
        // Waits for the asynchronous server answer.
        AppRun.settle { got != null }
        return got!!
    }

    private fun play(screen: ProvidersActivity) {
        // Passes the play button itself as the clicked view.
        screen.onPlayClick(screen.playBtn)
        assertEquals(AudioPlayerV2::class.java.name, HomeTaps.next().component!!.className)
    }

    @Test
    fun aStaticPlaylistTileShowsThePlaylistAndPlayCuratesItsEpisodes() {
        val home = HomeTaps.home()
        // Takes the first session entry tagged staticPlaylist and uses the first element of its
        // list as the playlist shown by the tile.
        val playlist = APIMemoryV2.currentSessionData.first { it.second.second == HomeViewDataType.staticPlaylist }.let { (it.first as List<*>)[0] as Playlist }
        val screen = HomeTaps.openTile<ProvidersActivity>(home, home.getString(R.string.curated_by_podio_team))
        assertEquals(playlist.playlistTitle, screen.findViewById<TextView>(R.id.playlistTitleTextView).text)
        assertEquals(playlist.playlistDescription, screen.findViewById<TextView>(R.id.descriptionText).text)
        // This playlist's screen hides the duration label.
        assertTrue(!screen.findViewById<View>(R.id.durationTextView).isShown)
        val podcasts = screen.findViewById<RecyclerView>(R.id.providersRecycleView)
        assertTrue(AppRun.settle { podcasts.childCount > 0 })
        assertEquals(2, podcasts.adapter!!.itemCount) // four podcasts, three a row
        // Tapping the first image of the first row must open the detail screen for the playlist's
        // first podcast.
        HomeTaps.tap(podcasts.getChildAt(0).findViewById(R.id.firstProviderImageView))
        val opened = HomeTaps.next()
        assertEquals(ProviderDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(playlist.playlistPodcasts!![0]!!.podcastID, opened.getParcelableExtra<Podcast>(KEY_PROVIDER)!!.podcastID)

        play(screen)
        // This is the request the play button should send: current curation request ID, the
        // playlist ID, no user playlist ID, page 1.
        val expected = curated { APICallsV2.Post.curateTimeless(APIMemoryV2.curationRequestID, playlist.playlistID, null, 1, null, it) }
        assertEquals(expected, AudioPlayerV2Engine.episodesToPlay.map { it.episodeID })
        // Playing also records which playlist is current.
        assertEquals(playlist.playlistID, APIMemoryV2.currentPlaylistID)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // a phone tall enough for the profile's playlist list
    fun aCustomPlaylistPlaysByItsUserPlaylistIdAndOpensTheEditor() {
        // A signed-in user is needed before a custom playlist can be created.
        AppRun.signIn()
        val custom = HomeTaps.newPlaylist("Road music", 4, 7)
        // Tapping the first playlist row in the profile starts the playlist screen, which is then
        // started explicitly from that intent.
        profilePlaylists(HomeTaps.home(user = false)).getChildAt(0).performClick()
        val screen = AppRun.start<ProvidersActivity>(HomeTaps.next())
        assertEquals("Road music", screen.findViewById<TextView>(R.id.playlistTitleTextView).text)

        play(screen)
        // A custom playlist is curated by its user playlist ID alone, with the curation request
        // and playlist IDs left null.
        val expected = curated { APICallsV2.Post.curateTimeless(null, null, custom.playlistID, 1, null, it) }
        assertEquals(expected, AudioPlayerV2Engine.episodesToPlay.map { it.episodeID })
        assertTrue(AudioPlayerV2Engine.episodesToPlay.all { it.episodePodcast!!.podcastID in listOf(4, 7) })

        // Edit starts CustomPlaylistV2Activity with the playlist under "customPlaylistChosen" and
        // finishes this screen.
        screen.onEditClick(screen.playBtn)
        val edit = HomeTaps.next()
        assertEquals(CustomPlaylistV2Activity::class.java.name, edit.component!!.className)
        assertEquals(custom.playlistID, edit.getParcelableExtra<Playlist>("customPlaylistChosen")!!.playlistID)
        assertTrue(screen.isFinishing)
    }
}

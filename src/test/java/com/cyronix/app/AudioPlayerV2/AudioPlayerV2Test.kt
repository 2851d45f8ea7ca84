/*
 * Exercises the full player that a home-row play button opens, through the views a user touches
 * and the state AudioPlayerV2Engine exposes. The companion's playFromHome signs in, launches to
 * HomeActivity, taps the first visible play button and waits until ExoPlayer reports STATE_READY;
 * most tests start from it, and one loads a queue into the engine directly. Together they check
 * the controls and moving on to the next episode, a playlist's next page appended when the pager
 * reaches its last item, and queue edits made from the menu and from the queue row's drag and
 * swipe callbacks. They also check the favourite heart reaching the cache, the analytics row and
 * the account read back by serverUser.
 */
package com.cyronix.app.AudioPlayerV2

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.widget.ImageButton
import androidx.recyclerview.widget.ItemTouchHelper
import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.torvirel.cache.CacheV2.RealmManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.google.android.exoplayer2.Player
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The player as a home-row play button opens it: engine, full player, queue, favourite. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerV2Test {
    private val engine get() = AudioPlayerV2Engine

    @Before fun setUp() = AppRun.reset()

    @Test
    fun aHomePlayButtonPlaysTheQueueInTheFullPlayer() {
        val player = playFromHome()
        val queue = engine.episodesToPlay
        val first = queue[0]
        // playingUrl reads the URI of ExoPlayer's current media item, which shows which queue
        // entry is loaded.
        assertEquals(first.episodeMP3Url, AudioPlayerV2Test.playingUrl())
        // The one-second timer shows the played time (it reads the player on the main thread).
        assertTrue(AppRun.settle { player.findViewById<TextView>(R.id.timePassedTextView).text != "00:00:00" })
        val texts = AppRun.texts(player)
        assertTrue(texts.contains(first.episodeName) && texts.contains(first.episodeAuthor))
        // The seek bar's maximum is the episode's duration, so its progress counts seconds.
        assertEquals(first.episodeDuration, player.findViewById<SeekBar>(R.id.progressBar).max)
        assertTrue(engine.theExoPlayer.playWhenReady)

        player.findViewById<View>(R.id.playButton).performClick()
        assertTrue(!engine.theExoPlayer.playWhenReady)
        player.findViewById<View>(R.id.playButton).performClick()
        assertTrue(engine.theExoPlayer.playWhenReady)

        player.findViewById<View>(R.id.speedButton).performClick()
        assertEquals(1.25f, engine.theExoPlayer.playbackParameters.speed)
        assertEquals("1.25", player.findViewById<TextView>(R.id.speedButton).text.toString())

        val bar = player.findViewById<SeekBar>(R.id.progressBar)
        bar.progress = 2
        // Setting progress in code fires no touch events, so the stop-tracking callback is called
        // by hand to make the seek happen: progress 2 becomes 2000 ms.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(2000, engine.theExoPlayer.currentPosition)
        player.findViewById<View>(R.id.rewindButton).performClick()
        assertEquals(0, engine.theExoPlayer.currentPosition)
        player.findViewById<View>(R.id.forwardButton).performClick()
        // numberOfSkips counts forward taps, and reset set it to 0 before this test.
        assertEquals(1, engine.numberOfSkips)

        // Swiping the artwork to the next page plays that episode.
        swipeTo(player, 1)
        // Settling on page 1 makes the engine switch to that episode and load that episode's own
        // URL.
        assertEquals(1, engine.currentIndex)
        assertEquals(queue[1].episodeMP3Url, AudioPlayerV2Test.playingUrl())
        assertTrue(AppRun.settle { AppRun.texts(player).contains(queue[1].episodeName) })
        swipeTo(player, 0)
        assertEquals(0, engine.currentIndex)

        // Audio that stops short of the episode's length does not move on; an episode that plays
        // to its end (the stand-in audio lasts 4 s) moves on to the next one.
        assertTrue(AppRun.settle { engine.theExoPlayer.playbackState == Player.STATE_ENDED })
        AppRun.settle(1)
        assertEquals(0, engine.currentIndex)
        // Shortening the recorded duration to the audio's 4 s and seeking to 3 s lets playback
        // reach an end that now counts as finished.
        first.episodeDuration = 4
        engine.theExoPlayer.seekTo(3000)
        assertTrue(AppRun.settle { engine.currentIndex == 1 && engine.theExoPlayer.playbackState == Player.STATE_READY })
        assertEquals(queue[1].episodeMP3Url, AudioPlayerV2Test.playingUrl())
    }

    @Test
    fun theLastPageOfAPlaylistAppendsTheNextPageOnceInOrder() {
        AppRun.signIn()
        val home = AppRun.launch()
        // The first static playlist of the home session supplies the ID whose pages curateTimeless
        // returns.
        val playlist = APIDataHandler.Read.readStaticPlaylistsFromMemory().first()
        val pages = ArrayList<ArrayList<Episode>>()
        for (page in 1..2) {
            // Each page is requested and awaited before the next, so pages holds page 1 and then
            // page 2.
            APICallsV2.Post.curateTimeless(APIMemoryV2.curationRequestID, playlist.playlistID, page = page) { _, _, _, e -> pages.add(e!!) }
            assertTrue(AppRun.settle { pages.size == page })
        }
        val expected = (pages[0] + pages[1]).map { it.episodeID }
        // The engine is told that page 1 is loaded; the test expects page 2 to be appended when
        // the pager reaches the end.
        APIMemoryV2.currentPlayerPage = 1
        engine.resetPlayer()
        // Loading with the home activity starts the player, whose intent is picked up on the next
        // line.
        engine.loadEpisodesToPlayer(pages[0], home, false)
        val player = AppRun.start<Activity>(AppRun.nextStarted()!!)
        val pager = player.findViewById<RecyclerView>(R.id.playerRecyclerView)
        // Scrolling to page 1's last item brings in page 2, and the extra two-second settle shows
        // that it is appended only once and in order.
        pager.scrollToPosition(pages[0].lastIndex)
        assertTrue(AppRun.settle { engine.episodesToPlay.size == expected.size })
        AppRun.settle(2)
        assertEquals(expected, engine.episodesToPlay.map { it.episodeID })
        assertEquals(expected.size, pager.adapter!!.itemCount)
        swipeTo(player, expected.size - 1)
        assertEquals(pages[1].last().episodeMP3Url, AudioPlayerV2Test.playingUrl())
    }

    @Test
    fun theQueueRowAndTheMenuEditTheEngineQueueInStep() {
        val player = playFromHome()
        // ids holds the order the engine should have, and it is edited alongside each action.
        val ids = engine.episodesToPlay.map { it.episodeID }.toMutableList()
        // "Add to queue" from an episode's menu appends it.
        val other = ArrayList<Episode>()
        val playlist = APIDataHandler.Read.readStaticPlaylistsFromMemory().first()
        // Episodes already queued are filtered out, so the added episode is new and its position
        // cannot be confused.
        APICallsV2.Post.curateTimeless(APIMemoryV2.curationRequestID, playlist.playlistID, page = 1) { _, _, _, e -> other.addAll(e!!.filter { it.episodeID !in ids }) }
        assertTrue(AppRun.settle { other.isNotEmpty() })
        val menu = AppRun.start<Activity>(Intent(player, AdvancedMenuActivity::class.java).putExtra("episodeChosen", other[0] as Parcelable))
        AppRun.settle(1)
        // Row 3 of the episode's menu is the add-to-queue choice.
        menu.findViewById<RecyclerView>(R.id.advancedMenuRecyclerView).getChildAt(3).performClick()
        ids.add(other[0].episodeID)
        assertEquals(ids, engine.episodesToPlay.map { it.episodeID })

        // The queue row: drag moves, a left swipe removes; the list shows the engine's queue.
        (player as AudioPlayerV2).initializeView() // what its onPostResume does on return from the menu
        AppRun.settle(1)
        // Each edit rebuilds the details list, so its queue row is looked up again each time.
        fun queue() = player.findViewById<RecyclerView>(R.id.scrollingItemRecyclerView)
            .findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RecyclerView>(R.id.itemRecyclerView)
        // ItemTouchHelper attaches itself as an item decoration, and its mCallback field, read by
        // reflection, holds the callback the queue registered.
        fun callback() = queue().let { q -> (0 until q.itemDecorationCount).map { q.getItemDecorationAt(it) } }.filterIsInstance<ItemTouchHelper>().first()
            .let { h -> ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(h) as ItemTouchHelper.Callback }
        fun row(i: Int) = queue().findViewHolderForAdapterPosition(i)!!
        // This calls onMove as a drag would, moving the last row to position 1, and ids makes the
        // same move.
        callback().onMove(queue(), row(ids.lastIndex), row(1))
        ids.add(1, ids.removeAt(ids.lastIndex))
        assertEquals(ids, engine.episodesToPlay.map { it.episodeID })
        AppRun.settle(1)
        // A left swipe on position 2 removes that episode from the engine's queue.
        callback().onSwiped(row(2), ItemTouchHelper.LEFT)
        ids.removeAt(2)
        assertEquals(ids, engine.episodesToPlay.map { it.episodeID })
        AppRun.settle(1)
        assertEquals(ids.size, queue().adapter!!.itemCount)
        // Tapping a queued episode plays that episode's own audio.
        row(1).itemView.findViewById<View>(R.id.episodeImageView).performClick()
        // Row 1 now holds the added episode, so tapping it plays index 1 with that episode's own
        // URL.
        assertEquals(1, engine.currentIndex)
        assertEquals(other[0].episodeMP3Url, AudioPlayerV2Test.playingUrl())
        // Moving an episode from after the playing one to before it keeps the index on the playing one.
        AppRun.settle(1)
        callback().onMove(queue(), row(ids.lastIndex), row(0))
        ids.add(0, ids.removeAt(ids.lastIndex))
        assertEquals(ids, engine.episodesToPlay.map { it.episodeID })
        // The playing episode was at 1, so moving the last row to 0 puts it at 2, and currentIndex
        // must follow it there.
        assertEquals(other[0].episodeID, engine.episodesToPlay[engine.currentIndex].episodeID)
    }

    @Test
    fun aQueueRowsDragHandleDragsThatRow() {
        val player = playFromHome()
        AppRun.settle(1)
        val queue = player.findViewById<RecyclerView>(R.id.scrollingItemRecyclerView)
            .findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RecyclerView>(R.id.itemRecyclerView)
        val row = queue.findViewHolderForAdapterPosition(1)!!
        // An ACTION_DOWN on the handle alone, with no movement, is enough for the helper to select
        // that row, read from its mSelected field.
        row.itemView.findViewById<View>(R.id.dragButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val helper = (0 until queue.itemDecorationCount).map { queue.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        assertEquals(row, ItemTouchHelper::class.java.getDeclaredField("mSelected").apply { isAccessible = true }.get(helper))
    }

    @Test
    fun theHeartTogglesTheFavouriteHereAndOnTheServer() {
        val player = playFromHome()
        val id = engine.episodesToPlay[0].episodeID
        val heart = player.findViewById<ImageButton>(R.id.favoriteButton)
        fun onServer() = AudioPlayerV2Test.serverUser().getJSONArray("user_favorites").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }
        // The like reaches the analytic the next POST /users/actions sends.
        fun analyticLike() = RealmManager.Get.Episodes.getAnalyticsEpisodes().single { it.episodeID == id }.episodeUserLike
        // The heart is tapped only once the analytics row exists, because the like is recorded on
        // that row.
        assertTrue(AppRun.settle { RealmManager.Get.Episodes.getAnalyticsEpisodes().any { it.episodeID == id } })
        heart.performClick()
        assertTrue(RealmManager.SpecialOperations.getIfFavorited(id))
        assertEquals(1, analyticLike())
        // createdFromResId tells which drawable the button shows: the clicked heart after a like.
        assertEquals(R.mipmap.favorite_clicked, shadowOf(heart.drawable).createdFromResId)
        // The server update is asynchronous, so the account is polled until its favourites are
        // exactly this episode.
        assertTrue(AppRun.settle { onServer() == listOf(id) })
        heart.performClick()
        assertTrue(!RealmManager.SpecialOperations.getIfFavorited(id))
        assertEquals(0, analyticLike())
        assertEquals(R.mipmap.unfavorite_icon_v2, shadowOf(heart.drawable).createdFromResId)
        assertTrue(AppRun.settle { onServer().isEmpty() })
    }

    private fun swipeTo(player: Activity, page: Int) {
        val pager = player.findViewById<RecyclerView>(R.id.playerRecyclerView)
        pager.smoothScrollToPosition(page)
        // The wait ends once scrolling stops and the engine has caught up. Its result is not
        // checked, so a failed swipe is caught by the caller's assertions.
        AppRun.settle(5) { pager.scrollState == RecyclerView.SCROLL_STATE_IDLE && engine.currentIndex == page }
    }

    companion object {
        /** Signs in, launches the app to HomeActivity and taps the first play button of a home row. */
        fun playFromHome(): Activity {
            AppRun.signIn()
            val home = AppRun.launch()
            clickFirst(home.window.decorView, R.id.playBtn)
            val states = HashSet<Int>()
            AudioPlayerV2Engine.theExoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) { states.add(state) }
            })
            // The play button starts AudioPlayerV2 by intent, and the activity is built from that
            // intent here.
            val player = AppRun.start<Activity>(AppRun.nextStarted()!!)
            assertEquals(AudioPlayerV2::class.java, player.javaClass)
            assertTrue(AppRun.settle(20) { Player.STATE_READY in states })
            return player
        }

        fun playingUrl() = AudioPlayerV2Engine.theExoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString()

        fun clickFirst(root: View, id: Int): Boolean {
            // This is a depth-first walk over views that are shown: the first view with the id is
            // clicked and returning true ends the walk, whatever performClick returns.
            if (root.id == id && root.isShown) return root.performClick().let { true }
            if (root is ViewGroup) for (i in 0 until root.childCount) if (clickFirst(root.getChildAt(i), id)) return true
            return false
        }

        /** The signed-in user's account as the stand-in server holds it. */
        fun serverUser(): JSONObject {
            // The stored user's access token authorizes the GET, and the answer's JSON wraps the
            // account in data.
            val token = Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst()!!.accessToken
            val c = URL(AppRun.server.url + "/users").openConnection() as HttpURLConnection
            c.setRequestProperty("Authorization", "Bearer $token")
            return JSONObject(c.inputStream.readBytes().toString(Charsets.UTF_8)).getJSONObject("data")
        }
    }
}

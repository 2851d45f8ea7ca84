/*
 * Drives the collapsed player bar. A singleton caches the bar's child views, fills them from the
 * engine's current episode and wires its buttons to the shared AudioPlayerV2Engine state.
 * initializeView has to run first, because setupListeners and updateUI dereference the cached
 * views with !!. Closing the bar clears the last-played record, uploads analytics, empties the
 * queue, resets the player and hides the bar.
 */
package com.cyronix.app.AudioPlayerV2

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.cyronix.app.CustomClasses.AppFunctions
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.CustomClasses.toDP
import com.cyronix.app.R
import com.makeramen.roundedimageview.RoundedImageView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.ObjectType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

object MiniAudioPlayerV2 {

    /**
     * These are held statically, so they keep pointing at whichever layout was last passed to
     * initializeView. Each call to initializeView replaces all six.
     */
    private var playerLayout: View? = null
    private var itemImageView: RoundedImageView? = null
    private var itemTitle: TextView? = null
    private var rewindButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var closeButton: ImageButton? = null

    fun initializeView(playerLayout: View) {
        this.playerLayout = playerLayout
        itemImageView = playerLayout.findViewById(R.id.itemImageView)
        itemTitle = playerLayout.findViewById<TextView>(R.id.itemTitle)
        rewindButton = playerLayout.findViewById(R.id.rewindButton)
        playButton = playerLayout.findViewById(R.id.playButton)
        closeButton = playerLayout.findViewById(R.id.closeButton)
        // A TextView set to marquee ellipsizing only scrolls while it is selected.
        itemTitle!!.isSelected = true
        setupListeners()
        updateUI()
    }

    fun updateUI() {
        // Nothing happens before initializeView has run, or when currentIndex falls outside
        // episodesToPlay, so an early call leaves the views untouched.
        if (playerLayout != null && AudioPlayerV2Engine.isIndexInEpisodeArray(
                AudioPlayerV2Engine.currentIndex
            )
        ) {
            val episode = AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode
            // Artwork is requested as a 60 dp square, converted to pixels for this context.
            itemImageView!!.loadImageFromProxyIntoImageView(
                "episode",
                episode.episodeID.toString(),
                playerLayout!!.context.toDP(60),
                playerLayout!!.context.toDP(60),
                playerLayout!!.context
            )
            itemTitle!!.text = episode.episodeName
            // playWhenReady is the intended play state, so a player that is still buffering shows
            // the pause icon.
            if (AudioPlayerV2Engine.theExoPlayer.playWhenReady == true) {
                playButton!!.setImageResource(R.mipmap.pause_icon_v2)
            } else {
                playButton!!.setImageResource(R.mipmap.play_icon_v2)
            }
        }
    }

    fun setupListeners() {
        playButton!!.setOnClickListener {
            // The icon is read back from the player after the toggle rather than flipped locally,
            // so it matches whatever playPauseOnPressed did. The notification is then refreshed to
            // match.
            AppFunctions.PlayerFunctions.playPauseOnPressed(playerLayout!!.context)
            if (AudioPlayerV2Engine.theExoPlayer.playWhenReady == true) {
                playButton!!.setImageResource(R.mipmap.pause_icon_v2)
            } else {
                playButton!!.setImageResource(R.mipmap.play_icon_v2)
            }
            AudioPlayerV2Engine.updateNotification(AudioPlayerV2Engine.currentActivity!!.applicationContext)
        }
        rewindButton!!.setOnClickListener {
            AppFunctions.PlayerFunctions.rewindOnPressed()
        }
        closeButton!!.setOnClickListener {
            //tear down last played episode
            try {
                // Any exception while clearing the last-played episode is printed, and closing
                // carries on.
                val lastPlayed = RealmManager.Get.Episodes.lastPlayedEpisode.first() as Episode?
                if (lastPlayed != null) {
                    RealmManager.Delete.Episodes.deleteLastPlayedEpisode(lastPlayed)
                    // Besides the record itself, the cached entries for the episode object type
                    // under the last-played directory are cleared.
                    RealmManager.Clear.clearItemType(
                        ObjectType.episode.ordinal,
                        DirectoryType.lastPlayedEpisode.ordinal
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The end-trip analytic needs a valid currentIndex, so it is recorded before
            // episodesToPlay is cleared below.
            if (AudioPlayerV2Engine.shouldPostAnalytics && AudioPlayerV2Engine.isIndexInEpisodeArray(
                    AudioPlayerV2Engine.currentIndex
                )
            ) {
                AudioPlayerV2Engine.updateOrCreateAnalytic(
                    episodeID = (AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode).episodeID,
                    episodeSkip = null, episodeShare = null, episodeLike = null,
                    isEndTrip = true
                )
            }
            try {
                AudioPlayerV2Engine.currentActivity!!.runOnUiThread {
                    // Analytics objects returned by the upload are stored in Realm. The queue
                    // clear and the reset below sit outside this callback.
                    APICallsV2.Post.sendUserAnalytics { _, _, _, analyticsArray ->
                        if (analyticsArray != null) {
                            analyticsArray.forEach {
                                RealmManager.Public.setObject(it)
                            }
                        }
                    }
                    AudioPlayerV2Engine.episodesToPlay.clear()
                    AudioPlayerV2Engine.resetPlayer()
                }
            } catch (e: Exception) {
            }
            // Hiding sits outside the try, so the bar goes away even if the UI-thread block threw.
            playerLayout!!.visibility = View.GONE
        }
        itemTitle!!.setOnClickListener {
            AudioPlayerV2Engine.currentActivity!!.runOnUiThread {
                // Tapping the title opens the full AudioPlayerV2 screen from the bar's own
                // context.
                val intent = Intent(
                    playerLayout!!.context,
                    AudioPlayerV2::class.java
                )
                playerLayout!!.context.startActivity(intent)
            }
        }
        // Tapping the artwork forwards to the title, so both open the same screen.
        itemImageView!!.setOnClickListener { itemTitle!!.performClick() }
    }
}

/*
 * Acts on a deep link by opening a screen or by loading episodes into the shared audio player,
 * chosen by the link type and the view flag. handleLink first clears the stored type and flag,
 * then stores the new ones and branches on them. Playlist, podcast and episode links use
 * AudioPlayerV2Engine.currentActivity with !!, so it must be non-null or the call throws. The
 * playlist view branch matches against playlistID, so playlistID needs to be assigned before the
 * call. The podcast branch sets podcastID.
 */
package com.cyronix.app.DeepLinking

import android.content.Intent
import android.os.Parcelable
import android.view.View

import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.DeepLinking.DeepLinkingManager.linkType.*
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist

object DeepLinkingManager {

    private var currentLinkType = linkType.notInitialized
    private var openAsView = false

    /**
     * handleLink copies the podcast's ID here for podcast view links and resets it to -1 for
     * podcast play links.
     */
    var podcastID = -1
    /**
     * This is read as the playlist to open, then reset to -1 right after the lookup so that a
     * later link does not reuse it.
     */
    var playlistID = -1

    enum class linkType {
        playlist, podcast, episode, invalid, notInitialized
    }

    fun handleLink(openView : Boolean, linkType : linkType, episodesCurated: ArrayList<Episode>?, playlistsCurated: ArrayList<Playlist>?, rootView : View?, timeStamp : Int?) {

        // Only the type and the flag are cleared here, and podcastID and playlistID keep their
        // values.
        resetValues()

        openAsView = openView

        currentLinkType = linkType

        when(currentLinkType) {
            invalid -> {

            }

            episode -> {
                // Episode links load APIMemoryV2.universalCuratedPodcastEpisodes and do not read
                // episodesCurated.
                AudioPlayerV2Engine.loadEpisodesToPlayer(APIMemoryV2.universalCuratedPodcastEpisodes, AudioPlayerV2Engine.currentActivity!!, false)
                // A null timeStamp leaves the position where the load put it. Otherwise the value
                // goes to ExoPlayer's seekTo, which takes milliseconds, so 90000 seeks to 1:30.
                timeStamp?.let { AudioPlayerV2Engine.theExoPlayer.seekTo(it.toLong()) }
            }

            notInitialized -> {

            }

            playlist -> {
                if(openAsView) {
                    // The last playlist with a matching ID wins
                    val playlistSelected = playlistsCurated?.lastOrNull { it.playlistID == playlistID }
                    playlistID = -1
                    val intent = Intent(AudioPlayerV2Engine.currentActivity!!, ProvidersActivity::class.java)
                    // lastOrNull gives null when no ID matches or the list is null, and that null
                    // is what gets passed to putExtra on the InterAppDataContainer singleton.
                    InterAppDataContainer.getInstance()!!.putExtra(KEY_PLAYLIST, playlistSelected)
                    AudioPlayerV2Engine.currentActivity!!.startActivity(intent)
                } else {
                    // Playing a playlist needs episodesCurated to be non-null, and the playlists
                    // are not read in this branch.
                    AudioPlayerV2Engine.loadEpisodesToPlayer(episodesCurated!!, AudioPlayerV2Engine.currentActivity!!, false)
                }
            }
            podcast -> {
                if(openAsView) {
                    // first() throws on an empty list, and the first episode must have a podcast.
                    podcastID = episodesCurated!!.first().episodePodcast!!.podcastID
                    val intent = Intent(AudioPlayerV2Engine.currentActivity!!, ProviderDetailActivity::class.java)
                    // The whole curated list goes under the key episodeChosen, which compiles only
                    // because Episode is Parcelable.
                    intent.putParcelableArrayListExtra("episodeChosen", episodesCurated)
                    AudioPlayerV2Engine.currentActivity!!.startActivity(intent)
                } else {
                    podcastID = -1
                    AudioPlayerV2Engine.loadEpisodesToPlayer(episodesCurated!!, AudioPlayerV2Engine.currentActivity!!, false)
                }
            }
        }

    }

    private fun resetValues() {
        openAsView = false
        currentLinkType = linkType.notInitialized
    }
}

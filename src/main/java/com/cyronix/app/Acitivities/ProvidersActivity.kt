/*
 * Shows one playlist, either a curated one or a custom one taken from InterAppDataContainer, lists
 * its podcasts and starts playing its episodes. onCreate reads the playlist, fills the header and
 * the podcast list, and calls adjustForPlayingPodcast. adjustForPlayingPodcast compares the
 * playlist's ID with the current IDs in APIMemoryV2 and sets isThisPlaylistPlaying, and
 * onPlayClick needs that flag before it runs playEpisodes. playEpisodes resets AudioPlayerV2Engine
 * and asks the curation API for episodes, either timeless or with the duration stored in
 * APIMemoryV2. It then loads them into the engine and shows the mini player, and onResume attaches
 * the mini player again whenever the engine still holds episodes.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.cyronix.app.R
import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.CustomPlaylistV2Activity
import com.cyronix.app.Adapters.ProvidersAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.MiniAudioPlayerV2
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.marozzi.roundbutton.RoundButton
import com.omega_r.libs.omegarecyclerview.OmegaRecyclerView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.Constants.IMAGE_SIZE_PODCAST_TOP_IMAGE_HEIGHT
import com.torvirel.base.Constants.IMAGE_SIZE_PODCAST_TOP_IMAGE_WIDTH
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.wang.avi.AVLoadingIndicatorView

/**
 * Holds two possible playlist sources. Every branch in this class checks playlistSelected before
 * customPlaylistSelected, so the curated playlist wins when both are present.
 */
class ProvidersActivity : BaseActivity() {
    private lateinit var topImage: ImageView
    private lateinit var durationText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var playlistTitleTextView: TextView
    private lateinit var playLayer: RelativeLayout
    private lateinit var playImageView: ImageView


    private lateinit var playerLayout: View
    private lateinit var playerTitle: TextView
    private lateinit var playerLoadingSpinner: AVLoadingIndicatorView
    private lateinit var providersRecyclerView: OmegaRecyclerView
    private lateinit var durationLabelText: TextView

    // Keys
    private val KEY_TOP_IMAGE = "topImage"
    /**
     * Filled from the KEY_PLAYLIST extra. A null value here makes every screen decision fall
     * through to the custom-playlist branch.
     */
    private var playlistSelected: Playlist? = null;
    /**
     * Filled from the "customPlaylistChosen" extra. Its UI uses the "custom-playlist" image kind,
     * and playback requests use this playlist's ID without a request ID.
     */
    private var customPlaylistSelected: Playlist? = null;

    /**
     * Has three states. It stays null until adjustForPlayingPodcast runs with a playlist set, true
     * or false after that, and onPlayClick does nothing while it is null.
     */
    private var isThisPlaylistPlaying: Boolean? = null;
    /**
     * This RoundButton morphs into a progress state with startAnimation and back with
     * revertAnimation around each curation request in playEpisodes.
     */
    lateinit var playBtn: RoundButton

    //  Use onCreate() to find the views with the Ids and to register the onClickListeners
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_providers)

        // Draw the layout behind a transparent status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        // Any exception is swallowed here, whether from a missing container instance (!!) or from
        // a value that is not a Playlist (cast), and playlistSelected then stays null.
        try {
            val extraContainer = InterAppDataContainer.getInstance()!!
            if (extraContainer.hasExtra(KEY_PLAYLIST)) {
                val playlistSelectedObject =
                    extraContainer.getExtra(KEY_PLAYLIST) as Playlist
                playlistSelected = playlistSelectedObject
                extraContainer.clear()
            }
        } catch (e: Exception) {

        }

        try {
            val extraContainer = InterAppDataContainer.getInstance()!!
            // The container is read again. This branch does not call clear() after it takes the
            // custom playlist, unlike the KEY_PLAYLIST branch above.
            if (extraContainer.hasExtra("customPlaylistChosen")) {
                val customPlaylistSelectedObject =
                    extraContainer.getExtra("customPlaylistChosen") as Playlist
                customPlaylistSelected= customPlaylistSelectedObject
            }
        } catch (e: Exception) {

        }

        FlurryFunctions.sendFlurryEvent(this, "[Android] Providers")



        playBtn = findViewById(R.id.finishBtn)
        durationLabelText = findViewById(R.id.durationLabelTextView)
        durationText = findViewById(R.id.durationTextView)
        descriptionText = findViewById(R.id.descriptionText)
        topImage = findViewById(R.id.topImageView)
        playlistTitleTextView = findViewById(R.id.playlistTitleTextView)
        playImageView = findViewById(R.id.playImageView)
        playLayer = findViewById(R.id.playLayer)
        playerLoadingSpinner = findViewById(R.id.playerLoadingSpinner)
        playerLayout = findViewById(R.id.player_layout)
        playerTitle = playerLayout.findViewById(R.id.playerTitleTextView)


        // Stays null when neither playlist arrived. In that case the recycler view gets no adapter
        // and the header keeps its layout defaults.
        var adapterProviders: ProvidersAdapter? = null;

        providersRecyclerView = findViewById(R.id.providersRecycleView)

        // Reflect whether this playlist is already playing
        adjustForPlayingPodcast()

        if (playlistSelected != null) {
            val podcastsToShow: ArrayList<Podcast> = ArrayList()
            // Copies the podcasts into a fresh ArrayList for the adapter. The !! requires the
            // playlist to carry a podcast list, and this loop is outside any try block.
            for (podcast in playlistSelected!!.playlistPodcasts!!) {
                podcastsToShow.add(podcast)
            }

            // The first boolean is true here and false for custom playlists, and the last argument
            // names the source page passed to the adapter.
            adapterProviders = ProvidersAdapter(podcastsToShow, true, false, false,"Playlist page")
            adaptDesignForPlaylists()
        } else if (customPlaylistSelected != null) {
            Log.i("Cyronix",customPlaylistSelected.toString())
            val podcastsToShow: ArrayList<Podcast> = ArrayList()
            for (podcast in customPlaylistSelected!!.playlistPodcasts!!) {
                podcastsToShow.add(podcast)
            }

            adapterProviders = ProvidersAdapter(podcastsToShow, false, false, false, "Custom playlist")
            adaptDesignForCustomPlaylists()
        }

        // Set up recyclerView
        if (adapterProviders != null) {
            providersRecyclerView.adapter = adapterProviders
            providersRecyclerView.layoutManager = LinearLayoutManager(this)
            providersRecyclerView.isNestedScrollingEnabled = false;
            providersRecyclerView.adapter!!.notifyDataSetChanged()
        }

        val menuBtn: ImageButton = findViewById(R.id.menuBtn)
        // Sends whichever playlist is set, together with an "isCustom" flag that tells
        // AdvancedMenuActivity which kind it is. If neither is set, the intent carries no extras.
        // The cast requires Playlist to be Parcelable.
        menuBtn.setOnClickListener(View.OnClickListener {
            val intentAdvancedMenu = Intent(this, AdvancedMenuActivity::class.java)
            if(playlistSelected != null){
                intentAdvancedMenu.putExtra(KEY_PLAYLIST, playlistSelected as Parcelable?)
                intentAdvancedMenu.putExtra("isCustom", false)
            }
            else if(customPlaylistSelected != null){
                intentAdvancedMenu.putExtra(KEY_PLAYLIST, customPlaylistSelected as Parcelable?)
                intentAdvancedMenu.putExtra("isCustom", true)
            }
            startActivity(intentAdvancedMenu)
        })
    }


    // OnClickListener for the back arrow button on the top
    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    /**
     * Requires playlistSelected to be non-null, which the onCreate branch guarantees. A duration
     * of -1 hides both duration views. Any other value is divided by 60 with integer division
     * before formatting, so 1800 becomes 30 and 1799 becomes 29. A "~ " prefix marks every
     * playlist whose ID is not 0.
     */
    private fun adaptDesignForPlaylists() {
        if (APIMemoryV2.curationRequestedDuration == -1) {
            durationText.visibility = View.GONE
            durationLabelText.visibility = View.GONE
        } else {
          if(playlistSelected!!.playlistID != 0) durationText.text = "~ "+ Helper.formatTimeText(
                APIMemoryV2.curationRequestedDuration / 60,
              this@ProvidersActivity
            ) else durationText.text = Helper.formatTimeText(
              APIMemoryV2.curationRequestedDuration / 60,
              this@ProvidersActivity
            )
        }
        playlistTitleTextView.text = playlistSelected!!.playlistTitle
        descriptionText.text = playlistSelected!!.playlistDescription
        // The URL is only checked for being non-empty. The image itself is fetched through the
        // proxy loader by the "playlist" kind and the playlist ID, at the dp sizes converted to
        // pixels.
        if (playlistSelected!!.playlistImageURL != "") {
            val imageHeightPixels =
                convertDpToPixel(IMAGE_SIZE_PODCAST_TOP_IMAGE_HEIGHT, this)
            val imageWidthPixels =
                convertDpToPixel(IMAGE_SIZE_PODCAST_TOP_IMAGE_WIDTH, this)
            loadImageFromProxyIntoImageView(
                topImage, "playlist",
                playlistSelected!!.playlistID.toString(), imageWidthPixels, imageHeightPixels, this
            )
        }
    }

    /**
     * Works like adaptDesignForPlaylists but reads customPlaylistSelected and loads the image by
     * the "custom-playlist" kind.
     */
    private fun adaptDesignForCustomPlaylists() {
        if (APIMemoryV2.curationRequestedDuration == -1) {
            durationText.visibility = View.GONE
            durationLabelText.visibility = View.GONE
        }
        else {
            if(customPlaylistSelected!!.playlistID != 0) durationText.text = "~ "+ Helper.formatTimeText(
                APIMemoryV2.curationRequestedDuration / 60,
                this@ProvidersActivity
            )
            else durationText.text = Helper.formatTimeText(
                APIMemoryV2.curationRequestedDuration / 60,
                this@ProvidersActivity
            )
        }

        playlistTitleTextView.text = customPlaylistSelected!!.playlistTitle
        descriptionText.text = customPlaylistSelected!!.playlistDescription
        if (customPlaylistSelected!!.playlistImageURL != ""){
            val imageHeightPixels =
                convertDpToPixel(IMAGE_SIZE_PODCAST_TOP_IMAGE_HEIGHT, this)
            val imageWidthPixels =
                convertDpToPixel(IMAGE_SIZE_PODCAST_TOP_IMAGE_WIDTH, this)
            loadImageFromProxyIntoImageView(
                topImage, "custom-playlist",
                customPlaylistSelected!!.playlistID.toString(), imageWidthPixels, imageHeightPixels, this
            )
        }

        // Catches a description that reads literally "null". INVISIBLE hides the text but keeps
        // its space in the layout.
        if(descriptionText.text.equals("null")){
            descriptionText.visibility = View.INVISIBLE
        }

    }
    /**
     * Hands the custom playlist to the editor through an intent extra, not through
     * InterAppDataContainer, and finishes this screen so back from the editor does not return
     * here. The extra is null when only a curated playlist was shown.
     */
    fun onEditClick(view: View){
        val intent= Intent(this@ProvidersActivity, CustomPlaylistV2Activity::class.java)
        intent.putExtra("customPlaylistChosen", customPlaylistSelected as Parcelable?)
        startActivity(intent)
        finish()
    }

    // Use this function as it's an handler for the play button click
    fun onPlayClick(view: View) {
        // Requires adjustForPlayingPodcast to have set the flag. It does so only when one of the
        // two playlists is set; otherwise the click does nothing.
        if (isThisPlaylistPlaying == null) return
        // Shows only a message when this playlist is already playing. Otherwise playEpisodes is
        // posted, and a click handler is already on the UI thread, so it runs at once.
        if(isThisPlaylistPlaying!!) {
            createMessage(this, getString(R.string.oh_oh), getString(R.string.you_are_already_playing_this_playlist))
        }
        else {
            runOnUiThread {
                playEpisodes()
            }
        }
    }

    // Use this function to check the list of episodes to play and starts the MiniPlayer
    fun playEpisodes() {
        // Send the pending analytics and store the data returned
        APICallsV2.Post.sendUserAnalytics { _, _, _, analyticsData ->
            if (analyticsData != null) {
                // Each returned analytics event is stored through RealmManager. A null result
                // stores nothing.
                for (event in analyticsData) {
                    RealmManager.Public.setObject(event)
                }
            }
        }

        AudioPlayerV2Engine.resetPlayer()

        AudioPlayerV2Engine.episodesToPlay.clear()
        playerLayout.visibility = View.GONE

        // Setting the ID to -1 means adjustForPlayingPodcast treats no curated playlist as playing
        // until something sets this ID again.
        APIMemoryV2.currentPlaylistID=-1

        // Checking whether from curation or from Providers
        if (playlistSelected != null) {
            playBtn.startAnimation()
            playImageView.visibility =View.GONE


            // When there is no duration
            if (APIMemoryV2.curationRequestedDuration == -1) {
                // Requires an earlier curation to have stored a request ID. The !! throws if there
                // is none.
                val requestID = APIMemoryV2.curationRequestID!!
                val playlist: Playlist = playlistSelected!!
                // In the shown calls, the second argument carries a curated playlist ID and the
                // third a custom playlist ID. The custom branch below passes null, null, ID
                // instead.
                APICallsV2.Post.curateTimeless(
                    requestID,
                    playlist.playlistID, null, 1,null
                ) { isSuccess: Boolean, _: String?, errorDescription: String?, episodes: ArrayList<Episode>? ->
                   if (!isSuccess) {
                        runOnUiThread {
                            playImageView.visibility =View.VISIBLE
                            playBtn.revertAnimation()
                            if (errorDescription != null) {
                                createMessage(this, getString(R.string.oh_oh), errorDescription)
                            }
                        }
                    } else {
                        // Only this timeless branch checks for null or empty episodes and shows a
                        // generic error. The timefull and custom branches use episodes!! directly.
                        if (episodes!= null && episodes.isNotEmpty()) {
                            runOnUiThread {
                                AudioPlayerV2Engine.loadEpisodesToPlayer(episodes, this,false)
                                playImageView.visibility =View.VISIBLE
                                playBtn.revertAnimation()
                                // revertAnimation starts before this listener is attached. When
                                // the morph back ends, the label is cleared to match the playing
                                // state that adjustForPlayingPodcast applies.
                                playBtn.setButtonAnimationListener(object :
                                    RoundButton.RoundButtonAnimationListener {
                                    override fun onShowProgress() {
                                    }

                                    override fun onShowResultState() {
                                    }

                                    override fun onRevertMorphingEnd() {
                                        playBtn.setText("")
                                    }

                                    override fun onApplyMorphingEnd() {
                                    }
                                })
                                // Refreshes isThisPlaylistPlaying and the button after loading, so
                                // a second click shows the "already playing" message.
                                adjustForPlayingPodcast()
                                // This already runs on the UI thread, so the nested post shows the
                                // layout at once. MiniAudioPlayerV2.initializeView itself is only
                                // called in onResume.
                                runOnUiThread { playerLayout.visibility = View.VISIBLE }
                            }
                        } else
                            runOnUiThread {
                                playImageView.visibility =View.VISIBLE
                                playBtn.revertAnimation()
                                createMessage(this, getString(R.string.oh_oh), getString(R.string.something_went_wrong))
                            }

                    }
                }
            }
            // With duration included
            else {
                // The duration stored with the curation request is passed to curateTimefull ahead
                // of the same arguments the timeless call uses. The callback's playlist list is
                // ignored.
                val duration = APIMemoryV2.curationRequestedDuration
                val requestID =  APIMemoryV2.curationRequestID!!
                val playlist: Playlist = playlistSelected!!
                APICallsV2.Post.curateTimefull(
                    duration, requestID, playlist.playlistID, null,1, null
                ) { isSuccess: Boolean, _: String?, errorDescription: String?, episodes: ArrayList<Episode>?, _: ArrayList<Playlist>? ->
                    if (!isSuccess) {
                        runOnUiThread {
                            playImageView.visibility =View.VISIBLE
                            playBtn.revertAnimation()
                            if (errorDescription != null) {
                                createMessage(this, getString(R.string.oh_oh), errorDescription)
                            }
                        }
                    }
                    else {
                        runOnUiThread {
                            // Loading into the player our curated object
                            AudioPlayerV2Engine.loadEpisodesToPlayer(episodes!!, this,false)
                            playImageView.visibility =View.VISIBLE
                            playBtn.revertAnimation()
                            playBtn.setButtonAnimationListener(object :
                                RoundButton.RoundButtonAnimationListener {
                                override fun onShowProgress() {
                                }

                                override fun onShowResultState() {
                                }

                                override fun onRevertMorphingEnd() {
                                    playBtn.setText("")
                                }

                                override fun onApplyMorphingEnd() {
                                }
                            })
                            adjustForPlayingPodcast()
                            runOnUiThread { playerLayout.visibility = View.VISIBLE }
                        }
                    }
                }
            }

        }
        else {
            // The custom playlist branch sends no request ID and no curated ID, only the custom
            // playlist ID in third position. It also skips the empty-list check.
            playBtn.startAnimation()
            playImageView.visibility =View.GONE

            APICallsV2.Post.curateTimeless(
                null,
                null, customPlaylistSelected!!.playlistID, 1,null
            ) { isSuccess: Boolean, _: String?, errorDescription: String?, episodes: ArrayList<Episode>? ->
               if (!isSuccess) {
                    runOnUiThread {
                        playImageView.visibility =View.VISIBLE
                        playBtn.revertAnimation()
                        if (errorDescription != null) {
                            createMessage(this, getString(R.string.oh_oh), errorDescription)
                        }
                    }
                } else {
                    runOnUiThread {
                        AudioPlayerV2Engine.loadEpisodesToPlayer(episodes!!, this,false)
                        playImageView.visibility =View.VISIBLE
                        playBtn.revertAnimation()
                        playBtn.setButtonAnimationListener(object :
                            RoundButton.RoundButtonAnimationListener {
                            override fun onShowProgress() {
                            }

                            override fun onShowResultState() {
                            }

                            override fun onRevertMorphingEnd() {
                                playBtn.setText("")
                            }

                            override fun onApplyMorphingEnd() {
                            }
                        })
                        adjustForPlayingPodcast()
                        runOnUiThread { playerLayout.visibility = View.VISIBLE }
                    }
                }
            }
        }

    }

    // Use this function to update the UI in order to match the current podcast that is playing
    private fun adjustForPlayingPodcast() {
        // When the playlist is playing, this clears the button text, hides the play icon and shows
        // the spinner. When it is not, only the text is reset, and the icon and spinner keep their
        // last visibility. If neither playlist is set, the flag stays as it was.
        runOnUiThread {
            if (playlistSelected != null) {
                if (APIMemoryV2.currentPlaylistID == playlistSelected!!.playlistID) {
                    isThisPlaylistPlaying = true
                    playBtn.text =""
                    playImageView.visibility =View.GONE
                    playerLoadingSpinner.visibility=View.VISIBLE
                }
                else{
                    isThisPlaylistPlaying = false
                    playBtn.text = getString(R.string.play)
                }
            }
            else if(customPlaylistSelected != null){
                if(APIMemoryV2.currentCustomPlaylistID == customPlaylistSelected!!.playlistID){
                    isThisPlaylistPlaying = true
                    playBtn.text =""
                    playImageView.visibility =View.GONE
                    playerLoadingSpinner.visibility=View.VISIBLE
                }
                else{
                    isThisPlaylistPlaying = false
                    playBtn.text = getString(R.string.play)
                }
            }
        }
    }

    /**
     * Changes nothing unless the view's layoutParams are MarginLayoutParams, and the values are in
     * pixels. requestLayout makes the new margins take effect.
     */
    fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = view.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(left, top, right, bottom)
            view.requestLayout()
        }
    }

    /**
     * Registers this activity with the engine on every resume. Whenever the queue holds episodes,
     * it shows and initializes the mini player and gives the list a bottom margin of 220 pixels so
     * its last rows are not hidden behind the player.
     */
    override fun onResume() {
        super.onResume()
        AudioPlayerV2Engine.currentActivity = this
        if (AudioPlayerV2Engine.episodesToPlay.isNotEmpty()) {
            playerLayout.visibility = View.VISIBLE
            MiniAudioPlayerV2.initializeView(playerLayout)
            // Looks up the same view that onCreate stored in providersRecyclerView.
            val providersRecycleView =
                findViewById<OmegaRecyclerView>(R.id.providersRecycleView)
            setMargins(providersRecycleView, 0, 0, 0, 220)
        }
    }

    override fun onPause() {
        super.onPause()
        Log.i("Cyronix", "onPause Called")
    }

    /**
     * The back arrow also ends up here. universalCuratedPlaylist is cleared only on back
     * navigation, not when onEditClick finishes the screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        APIMemoryV2.universalCuratedPlaylist=null
    }
}

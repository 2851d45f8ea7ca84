/*
 * Shows a menu of actions for one episode, podcast or playlist that arrives in the launching
 * intent's extras, with a header image and title above a RecyclerView of options. onCreate reads
 * every extra into fields, then setUpMenu picks the first item present (episode, then podcast,
 * then playlist), fills the header and installs either a MenuAdapter with options for that item or
 * a ShareMenuAdapter when isShareMenu is set. Each menu is built as two parallel lists, a label
 * list and a MenuOption list, so index i of one matches index i of the other. Most labels are read
 * through the shared AudioPlayerV2Engine.currentActivity, which must be non-null while the menu is
 * built.
 */
package com.cyronix.app.Acitivities.AdvancedMenuActivity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MotionEventCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.EpisodeDetailActivity
import com.cyronix.app.Acitivities.MenuActivity.Adapters.MenuAdapter
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.currentActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.currentIndex
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine.episodesToPlay
import com.cyronix.app.CustomClasses.AppFunctions
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.MenuOption
import com.cyronix.app.CustomClasses.MenuOption.*
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.google.android.gms.common.util.CollectionUtils
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast


class AdvancedMenuActivity : AppCompatActivity() {

    /**
     * Header title of whichever item is shown, set by the load*Menu method that setUpMenu picks.
     */
    var passedTitle: String? = null
    private var passedEpisodePodcastTitle: String? = null
    /**
     * Only takes effect on the episode path: setupEpisodeAdapter shows the sleep-timer menu
     * instead of the episode actions when this is true.
     */
    var isSleepTimer: Boolean = false
    var passedEpisode: Episode? = null
    var passedPodcast: Podcast? = null
    var passedPlaylist: Playlist? = null
    /**
     * Switches the playlist menu between share options and edit/delete options, and chooses the
     * key under which the playlist is handed on when its image is tapped.
     */
    var isCustom: Boolean = false
    var isShareMenu: Boolean = false
    /**
     * Forwarded unchanged to ShareMenuAdapter as passedType; 0 when the extra is absent.
     */
    var shareType: Int = 0
    /**
     * These getters call findViewById on every access, so they only return views after
     * setContentView has run in onCreate.
     */
    private val itemTitle get() = findViewById<TextView>(R.id.itemTitle)
    private val itemImage get() = findViewById<ImageView>(R.id.itemImage)
    private val itemPodcast get() = findViewById<TextView>(R.id.itemPodcast)
    private val advancedMenuRecyclerView get() = findViewById<RecyclerView>(R.id.advancedMenuRecyclerView)
    private val sleepTimerLayout get() = findViewById<View>(R.id.sleepTimerLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_menu)

        // A TextView's marquee only scrolls while the view is selected, so this matters only if
        // the layout sets marquee ellipsizing on the title.
        itemTitle.isSelected = true

        // Lets the content draw behind a transparent status bar while the navigation bar keeps the
        // dark2 color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = ContextCompat.getColor(this, R.color.dark2)


        // Each extra is read in its own try block, so a failure on one extra still lets the rest
        // be read. A missing extra leaves the field null or at its default.
        try {
            passedEpisode = intent.getParcelableExtra("episodeChosen")
        } catch (exception:Exception){
            Log.i("[Cyronix]", "No passed episode")
        }

        try {
            passedPodcast = intent.getParcelableExtra(KEY_PROVIDER)
        } catch (exception:Exception){
            Log.i("[Cyronix]", "No passed podcast")

        }

        try {
            passedPlaylist = intent.getParcelableExtra(KEY_PLAYLIST)
            // Passing the field's current value (false) as the default keeps isCustom false when
            // the extra is absent.
            isCustom = intent.getBooleanExtra("isCustom", isCustom)
        } catch (exception:Exception){
            Log.i("[Cyronix]", "No passed playlist")

        }

        try {
            isSleepTimer = intent.getBooleanExtra("isSleepTimer", false)
        } catch (exception:Exception){
            Log.i("[Cyronix]", "No sleep timer")
        }

        try {
            isShareMenu = intent.getBooleanExtra("isShareMenu", false)
        } catch (exception:Exception){
            Log.i("[Cyronix]", "No share menu")
        }

        try {
            shareType = intent.getIntExtra("shareType", 0)
        } catch (exception:Exception){
            Log.i("[Cyronix]", "No share menu")
        }
        // Must run after all extras are read, because the menu it builds depends on every one of
        // these fields.
        setUpMenu()
    }

    /**
     * If none of the three items was passed, no branch runs: the header stays empty and the list
     * has no adapter. When isShareMenu is set, the share grid replaces the item's own options, but
     * the header is still filled first.
     */
    fun setUpMenu(){
        if(passedEpisode != null){
            loadEpisodeMenu()
            if(!isShareMenu) {
                setupEpisodeAdapter()
            } else {
                setupShareMenuAdapter()
            }
        }
        else if (passedPodcast != null) {
            loadPodcastMenu()
            if(!isShareMenu) {
                setupPodcastAdapter()
            } else {
                setupShareMenuAdapter()
            }
        }

        else if (passedPlaylist != null) {
            loadPlaylistMenu()
            if(!isShareMenu) {
                setupPlaylistAdapter()
            } else {
                setupShareMenuAdapter()
            }
        }

    }

    //region Episode Menu Setup
    private fun loadEpisodeMenu() {
        // 200dp converted to pixels is used as both width and height, so the image is requested as
        // a square.
        val calculatedSize = convertDpToPixel(200F, this)
        if(passedEpisode != null) {
            loadImageFromProxyIntoImageView(itemImage, "episode",passedEpisode!!.episodeID.toString(), calculatedSize, calculatedSize, this)
            passedTitle = passedEpisode!!.episodeName
            // Throws if the episode carries no podcast, because the podcast name is read through a
            // non-null assertion.
            passedEpisodePodcastTitle = passedEpisode!!.episodePodcast!!.podcastName
            itemTitle.text = passedTitle
            itemPodcast.text = passedEpisodePodcastTitle

            // Tapping the artwork closes this menu and opens the episode's detail screen with the
            // same episode.
            itemImage.setOnClickListener {
                val intent = Intent(this, EpisodeDetailActivity::class.java)
                intent.putExtra("episodeChosen", passedEpisode)
                this.finish()
                this.startActivity(intent)
            }
        }
    }

    private fun setupEpisodeAdapter() {
        // The sleep-timer flag takes priority over the episode actions. The two branches below
        // differ only in the fifth entry.
        if(!isShareMenu && !isSleepTimer) {
            val options : MutableList<MenuOption>
            val adapterList : MutableList<String>

            var isDownloaded: Boolean? = null
            if(passedEpisode != null) {
                // isDownloaded stays null when there is no episode. Only a true result from the
                // cache shows "delete"; null or false shows "download".
                isDownloaded = RealmManager.SpecialOperations.getIfDownloaded(passedEpisode!!.episodeID)
            }
            // For a downloaded episode the labels are like/liked, follow/following, go to podcast,
            // add to queue, delete, share, matched to deleteEpisode at index 4. Otherwise index 4
            // is downloadEpisode.
            if(isDownloaded == true) {
                adapterList = CollectionUtils.listOf(
                        updateLikeText(),
                        updateFollowText(),
                        currentActivity!!.getString(R.string.go_to_podcast),
                        currentActivity!!.getString(R.string.add_to_queue),
                        currentActivity!!.getString(R.string.string_delete),
                        currentActivity!!.getString(R.string.share_episode)
                )
                options = CollectionUtils.listOf(
                        like,
                        follow,
                        goToPodcast,
                        addToQueue,
                        deleteEpisode,
                        shareEpisode
                )
            } else {
                adapterList = CollectionUtils.listOf(
                        updateLikeText(),
                        updateFollowText(),
                        currentActivity!!.getString(R.string.go_to_podcast),
                        currentActivity!!.getString(R.string.add_to_queue),
                        currentActivity!!.getString(R.string.download_episode),
                        currentActivity!!.getString(R.string.share_episode)
                )
                options = CollectionUtils.listOf(
                        like,
                        follow,
                        goToPodcast,
                        addToQueue,
                        downloadEpisode,
                        shareEpisode
                )
            }

            // The adapter's podcast is the episode's own podcast, so follow and go-to-podcast act
            // on it. No menu layout is passed, and -1 stands for no list position.
            val adapter = MenuAdapter(adapterList, options, givenEpisode = passedEpisode, givenPodcast = passedEpisode!!.episodePodcast, callingView = advancedMenuRecyclerView, callingActivity = this, menuLayout = null, position = -1)

            advancedMenuRecyclerView.adapter = adapter
            advancedMenuRecyclerView.layoutManager = LinearLayoutManager(this)

            // Called after the adapter and layout manager are set, so the list draws with the new
            // entries.
            advancedMenuRecyclerView.adapter!!.notifyDataSetChanged()
        }
        else if (isSleepTimer){
            // The sleep-timer menu is built only when the shared current activity is the audio
            // player. In any other case the list gets no adapter.
            if (currentActivity is AudioPlayerV2) {
                val options : MutableList<MenuOption>
                val adapterList : MutableList<String>

                // A cancelled timer means none is running, so the menu offers the five durations.
                // A running timer adds a sixth entry, endSleepTimer.
                if(AudioPlayerV2Engine.isSleepTimeCancelled) {
                    adapterList = CollectionUtils.listOf(
                            currentActivity!!.getString(R.string.time_5min),
                            currentActivity!!.getString(R.string.time_10min),
                            currentActivity!!.getString(R.string.time_15min),
                            currentActivity!!.getString(R.string.time_30min),
                            currentActivity!!.getString(R.string.time_60min)
                    )
                    options = CollectionUtils.listOf(
                            fiveMinSleep,
                            tenMinSleep,
                            fifteenMinSleep,
                            thirtyMinSleep,
                            sixtyMinSleep
                    )
                } else {
                    adapterList = CollectionUtils.listOf(
                            currentActivity!!.getString(R.string.time_5min),
                            currentActivity!!.getString(R.string.time_10min),
                            currentActivity!!.getString(R.string.time_15min),
                            currentActivity!!.getString(R.string.time_30min),
                            currentActivity!!.getString(R.string.time_60min),
                            currentActivity!!.getString(R.string.end_timer)
                    )
                    options = CollectionUtils.listOf(
                            fiveMinSleep,
                            tenMinSleep,
                            fifteenMinSleep,
                            thirtyMinSleep,
                            sixtyMinSleep,
                            endSleepTimer
                    )
                }

                // Unlike the episode menu, this passes the episode that is playing now, taken from
                // the engine's queue at currentIndex, not passedEpisode. The cast and the index
                // both assume the queue holds an Episode at that position.
                val adapter = MenuAdapter(adapterList, options, givenEpisode = episodesToPlay[currentIndex] as Episode, callingView = advancedMenuRecyclerView, callingActivity = this, menuLayout = null, position = -1)

                advancedMenuRecyclerView.adapter = adapter
                advancedMenuRecyclerView.layoutManager = LinearLayoutManager(this)

                advancedMenuRecyclerView.adapter!!.notifyDataSetChanged()

                // Shows the sleep-timer area of the layout only when the timer menu was actually
                // built.
                if(sleepTimerLayout != null) {
                    sleepTimerLayout.visibility = View.VISIBLE
                }
            }
        }
    }

    //endregion
    //region Podcast Menu Setup
    private fun loadPodcastMenu() {
        val calculatedSize = convertDpToPixel(200F, this)
        // The non-null assertion relies on setUpMenu, which calls this only when passedPodcast is
        // set.
        loadImageFromProxyIntoImageView(itemImage, "podcast",passedPodcast!!.podcastID.toString(), calculatedSize, calculatedSize, this)
        passedTitle = passedPodcast?.podcastName
        itemTitle.text = passedTitle

        itemImage.setOnClickListener {
            val intent = Intent(this, ProviderDetailActivity::class.java)
            intent.putExtra(KEY_PROVIDER, passedPodcast)
            this.finish()
            this.startActivity(intent)
        }
    }

    private fun setupPodcastAdapter() {
        // Three entries for a podcast: share episodes (sharePodcast), share podcast
        // (sharePodcastWithView) and add to playlist.
        val adapterList: MutableList<String> = CollectionUtils.listOf(
            currentActivity!!.getString(R.string.share_episodes),
            currentActivity!!.getString(R.string.string_share_podcast),
            currentActivity!!.getString(R.string.add_to_playlist)
        )
        val options: MutableList<MenuOption> = CollectionUtils.listOf(
            sharePodcast,
            sharePodcastWithView,
            addToPlaylist
        )

        val adapter = MenuAdapter(adapterList, options, givenPodcast = passedPodcast, callingView = advancedMenuRecyclerView, callingActivity = this, menuLayout = null, position = -1)

        advancedMenuRecyclerView.adapter = adapter
        advancedMenuRecyclerView.layoutManager = LinearLayoutManager(this)

        advancedMenuRecyclerView.adapter!!.notifyDataSetChanged()
    }
    //endregion
    //region Playlist Menu Setup
    private fun loadPlaylistMenu() {
        val calculatedSize = convertDpToPixel(200F, this)
        // Same 200dp square image request as the episode header, keyed by the playlist ID.
        loadImageFromProxyIntoImageView(itemImage, "playlist",passedPlaylist!!.playlistID.toString(), calculatedSize, calculatedSize, this)
        passedTitle = passedPlaylist!!.playlistTitle
        itemTitle.text = passedTitle

        itemImage.setOnClickListener {
            val intent = Intent(this, ProvidersActivity::class.java)
            // The playlist goes to ProvidersActivity through the InterAppDataContainer singleton,
            // not the intent. Its key is "customPlaylistChosen" for custom playlists and
            // KEY_PLAYLIST otherwise, so the receiving screen can tell the two apart.
            InterAppDataContainer.instance.putExtra(if (isCustom) "customPlaylistChosen" else KEY_PLAYLIST, passedPlaylist)
            this.finish()
            this.startActivity(intent)
        }
    }

    fun setupPlaylistAdapter() {
        val adapterList: MutableList<String>
        val options: MutableList<MenuOption>
        // Custom playlists get edit and delete entries. Other playlists get the two share
        // variants.
        if (!isCustom) {
             adapterList = CollectionUtils.listOf(
                    currentActivity!!.getString(R.string.share_episodes),
                    currentActivity!!.getString(R.string.share_playlist)
            )

            options = CollectionUtils.listOf(
                   sharePlayist,
                   sharePlaylistWithView
            )

        } else {
            adapterList = CollectionUtils.listOf(
                    currentActivity!!.getString(R.string.string_edit_playlist),
                    getString(R.string.delete_playlist)
            )
            options = CollectionUtils.listOf(
                    editPlaylist,
                    deletePlaylist
            )
        }

        val adapter = MenuAdapter(adapterList, options, givenPlaylist = passedPlaylist, callingView = advancedMenuRecyclerView, callingActivity = this, menuLayout = null, position = -1)

        advancedMenuRecyclerView.adapter = adapter
        advancedMenuRecyclerView.layoutManager = LinearLayoutManager(this)

        advancedMenuRecyclerView.adapter!!.notifyDataSetChanged()
    }

    //endregion
    //region ShareMenu
    private fun setupShareMenuAdapter(){
        if(isShareMenu){
            val adapterList: MutableList<String> = CollectionUtils.listOf(
                    currentActivity!!.getString(R.string.instagram),
                    currentActivity!!.getString(R.string.facebook),
                    currentActivity!!.getString(R.string.messenger),
                    currentActivity!!.getString(R.string.twitter),
                    currentActivity!!.getString(R.string.whatsapp),
                    currentActivity!!.getString(R.string.message),
                    currentActivity!!.getString(R.string.copy_link),
                    currentActivity!!.getString(R.string.string_more)
            )

            val options: MutableList<MenuOption> = CollectionUtils.listOf(
                    shareInstagram,
                    shareFacebook,
                    shareMessenger,
                    shareTwitter,
                    shareWhatsapp,
                    shareMessage,
                    copyLink,
                    shareMore
            )

            // Every item field is passed, whichever were set, along with shareType. Which item the
            // share acts on is decided inside ShareMenuAdapter.
            val adapter = ShareMenuAdapter(adapterList, options, givenPlaylist = passedPlaylist, givenEpisode = passedEpisode, givenPodcast = passedPodcast, callingView = advancedMenuRecyclerView, callingActivity = this, passedType=shareType, menuLayout = null, position = -1)

            advancedMenuRecyclerView.adapter = adapter

            // This horizontal layout manager is replaced on the next statement. The grid set below
            // is the one the list uses.
            advancedMenuRecyclerView.layoutManager = LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL, false)

            // Three columns for eight share targets gives rows of 3, 3 and 2.
            advancedMenuRecyclerView.layoutManager = GridLayoutManager(this, 3)

            advancedMenuRecyclerView.adapter!!.notifyDataSetChanged()
        }
    }
    //endregion
    //region Helper Functions
    private fun updateLikeText():String {
        // Guests always see "like". Signed-in users get "liked" when the local cache marks the
        // episode as a favorite. The episode must be non-null here, which holds because only the
        // episode menu calls this.
        var fl: String = if(!TempMemory.isGuest) {
            if(RealmManager.SpecialOperations.getIfFavorited(passedEpisode!!.episodeID)){
                currentActivity!!.getString(R.string.liked)
            } else {
                currentActivity!!.getString(R.string.like)
            }

        } else {
            currentActivity!!.getString(R.string.like)
        }
        return fl
    }

    // The shared AppFunctions.PodcastFunctions.isFollowed flag is reset on each call and set to
    // true only when the podcast is found in the subscriptions. When there are no subscriptions
    // at all, the result is "follow".
    private fun updateFollowText(): String {
        AppFunctions.PodcastFunctions.isFollowed = false
        val masterPlaylist = APIMemoryV2.userSubscriptionsPlaylist
        if(masterPlaylist != null) {
            // A match on either the passed podcast or the passed episode's podcast counts as
            // followed. The first match returns "following" at once. A subscriptions playlist with
            // a null podcast list throws at the assertion.
            val allPodcastsInMaster = masterPlaylist.playlistPodcasts!!
            for(p in allPodcastsInMaster) {
                if(p.podcastID == passedPodcast?.podcastID || p.podcastID == passedEpisode?.episodePodcast?.podcastID) {
                    AppFunctions.PodcastFunctions.isFollowed = true
                    return currentActivity!!.getString(R.string.string_following)
                }
            }

            if(AppFunctions.PodcastFunctions.isFollowed) {
                return currentActivity!!.getString(R.string.string_following)
            } else {
                return currentActivity!!.getString(R.string.string_follow)
            }
        } else {
            return currentActivity!!.getString(R.string.string_follow)
        }
    }
    //endregion

    //region Transitions
    // Touches that reach the activity itself (outside the menu list) dismiss the menu
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Down, cancel and outside events close the menu and report the touch as handled. Move and
        // up return false and are not consumed; other actions get the default handling.
        return when (MotionEventCompat.getActionMasked(event)) {
            MotionEvent.ACTION_DOWN -> {
                finish()
                true
            }
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_UP -> {
                false
            }
            MotionEvent.ACTION_CANCEL -> {
                finish()
                true
            }
            MotionEvent.ACTION_OUTSIDE -> {
                finish()
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    override fun onResume() {
        super.onResume()
        // Plays the slide-in-from-bottom animation whenever the menu comes to the foreground,
        // including its first appearance.
        overridePendingTransition(R.anim.alerter_slide_in_from_bottom, R.anim.alerter_slide_in_from_bottom)
    }

    override fun finish() {
        super.finish()
        // Overriding finish makes every dismissal play the slide-down exit, including the ones
        // triggered by tapping the header image and by touches outside the list. The transition
        // has to be set right after super.finish to apply to this close.
        overridePendingTransition(R.anim.slide_in_down, R.anim.alerter_slide_out_to_bottom)
    }
    //endregion
}

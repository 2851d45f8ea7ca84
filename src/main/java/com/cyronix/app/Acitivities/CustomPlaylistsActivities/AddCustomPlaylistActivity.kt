/*
 * Lets the user create a new custom playlist, or edit one passed in through the intent, by ticking
 * podcasts taken from server playlists or from search results, then saving a name, a description
 * and an optional image with a POST or a PUT. onCreate decides the mode, resets the shared
 * selection state in PodcastCategoryAdapter and loads the playlists. When they arrive they fill a
 * horizontal list and the podcast list below it, and the podcasts of the edited playlist are
 * pre-ticked. The companion object holds static references to this instance's views so that static
 * helpers can reach them; these are set in onCreate and cleared in onDestroy only while this
 * instance is still current. A picked image is compressed, Base64-encoded in onActivityResult and
 * sent with the save request.
 */
package com.cyronix.app.Acitivities.CustomPlaylistsActivities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Adapters.MinimalPlaylistAdapter
import com.cyronix.app.Adapters.PodcastCategoryAdapter
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.loadImageIntoImageButton
import com.cyronix.app.R
import com.marozzi.roundbutton.RoundButton
import com.omega_r.libs.omegarecyclerview.OmegaRecyclerView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.base.Views.CategoryPodcast
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.torvirel.cache.RealmPrimitives.RealmString
import com.rengwuxian.materialedittext.MaterialEditText

import io.realm.RealmList

import java.io.ByteArrayOutputStream

@SuppressLint("Registered")
class AddCustomPlaylistActivity : AppCompatActivity() {

    /**
     * Button inside the settings dialog. It is assigned each time assembleBtnClick opens the
     * dialog, and onActivityResult needs it to be set, so an image can only be shown after the
     * dialog has been opened.
     */
    var playlistImageButton: ImageButton? = null
    /**
     * Base64 JPEG of the last picked image. It is replaced only when a pick decodes successfully,
     * and it is sent with spaces and newlines removed.
     */
    var encodedImageString = ""

    private var mShimmerCategoryContainer: ShimmerFrameLayout? = null
    private var mShimmerPodcastContainer: ShimmerFrameLayout? = null
    private var playlistRecycleView: RecyclerView? = null
    private var searchView: SearchView? = null
    /**
     * Stays null in create mode; isEditing is true exactly when this is non-null, and both are set
     * once in onCreate.
     */
    var passedPlaylist: Playlist? = null
    var isEditing = false

    /**
     * Page number for getAllPlaylists. onCreate resets it to 0 and loadCategories increments it
     * before asking, so the first request is for page 1.
     */
    var playlistPageValue = 1
    /**
     * Holds the playlistID of the playlist shown after loading, and -1 until then.
     */
    var currentCategoryID = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_playlist_v2)
        currentActivity = this

        // Any failure while reading the extra leaves passedPlaylist null, so the screen opens in
        // create mode.
        try {
            passedPlaylist = intent.getParcelableExtra("customPlaylistChosen")
            if (passedPlaylist != null) {
                isEditing = true
            }
        } catch (e: Exception) {
        }

        searchView = findViewById(R.id.searchView)
        playlistRecycleView = findViewById(R.id.my_recycler_view)
        podcastsRecyclerView = findViewById(R.id.podcastsRecyclerView)
        mShimmerCategoryContainer = findViewById(R.id.shimmer_category_container)
        mShimmerPodcastContainer = findViewById(R.id.shimmer_podcasts_container)
        assembleBtn = findViewById(R.id.assembleBtn)
        customPodcastDetailScrollView = findViewById(R.id.customPodcastDetailScrollView)
        customPodcastTitle = findViewById(R.id.customPodcastTitle)
        customPodcastDescriptionTextView = findViewById(R.id.customPodcastDescriptionTextView)
        // The list lives in the companion object, so it still holds playlists from an earlier
        // instance until it is cleared here.
        playlistsFoundArray.clear()

        playlistPageValue = 0
        // Both collections are static on the adapter; without clearing, ticks from a previous
        // visit would be saved into this playlist.
        PodcastCategoryAdapter.checkedPodcasts.clear()
        PodcastCategoryAdapter.itemIDsAddedThroughSearch.clear()

        // Runs asynchronously, so the search listener is in place before any playlists have
        // arrived.
        loadCategories()
        setSearchViewListener()

        // Tapping the overlay's content hides it, with the same effect as pressing back.
        customPodcastDetailScrollView!!.getChildAt(0).setOnClickListener {
            customPodcastDetailScrollView!!.visibility = View.GONE
        }
    }

    private fun setSearchViewListener() {
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                callSearch(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                callSearch(newText)
                return true
            }

            // Queries of three or more characters go to the server, e.g. "abc" searches while "ab"
            // does not. Shorter ones, including a cleared field, bring back the podcasts of
            // currentPlaylist. Each keystroke past two characters sends its own request, and
            // whichever response arrives last sets the list.
            fun callSearch(query: String) {
                if (query.length > 2) {
                    Log.i("CyronixFilter", query)
                    searchFilter = query
                    // Only the linked podcasts are used. An empty or null result leaves the list
                    // that is already on screen.
                    APICallsV2.Get.searchFor(query, null, 0) { isSuccess, errorMessage, errorReason, episodes, linkedPodcasts, relatedPlaylist ->
                        if (!linkedPodcasts.isNullOrEmpty()) {
                            runOnUiThread {
                                // The response may arrive after this activity was destroyed or
                                // replaced by another instance; such results are dropped.
                                if (currentActivity !== this@AddCustomPlaylistActivity) return@runOnUiThread
                                podcastsRecyclerView!!.adapter = PodcastCategoryAdapter(linkedPodcasts, currentActivity!!)
                                podcastsRecyclerView!!.layoutManager = LinearLayoutManager(currentActivity)
                                podcastsRecyclerView!!.adapter!!.notifyDataSetChanged()
                            }
                        }
                    }
                } else {
                    searchFilter = ""
                    if (currentPlaylist != null) {
                        // The lookup relies on Playlist equality. If currentPlaylist is not in the
                        // loaded list, nothing changes.
                        if (playlistsFoundArray.contains(currentPlaylist!!)) {
                            val podcastList = ArrayList<Podcast>()
                            for (podcast: Podcast in playlistsFoundArray[playlistsFoundArray.indexOf(currentPlaylist!!)].playlistPodcasts!!) {
                                podcastList.add(podcast)
                            }
                            podcastsRecyclerView!!.adapter = PodcastCategoryAdapter(podcastList, currentActivity!!)
                            podcastsRecyclerView!!.layoutManager = LinearLayoutManager(currentActivity)
                            podcastsRecyclerView!!.adapter!!.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
    }

    /**
    Fetches the next page of playlists and shows them together with
    the podcasts of the first playlist, then marks the podcasts of the
    playlist being edited
     */
    fun loadCategories() {
        // Each call replaces playlistsFoundArray with the new page instead of appending to it.
        playlistPageValue++

        APICallsV2.Get.getAllPlaylists(playlistPageValue) { categoryPlaylists ->
            runOnUiThread {
                // Drops the result if another instance has become current, or if this one has been
                // destroyed in the meantime.
                if (currentActivity !== this) return@runOnUiThread
                // The placeholders are hidden even when nothing came back, so an empty result
                // shows empty lists.
                mShimmerPodcastContainer!!.visibility = View.GONE
                mShimmerCategoryContainer!!.visibility = View.GONE
                if (!categoryPlaylists.isNullOrEmpty()) {
                    playlistsFoundArray = categoryPlaylists
                    playlistRecycleView!!.adapter =
                        MinimalPlaylistAdapter(playlistsFoundArray, currentActivity!!)
                    playlistRecycleView!!.layoutManager =
                        LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                    playlistRecycleView!!.adapter!!.notifyDataSetChanged()
                    val podcastList = ArrayList<Podcast>()
                    // The first playlist's podcasts are shown by default; this requires its
                    // playlistPodcasts to be non-null.
                    for (podcast: Podcast in playlistsFoundArray[0].playlistPodcasts!!) {
                        podcastList.add(podcast)
                    }
                    val adapter =
                        PodcastCategoryAdapter(podcastList, this)
                    podcastsRecyclerView!!.adapter = adapter
                    podcastsRecyclerView!!.layoutManager = LinearLayoutManager(this)
                    podcastsRecyclerView!!.adapter!!.notifyDataSetChanged()
                    // Records the shown playlist so that short search queries can restore its
                    // podcasts.
                    currentPlaylist = playlistsFoundArray[0]
                    currentCategoryID = currentPlaylist!!.playlistID

                    // Must run only after the playlists are loaded, because pre-ticking matches
                    // against them.
                    adjustToUserEditing()
                }
            }
        }
    }

    /**
     * For each podcast of the edited playlist, scans every podcast of every loaded playlist. A
     * podcast found in two loaded playlists is added twice, once with each playlistID. The work
     * grows as the number of passed podcasts times the number of loaded podcasts. Does nothing in
     * create mode.
     */
    fun adjustToUserEditing() {
        if (passedPlaylist != null) {
            for (passedPodcast in passedPlaylist!!.playlistPodcasts!!) {
                for (playlist in playlistsFoundArray) {
                    for (playlistPodcast in playlist.playlistPodcasts!!) {
                        // Matched by podcastID: the passed playlist is a parcelled copy.
                        if (passedPodcast.podcastID == playlistPodcast.podcastID) {
                            PodcastCategoryAdapter.checkedPodcasts.add(CategoryPodcast(playlist.playlistID, passedPodcast.podcastID))
                            Log.i("CyronixCustomPlaylist", "${passedPodcast.podcastName}/${playlistPodcast.podcastName}")
                        }
                    }
                }
            }
            // Redraws the current adapter so its rows show the newly ticked state.
            podcastsRecyclerView!!.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Builds a new settings dialog on every click. In edit mode it is prefilled from
     * passedPlaylist; saving sends the ticked podcasts together with the name, description and
     * image.
     */
    fun assembleBtnClick(view: View) {
        val factory = LayoutInflater.from(this)
        val dialogView = factory.inflate(R.layout.dialog_custom_playlist_settings, null)
        val playlistNameTextField = dialogView.findViewById<MaterialEditText>(R.id.playlistNameTextView)
        val playlistDescriptionTextField = dialogView.findViewById<MaterialEditText>(R.id.playlistDescriptionTextView)
        playlistImageButton = dialogView.findViewById(R.id.playlistImageBtn)
        val spinnerBg = dialogView.findViewById<RelativeLayout>(R.id.spinnerLayerLayout)
        val progressButton = dialogView.findViewById<RoundButton>(R.id.activity_dialog_custom_playlist_settings_saveBtn)

        // The result comes back to onActivityResult with request code 1; that method does not
        // check the code.
        playlistImageButton!!.setOnClickListener {
            val getIntent = Intent(Intent.ACTION_GET_CONTENT)
            getIntent.type = "image/*"

            // The picker is launched only when some app can handle image content.
            if (getIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(getIntent, 1)
            }
        }

        if (isEditing) {
            playlistNameTextField.setText(passedPlaylist!!.playlistTitle)
            playlistDescriptionTextField.setText(passedPlaylist!!.playlistDescription)
            // Only shows the existing image; encodedImageString is unchanged unless the user picks
            // a new one.
            loadImageIntoImageButton(playlistImageButton!!, passedPlaylist!!.playlistImageURL!!)
        }

        // Declared before the click listener that uses it. It is assigned after the listener is
        // installed but before show(), so it is set by the time any click happens.
        var dialog: AlertDialog? = null
        progressButton.setOnClickListener {
            // Only the name is required; a name made only of whitespace counts as blank and shows
            // an error.
            if (!playlistNameTextField.text!!.isBlank()) {
                // Clears the icon and title while the spinner layer covers the dialog during the
                // request.
                dialog!!.setIcon(null)
                dialog!!.setTitle("")
                spinnerBg.visibility = View.VISIBLE

                // The playlists have to be reloaded after this change
                TempMemory.shouldReloadUntimePlaylist = true

                if (!isEditing) {
                    // A whitespace-only description is replaced with an empty one before sending.
                    if (playlistDescriptionTextField.text!!.isBlank()) {
                        playlistDescriptionTextField.setText("")
                    }

                    // Only podcast IDs matter in the payload; the other Podcast fields are filler
                    // values.
                    val checkedPodcastList = RealmList<Podcast>()
                    for (checkedPodcast: CategoryPodcast in PodcastCategoryAdapter.checkedPodcasts) {
                        checkedPodcastList.add(Podcast(checkedPodcast.podcastID, "", "", "", -1, RealmList<RealmString>(), RealmList<RealmString>()))
                    }

                    // A playlist ID of -1 is used for a new playlist. Spaces and newlines are
                    // stripped because Base64.DEFAULT wraps its output into lines.
                    val playlist = Playlist(-1, playlistNameTextField.text.toString(), playlistDescriptionTextField.text.toString(), -1, encodedImageString.replace(" ", "").replace("\n", ""), checkedPodcastList, 0, "")
                    APICallsV2.General.accessUserData(FuelCallMethod.Post, customPlaylist = Pair(playlist, 0)) { isSuccess: Boolean?, errorMessage: String?, errorReason: String?, playlists: ArrayList<Pair<Any, Any>>? ->
                        if (isSuccess!!) {
                            runOnUiThread {
                                // On success this opens HomeActivity.
                                startActivity(Intent(this@AddCustomPlaylistActivity, HomeActivity::class.java))
                            }
                        } else {
                            runOnUiThread {
                                // Restores the dialog icon and title so the user can retry.
                                dialog!!.setIcon(R.drawable.ic_launcher)
                                dialog!!.setTitle(getString(R.string.string_dialog_title_add_custom_playlist))
                                // An error message is shown only when the server supplied a
                                // reason.
                                if (errorReason != null) {
                                    createMessage(this, getString(R.string.oh_oh), errorReason)
                                }
                            }
                        }
                    }
                } else {
                    val checkedPodcastList = RealmList<Podcast>()
                    for (checkedPodcast: CategoryPodcast in PodcastCategoryAdapter.checkedPodcasts) {
                        checkedPodcastList.add(Podcast(checkedPodcast.podcastID, "", "", "", -1, RealmList<RealmString>(), RealmList<RealmString>()))
                    }

                    // Same payload as creation but with the existing playlistID, sent with PUT.
                    val playlist = Playlist(passedPlaylist!!.playlistID, playlistNameTextField.text.toString(), playlistDescriptionTextField.text.toString(), -1, encodedImageString.replace(" ", "").replace("\n", ""), checkedPodcastList, 0, "")
                    APICallsV2.General.accessUserData(FuelCallMethod.Put, customPlaylist = Pair(playlist, 0)) { isSuccess: Boolean?, errorMessage: String?, errorReason: String?, playlists: ArrayList<Pair<Any, Any>>? ->
                        if (isSuccess!!) {
                            // Leaves the screen once the update succeeds.
                            onBackPressed()
                        } else {
                            runOnUiThread {
                                dialog!!.setIcon(R.drawable.ic_launcher)
                                dialog!!.setTitle(getString(R.string.string_dialog_title_add_custom_playlist))
                                if (errorReason != null) {
                                    createMessage(this, getString(R.string.oh_oh), errorReason)
                                }
                            }
                        }
                    }
                }
            } else {
                createMessage(this, getString(R.string.oh_oh), getString(R.string.string_empty_field))
            }
        }

        val builder = AlertDialog.Builder(this).setView(dialogView)
        dialog = builder.create()
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }

    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    /**
     * Any result that carries data is treated as a picked image, whatever the request or result
     * code. The image is first shown from its URI, then decoded and encoded. If decoding fails,
     * the previous encoded string is kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data == null) {
            return
        }

        loadImageIntoImageButton(playlistImageButton!!, data.dataString!!)
        //Getting encoded string
        try {
            val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, data.data)
            val baos = ByteArrayOutputStream()
            // JPEG quality 30 out of 100 keeps the Base64 payload small.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos)
            val imageBytes = baos.toByteArray()
            encodedImageString = Base64.encodeToString(imageBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e("CyronixCustomPlaylist", "Could not read picked image", e)
        } catch (e: OutOfMemoryError) {
            Log.e("CyronixCustomPlaylist", "Picked image too large to decode")
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        Log.i("Cyronix", "onPause Called")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check stops an older instance, destroyed after a newer one started, from
        // clearing the newer one's views.
        if (currentActivity === this) {
            currentActivity = null
            assembleBtn = null
            podcastsRecyclerView = null
            customPodcastDetailScrollView = null
            customPodcastTitle = null
            customPodcastDescriptionTextView = null
        }
    }

    override fun onBackPressed() {
        // While the detail overlay shows, back only hides it; otherwise back leaves the screen.
        if (customPodcastDetailScrollView!!.visibility == View.VISIBLE) {
            customPodcastDetailScrollView!!.visibility = View.GONE
        } else super.onBackPressed()
    }

    companion object {
        /**
         * Views are held statically so the static helpers below can reach them; they point at the
         * live instance and are cleared when it is destroyed.
         */
        @SuppressLint("StaticFieldLeak")
        private var assembleBtn : RoundButton? = null
        @SuppressLint("StaticFieldLeak")
        internal var currentActivity: Activity? = null
        @SuppressLint("StaticFieldLeak")
        internal var podcastsRecyclerView: OmegaRecyclerView? = null
        @SuppressLint("StaticFieldLeak")
        private var customPodcastDetailScrollView : ScrollView? = null
        @SuppressLint("StaticFieldLeak")
        private var customPodcastTitle : TextView? = null
        @SuppressLint("StaticFieldLeak")
        private var customPodcastDescriptionTextView : TextView? = null

        /**
         * Playlists from the latest loaded page; updateRecyclerView looks its argument up here.
         */
        private var playlistsFoundArray = ArrayList<Playlist>()
        /**
         * Last query of three or more characters, or empty after a shorter one.
         */
        var searchFilter = ""
        /**
         * Playlist whose podcasts are currently listed; it is restored when the search text gets
         * shorter than three characters.
         */
        private var currentPlaylist: Playlist? = null

        /**
         * Not posted to the UI thread, so it must be called on the main thread while an instance
         * is alive.
         */
        fun showAssemble() {
            assembleBtn!!.visibility = View.VISIBLE
        }

        /**
         * Same requirements as showAssemble.
         */
        fun hideAssemble() {
            assembleBtn!!.visibility = View.GONE
        }

        /**
         * The playlist passed in must be an element of playlistsFoundArray by equality, because
         * its podcasts are read from the entry found with indexOf. It also becomes the playlist
         * that short search queries restore.
         */
        fun updateRecyclerView(playlistToLoad: Playlist) {
            currentActivity!!.runOnUiThread {
                currentPlaylist = playlistToLoad
                val podcastList = ArrayList<Podcast>()
                val playlistPodcasts = playlistsFoundArray[playlistsFoundArray.indexOf(playlistToLoad)]
                for (podcast: Podcast in playlistPodcasts.playlistPodcasts!!) {
                    podcastList.add(podcast)
                }
                podcastsRecyclerView!!.adapter = PodcastCategoryAdapter(podcastList, currentActivity!!)
                podcastsRecyclerView!!.layoutManager = LinearLayoutManager(currentActivity)
                podcastsRecyclerView!!.adapter!!.notifyDataSetChanged()
            }
        }

        /**
         * Fills and shows the detail overlay on the UI thread; back or a tap on it hides it again.
         */
        fun showPodcastDetails(podcastName: String, podcastDetails: String) {
            currentActivity!!.runOnUiThread {
                customPodcastDetailScrollView!!.visibility = View.VISIBLE
                customPodcastDescriptionTextView!!.text = podcastDetails
                customPodcastTitle!!.text = podcastName
            }
        }
    }
}

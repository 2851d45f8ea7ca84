/*
 * Lets the user pick podcasts for a custom playlist, either building a new one or editing a
 * playlist passed in the launch intent under "customPlaylistChosen". onCreate fills listOfPodcasts
 * with one random podcast per category, putting the user's interests first. onResume resets
 * selectedPodcasts and shows that list in a new CustomPlaylistsV2Adapter. A local receiver adds
 * podcasts broadcast under "selectedPodcasts" to the selection, and searches of three or more
 * characters replace the list with server results. The create button hands three or more picks to
 * the confirm screen, or in edit mode opens a dialog that sends the changed playlist as a PUT
 * request.
 */
package com.cyronix.app.Acitivities.CustomPlaylistsActivities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.CustomPlaylistsActivities.Adapters.CustomPlaylistsV2Adapter
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.loadImageIntoImageButton
import com.cyronix.app.R
import com.marozzi.roundbutton.RoundButton
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.base.BaseHelper
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.base.Views.CategoryPodcast
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.torvirel.cache.RealmPrimitives.RealmString
import com.rengwuxian.materialedittext.MaterialEditText

import io.realm.RealmList

import java.io.Serializable

import kotlin.random.Random

class CustomPlaylistV2Activity : AppCompatActivity() {
    private var currentActivity: Activity? = null
    /**
     * True only when the intent carried a playlist; it decides what the create button does,
     * whether the playlist's podcasts lead the list, and whether onResume preselects them.
     */
    var isEditing: Boolean = false
    var passedPlaylist: Playlist? = null
    var mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The non-null assertion throws if a broadcast arrives without the KEY_PLAYLIST extra.
            // Each broadcast adds to the current selection rather than replacing it, and
            // LocalBroadcastManager delivers it on the main thread, the same thread that onResume
            // uses to reset the list.
            val selectedPodcastExtra: ArrayList<Podcast> = intent.getParcelableArrayListExtra(KEY_PLAYLIST)!!
            for (podcast in selectedPodcastExtra) {
                selectedPodcasts.add(podcast)
            }

            // Duplicates are removed after every broadcast, so picks that removeDuplicates judges
            // equal are kept only once.
            selectedPodcasts = BaseHelper.removeDuplicates(selectedPodcasts)
        }
    }
    /**
     * This is the activity-level progress view used by showProgressView and hideProgressView;
     * editPlaylist has its own local overlay with the same name.
     */
    private lateinit var progressBar: ProgressBar
    private var listOfPodcasts = ArrayList<Podcast>()
    private var searchFilter = ""
    var selectedPodcasts = ArrayList<Podcast>()
    var encodedImageString: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_playlist_v2)
        currentActivity = this
        try {
            // A missing extra, or an exception while reading it, leaves passedPlaylist null and
            // the screen in create mode.
            passedPlaylist = intent.getParcelableExtra("customPlaylistChosen")
            if (passedPlaylist != null) {
                isEditing = true
            }
        } catch (ex: Exception) {
        }
        findViewById<TextView>(R.id.titleTextView).text =
            getString(R.string.let_s_assemble_your_own_playlist)
        findViewById<TextView>(R.id.descriptionTextView).text =
            getString(R.string.select_at_least_three_we_recommend_ten)
        findViewById<RoundButton>(R.id.createPlaylistButton).text =
            getString(R.string.create_new_playlist)
        setSearchViewListener()
        // isEditing must already be set here, because the recommendations prepend the playlist's
        // podcasts in edit mode; onResume only displays the list built here.
        fillUpWithRecommendations()

        // The receiver stays registered from onCreate until onDestroy, so broadcasts still land
        // while the screen is stopped.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("selectedPodcasts"))

        findViewById<RoundButton>(R.id.createPlaylistButton).setOnClickListener {
            if (!isEditing) {
                // Requiring more than two means at least three podcasts, so two picks show the
                // warning. Edit mode skips this count and goes straight to the dialog.
                if (selectedPodcasts.size > 2) {
                    val confirmListIntent = Intent(this, ConfirmCustomPlaylistV2Activity::class.java)
                    // ArrayList is Serializable, so the whole selection travels as a single extra.
                    confirmListIntent.putExtra(KEY_PLAYLIST, selectedPodcasts as Serializable)
                    startActivity(confirmListIntent)
                } else {
                    createMessage(
                        this,
                        getString(R.string.warning),
                        getString(R.string.atleast_3podcasts)
                    )
                }
            } else {
                editPlaylist()
            }
        }
    }

    private fun setSearchViewListener() {
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                callSearch(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                callSearch(newText)
                return true
            }

            fun callSearch(query: String) {
                // Queries of one or two characters, including clearing the box, fall back to the
                // recommendations instead of searching.
                if (query.length > 2) {
                    Log.i("CyronixFilter", query)
                    searchFilter = query
                    // The result comes back in a callback, so UI changes go through runOnUiThread.
                    // A null or empty result changes nothing, which leaves the previous list on
                    // screen.
                    APICallsV2.Get.searchFor(query, null, 0) { success, message, version, episodes, podcasts, playlists ->
                        if (!podcasts.isNullOrEmpty()) {
                            runOnUiThread {
                                val adapter = CustomPlaylistsV2Adapter(podcasts, this@CustomPlaylistV2Activity)
                                findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter =
                                    adapter
                                findViewById<RecyclerView>(R.id.categoriesRecyclerView).layoutManager =
                                    LinearLayoutManager(
                                        this@CustomPlaylistV2Activity
                                    )
                                findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                } else {
                    searchFilter = ""
                    // This draws new random picks, so shortening or clearing a query can show
                    // different recommendations than before.
                    fillUpWithRecommendations()
                    val adapter = CustomPlaylistsV2Adapter(listOfPodcasts, this@CustomPlaylistV2Activity)
                    findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter = adapter
                    findViewById<RecyclerView>(R.id.categoriesRecyclerView).layoutManager =
                        LinearLayoutManager(this@CustomPlaylistV2Activity)
                    findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter?.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Picks one random podcast from each category. Categories that match the user's interests come
     * first, then the rest in their stored order. For example, with interests [3] and categories
     * 1, 2 and 3, the order is pick(3), pick(1), pick(2). Because distinctBy keeps the first copy
     * of each ID, a prepended playlist podcast wins over a matching pick.
     */
    fun fillUpWithRecommendations() {
        val categories = APIDataHandler.Read.readCategoriesFromMemory()
        /**
         * Show recommending podcasts
         */
        val userInterests = RealmManager.Get.UserPreferences.getUserInterests()
        val list = ArrayList<Podcast>()

        val addedCategoryIDList = arrayListOf<Int>()

        //First, add user's interests
        for (localInterest in userInterests) {
            //Search category that matches user's interest.
            for (category in categories) {
                if (localInterest.interestID == category.categoryID) {
                    // The ID is recorded even when the pick turns out null, so that category is
                    // not drawn from again in the second loop.
                    addedCategoryIDList.add(category.categoryID)
                    // The index is drawn from zero up to, but not including, the category's size.
                    // A null entry hits continue, and that category adds nothing.
                    val index = Random.nextInt(0, category.categoryPodcasts.size)
                    val podcastToAdd = category.categoryPodcasts[index]
                    list.add(podcastToAdd ?: continue)
                }
            }
        }
        //Then append the other categories
        for (category in categories) {
            // Skipping recorded IDs means no category is drawn from in both loops.
            if (!addedCategoryIDList.contains(category.categoryID)) {
                val index = Random.nextInt(0, category.categoryPodcasts.size)
                val podcastToAdd = category.categoryPodcasts[index]
                list.add(podcastToAdd ?: continue)
            }
        }
        // In edit mode the playlist's own podcasts lead the list. A podcast in two categories is
        // listed once, by ID. The selection is set on resume only, so a short search keeps the user's.
        if (isEditing) list.addAll(0, passedPlaylist!!.playlistPodcasts!!)
        listOfPodcasts = ArrayList(list.distinctBy { it.podcastID })
    }

    fun adjustToUserEditing() {
        // In create mode nothing is preselected, so after onResume the selection starts empty.
        if(passedPlaylist == null || !isEditing){
            return
        }
        // listOfPodcasts holds each ID once, so each playlist podcast matches at most one entry.
        // The list's own instance, not the parcelled one, is what gets selected.
        for(podcastFromList in passedPlaylist!!.playlistPodcasts!!){
            for(podcast in listOfPodcasts){
                // The playlist's podcasts, listed first, get pre-checked, matched by ID (the passed
                // playlist is a parcelled copy). They join the selection and the adapter's shared
                // checkedPodcasts with category -1.
                if(podcastFromList.podcastID == podcast.podcastID){
                    CustomPlaylistsV2Adapter.checkedPodcasts.add(
                        CategoryPodcast(-1, podcastFromList.podcastID)
                    )
                    selectedPodcasts.add(podcast)
                    Log.i("CyronixCustomPlaylist","${podcastFromList.podcastName}/${podcast.podcastName}")
                }
            }
        }
    }

    /**
     * Shows a settings dialog for the name, description and image. On confirm it sends the
     * playlist: a POST built from the adapter's checked podcasts when creating, or a PUT with the
     * passed playlist's ID built from selectedPodcasts when editing.
     */
    fun editPlaylist() {
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val subView: View = inflater.inflate(R.layout.dialog_custom_playlist_settings, null)
        val nameField: MaterialEditText = subView.findViewById(R.id.playlistNameTextView)
        val descriptionField: MaterialEditText =
            subView.findViewById(R.id.playlistDescriptionTextView)
        val playlistImageButton: ImageButton = subView.findViewById(R.id.playlistImageBtn)
        val progressBar: RelativeLayout = subView.findViewById(R.id.progressBarView)
        val confirmButton:RoundButton = subView.findViewById(R.id.confirmPlaylistSettings)
        playlistImageButton.setOnClickListener {
            // Opens an image picker with request code 1. If no app can handle the intent, the tap
            // does nothing.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, 1)
            }
        }
        if (isEditing) {
            nameField.setText(passedPlaylist!!.playlistTitle)
            descriptionField.setText(passedPlaylist!!.playlistDescription)
            // Edit mode asserts that the playlist has an image URL, so a null URL throws here.
            loadImageIntoImageButton(playlistImageButton, passedPlaylist!!.playlistImageURL!!)
        }
        // The variable is declared before the confirm listener that captures it and assigned just
        // before show, so it is set by the time the button can be tapped.
        lateinit var alertDialog: AlertDialog
        confirmButton.setOnClickListener {
            // A blank name sends nothing and shows the empty-field message instead.
            if (nameField.text!!.isNotBlank()) {
                alertDialog.setIcon(null)
                alertDialog.setTitle("")
                // The dialog's title and icon are cleared while the request runs; the failure
                // callbacks put them back.
                progressBar.visibility = View.VISIBLE
                // The flag is set as soon as the request starts, whether or not it later succeeds.
                TempMemory.shouldReloadUntimePlaylist = true
                if (!isEditing) {
                    // A description made only of whitespace is sent as an empty string.
                    if (descriptionField.text!!.isBlank()) {
                        descriptionField.setText("")
                    }
                    // Each podcast carries only its ID; the other fields are placeholders (empty
                    // strings, -1, empty lists).
                    val podcastList = RealmList<Podcast>()
                    for (checkedPodcast in CustomPlaylistsV2Adapter.checkedPodcasts) {
                        podcastList.add(
                            Podcast(
                                checkedPodcast.podcastID,
                                "",
                                "",
                                "",
                                -1,
                                RealmList<RealmString>(),
                                RealmList<RealmString>()
                            )
                        )
                    }
                    //Code to create playlist
                    val playlist = Playlist(
                        -1, "${nameField.text}", "${descriptionField.text}", -1,
                        encodedImageString!!.replace(
                            " ",
                            ""
                        ).replace("\n", ""), podcastList, 0, ""
                    )
                    // The new playlist goes out with ID -1. Before building it, spaces and line
                    // breaks are stripped from the image string, which the assertion requires to
                    // be non-null.
                    APICallsV2.General.accessUserData(
                        method = FuelCallMethod.Post,
                        customPlaylist = Pair(playlist, 0),
                        callback = fun(success, reportID, message, list) {
                            // Success opens HomeActivity. Failure restores the dialog's icon and
                            // title and shows the server message if there is one.
                            if (success) {
                                runOnUiThread {
                                    startActivity(Intent(this, HomeActivity::class.java))
                                }
                            } else {
                                runOnUiThread {
                                    alertDialog.setIcon(R.drawable.ic_launcher)
                                    alertDialog.setTitle(getString(R.string.string_dialog_title_add_custom_playlist))
                                    if (message != null) {
                                        createMessage(
                                            this,
                                            getString(R.string.oh_oh),
                                            message
                                        )
                                    }

                                }
                            }
                        })
                } else {
                    val podcastList = RealmList<Podcast>()
                    // In edit mode the list comes from selectedPodcasts, so broadcast picks and
                    // the preselected playlist podcasts are what get saved.
                    for (checkedPodcast in selectedPodcasts) {
                        podcastList.add(
                            Podcast(
                                checkedPodcast.podcastID,
                                "",
                                "",
                                "",
                                -1,
                                RealmList<RealmString>(),
                                RealmList<RealmString>()
                            )
                        )
                    }
                    //Code to edit playlist
                    val playlist = Playlist(
                        passedPlaylist!!.playlistID, "${nameField.text}",
                        "${descriptionField.text}", -1,
                        encodedImageString!!.replace(" ", "").replace("\n", ""), podcastList, 0, ""
                    )
                    // The PUT keeps the passed playlist's ID so the server updates it instead of
                    // creating a new one.
                    APICallsV2.General.accessUserData(
                        method = FuelCallMethod.Put,
                        customPlaylist = Pair(playlist, 0),
                        callback = fun(success, reportID, message, list) {
                            if (success) {
                                // On success the screen closes through onBackPressed, returning to
                                // the previous screen.
                                onBackPressed()
                            } else {
                                runOnUiThread {
                                    alertDialog.setIcon(R.drawable.ic_launcher)
                                    alertDialog.setTitle(getString(R.string.string_dialog_title_add_custom_playlist))
                                    if (message != null) {
                                        createMessage(
                                            this,
                                            getString(R.string.oh_oh),
                                            message
                                        )
                                    }
                                }
                            }
                        })
                }
            } else {
                createMessage(
                    this@CustomPlaylistV2Activity,
                    getString(R.string.oh_oh),
                    getString(R.string.string_empty_field)
                )
            }
        }
        alertDialog = AlertDialog.Builder(this)
            .setView(subView)
            .create()
        // Window features must be requested before the dialog's content is set up, so this has to
        // come before show.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.show() //To show alert dialog
    }

    fun showProgressView() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressView() {
        progressBar.visibility = View.GONE
    }

    /**
     * On back arrow click
     */
    fun onBackArrowClick(view: View) {
        // The View parameter gives this the signature that a layout's android:onClick attribute
        // requires.
        onBackPressed()
    }

    override fun onBackPressed() {
        super.onBackPressed()

    }

    override fun onDestroy() {
        // Unregistering matches the registration in onCreate, so the manager no longer holds this
        // destroyed activity's receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Every resume, including the first after onCreate, clears the selection (in edit mode back
        // to the playlist's podcasts) and rebuilds the list from the last recommendations. Broadcast
        // selections made before leaving the screen do not survive a return to it.
        selectedPodcasts = arrayListOf()
        adjustToUserEditing()
        // A new adapter is built on every resume, so the recommendations replace any search
        // results that were on screen.
        val adapter = CustomPlaylistsV2Adapter(listOfPodcasts, this@CustomPlaylistV2Activity)
        findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.categoriesRecyclerView).layoutManager =
            LinearLayoutManager(this@CustomPlaylistV2Activity)
        findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter?.notifyDataSetChanged()
    }
}

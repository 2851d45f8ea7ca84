/*
 * Drives an action menu for one episode, podcast or playlist, shown in a bottom sheet or in
 * AdvancedMenuActivity. Two parallel lists give each row its label and its MenuOption; setIcon
 * picks the row's icon and a tap goes to handleButton. handleButton first dismisses the sheet and
 * restores the caller view's opacity, then runs the action: it may start another screen, open a
 * dialog, call the user-data API, change the player engine or switch language. Download, delete,
 * like and follow rebuild the menu in place by putting a new MenuAdapter, with refreshed labels
 * and position -1, on the same list. The context field is filled only in onCreateViewHolder, so
 * setIcon and handleButton rely on a row having been created first, and state is shared through
 * global objects such as the cached subscriptions playlist, the guest flag, the player engine and
 * the isFollowed flag.
 */
package com.cyronix.app.Acitivities.MenuActivity.Adapters

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.cyronix.app.Acitivities.AdvancedMenuActivity.AdvancedMenuActivity
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.CustomPlaylistV2Activity
import com.cyronix.app.Acitivities.DownloadsActivity
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.AudioPlayerV2.Adapters.ScrollingAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.AppFunctions
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.MenuOption
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.KEY_PROVIDER
import com.cyronix.app.CustomClasses.Utils
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.Downloads.DirectoryHelper
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadEpisodeService
import com.google.android.gms.common.util.CollectionUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.irozon.alertview.AlertActionStyle
import com.irozon.alertview.AlertStyle
import com.irozon.alertview.AlertView
import com.irozon.alertview.objects.AlertAction
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import io.realm.RealmList
import io.realm.RealmModel
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID

/**
 * Rows are counted from mItems, while icons and actions come from itemFunctions at the same index.
 * itemFunctions therefore needs at least as many entries as mItems, and both lists must name the
 * rows in the same order, or a row would show one label and run another action.
 */
class MenuAdapter : RecyclerView.Adapter<MenuAdapter.ViewHolder> {
    /**
     * Row labels, one per row. Their count is the adapter's item count.
     */
    private val mItems: List<String>
    /**
     * The action of each row, by index. It also chooses the row's icon in setIcon and hides the
     * icon for the two language options.
     */
    private val itemFunctions: List<MenuOption>
    /**
     * Stays null until onCreateViewHolder stores the parent's context. setIcon, handleButton and
     * the menu rebuilds read it with !!, so none of them may run before a row has been created.
     */
    var context: Context? = null
    /**
     * Holds only the most recently inflated row view; each new view holder overwrites it.
     */
    var theView: View? = null
    /**
     * Read by the playlist share, edit and delete actions and by the add-to-playlist flow. Menu
     * rebuilds pass null here, because the rebuilt menus only offer episode actions.
     */
    private val givenPlaylist: Playlist?
    val givenEpisode: Episode?
    private val givenPodcast: Podcast?
    private val callingView: View
    private val buttonClick: AlphaAnimation = AlphaAnimation(1.0f, 0.7f)
    /**
     * Fades a row from full to half opacity when it is long-pressed.
     */
    private val buttonLongClick: AlphaAnimation = AlphaAnimation(1.0f, 0.5f)
    /**
     * The hosting activity. Many actions finish it before opening another screen, and when no
     * bottom sheet is given, menuList is looked up inside it.
     */
    val callingActivity: Activity?
    var currentActivity: Activity?
    private val menuLayout: BottomSheetDialog?
    // The list a rebuilt menu goes into: the bottom sheet's, else AdvancedMenuActivity's.
    private val menuList get() = menuLayout?.findViewById<RecyclerView>(R.id.menuRecyclerView) ?: callingActivity!!.findViewById<RecyclerView>(R.id.advancedMenuRecyclerView)
    var category: Category? = null
    /**
     * -1 marks an adapter built by a menu rebuild. Delete checks for this value and refreshes the
     * Downloads screen's size text and list only for any other value, such as a real row index
     * passed by the caller.
     */
    private val position: Int


    /**
     * Holds the icon and the title view of one item_menu row, looked up once when the holder is
     * made.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemImage: ImageView = itemView.findViewById(R.id.itemImage)
        var itemTitle: TextView = itemView.findViewById(R.id.itemTitle)
    }


    /**
     * The nullable items default to null, so a caller passes only the item the menu acts on.
     * Because later parameters have no defaults, skipping one of them requires named arguments.
     */
    constructor(
        mItems: List<String>,
        itemFunctions: List<MenuOption>,
        givenPlaylist: Playlist? = null,
        givenEpisode: Episode? = null,
        givenPodcast: Podcast? = null,
        menuLayout: BottomSheetDialog?,
        callingView: View,
        callingActivity: Activity? = null,
        position: Int
    ) {
        this.mItems = mItems
        this.itemFunctions = itemFunctions
        this.givenPlaylist = givenPlaylist
        this.givenEpisode = givenEpisode
        this.givenPodcast = givenPodcast
        this.callingView = callingView
        // Both activity fields start as the same object. Later code uses them for different jobs,
        // so either one can be changed without the other.
        this.currentActivity = callingActivity
        this.menuLayout = menuLayout
        this.callingActivity = callingActivity
        this.position = position
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuAdapter.ViewHolder {
        // This is the only place context is set. The adapter keeps the context of the list it is
        // attached to, and later reads it with !!.
        context = parent.context
        val inflater = LayoutInflater.from(context)
        val contactView =
            inflater.inflate(R.layout.item_menu, parent, false)

        theView = contactView

        // Clips the row's content to its outline, so icon and text follow the shape of the row
        // background.
        theView!!.clipToOutline = true
        return ViewHolder(theView!!)
    }

    override fun onBindViewHolder(viewHolder: MenuAdapter.ViewHolder, position: Int) {

        // Set item views based on your views and data model
        val textView = viewHolder.itemTitle
        val imageView = viewHolder.itemImage
        // Label and icon are read from the same index of the two parallel lists.
        textView.text = mItems[position]
        imageView.setImageDrawable(setIcon( itemFunctions[position]))
        // Language rows get an icon width of zero, so only their text shows. requestLayout makes
        // the new width take effect.
        if (itemFunctions[position] == MenuOption.englishLang || itemFunctions[position] == MenuOption.arabicLang) {
            imageView.layoutParams.width = 0
            imageView.requestLayout()
        }

        // The click lambda captures the position given to this bind. The adapter does not change
        // its lists after construction, so that index keeps pointing at the same option.
        viewHolder.itemView.setOnClickListener { handleButton(itemFunctions[position]) }
        viewHolder.itemView.setOnLongClickListener { v ->
            v.startAnimation(buttonLongClick)
            // Returning true consumes the long press, so the click action does not also run when
            // the finger lifts.
            true
        }
    }

    /**
     * Maps an option to its drawable; options without their own branch fall through to the
     * launcher icon. Every branch reads context with !!, and the result is forced non-null before
     * it is returned.
     */
    fun setIcon(functionType: MenuOption): Drawable {
        var image: Drawable? = null
        when (functionType) {
            MenuOption.addToPlaylist -> image = context!!.getDrawable(R.mipmap.ic_menu_add)
            MenuOption.sharePlayist -> image = context!!.getDrawable(R.mipmap.ic_menu_episode)
            MenuOption.sharePlaylistWithView -> image =
                context!!.getDrawable(R.mipmap.ic_menu_episode)

            MenuOption.downloadEpisode -> image =
                context!!.getDrawable(R.mipmap.ic_menu_download)

            MenuOption.shareEpisode -> image =
                context!!.getDrawable(R.mipmap.ic_menu_episode)

            MenuOption.sharePodcastWithView -> image =
                context!!.getDrawable(R.mipmap.ic_menu_podcast)

            MenuOption.editPlaylist -> image = context!!.getDrawable(R.mipmap.ic_edit)
            MenuOption.deleteEpisode -> image =
                context!!.getDrawable(R.mipmap.ic_delete_white)

            MenuOption.deletePlaylist -> image =
                context!!.getDrawable(R.mipmap.ic_delete_white)

            MenuOption.sharePodcast -> image =
                context!!.getDrawable(R.mipmap.ic_menu_podcast)

            MenuOption.shareInstagram ->
                image =
                    context!!.getDrawable(R.mipmap.ic_instagram)

            MenuOption.copyLink ->
                image =
                    context!!.getDrawable(R.mipmap.ic_add)

            MenuOption.fiveMinSleep -> {
                image =
                    context!!.getDrawable(R.mipmap.ic_timed)
            }

            MenuOption.tenMinSleep -> {
                image =
                    context!!.getDrawable(R.mipmap.ic_timed)
            }

            MenuOption.fifteenMinSleep -> {
                image =
                    context!!.getDrawable(R.mipmap.ic_timed)
            }

            MenuOption.thirtyMinSleep -> {
                image =
                    context!!.getDrawable(R.mipmap.ic_timed)
            }

            MenuOption.sixtyMinSleep -> {
                image =
                    context!!.getDrawable(R.mipmap.ic_timed)
            }
            MenuOption.endSleepTimer -> {
                image = context!!.getDrawable(R.mipmap.ic_delete_round)
            }
            // Needs a non-null givenEpisode. The favorite flag is read from Realm by episode ID,
            // so the icon shows the stored state: a favorited episode gets favorite_clicked, any
            // other gets unfavorite_icon_v2.
            MenuOption.like -> {

                image = if(!RealmManager.SpecialOperations.getIfFavorited(givenEpisode!!.episodeID)) context!!.getDrawable(R.mipmap.unfavorite_icon_v2)
                else context!!.getDrawable(R.mipmap.favorite_clicked)

            }
            // Besides choosing the icon, this sets the shared isFollowed flag that the follow
            // action reads later. A match on either the given podcast's ID or the episode's
            // podcast ID returns the check icon straight out of setIcon. Example: with cached
            // subscriptions holding podcast IDs 3 and 7 and a given podcast with ID 7, the flag
            // becomes true and the row shows ic_check_white.
            MenuOption.follow -> {
                AppFunctions.PodcastFunctions.isFollowed = false
                // With no cached subscriptions playlist, the flag stays false and the row gets the
                // follow icon.
                image = if (APIMemoryV2.userSubscriptionsPlaylist != null) {

                    APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.forEach {
                        if (it.podcastID == givenPodcast?.podcastID || it.podcastID == givenEpisode?.episodePodcast?.podcastID) {
                            AppFunctions.PodcastFunctions.isFollowed = true
                            return context!!.getDrawable(R.mipmap.ic_check_white)!!
                        }
                    }
                    // With no match in the list, the shared isFollowed flag, cleared above,
                    // stays false and the icon is "follow".
                    if (AppFunctions.PodcastFunctions.isFollowed)
                        context!!.getDrawable(R.mipmap.ic_check_white)
                    else context!!.getDrawable(R.mipmap.ic_menu_follow)
                } else context!!.getDrawable(R.mipmap.ic_menu_follow)
            }
            MenuOption.goToPodcast -> {
                image = context!!.getDrawable(R.mipmap.ic_go_to_podcast)
            }
            MenuOption.addToQueue -> {
                image = context!!.getDrawable(R.mipmap.ic_add_list)
            }
            else -> image = context!!.getDrawable(R.mipmap.ic_launcher)
        }

        return image!!
    }

    /**
     * The sheet is dismissed and the caller's opacity restored before the when runs. This happens
     * even for options that have no branch below.
     */
    private fun handleButton(function: MenuOption) {
        menuLayout?.dismiss()
        callingView.alpha = 1.0f
        when (function) {
            // Guests get a message. Signed-in users need at least one custom playlist in the
            // session data before they can pick one.
            MenuOption.addToPlaylist -> {
                if (!TempMemory.isGuest) {
                    var customPlaylists = ArrayList<Playlist>()
                    // Session entries are pairs whose second element's second value is the view
                    // type. When more than one entry is tagged customPlaylist, the last one wins,
                    // and its list is cast to a list of playlists.
                    APIMemoryV2.currentSessionData.forEach {
                        if (it.second.second == HomeViewDataType.customPlaylist)
                            customPlaylists = it.first as ArrayList<Playlist>
                    }
                    // With no custom playlist, a notice is shown on the UI thread with one action
                    // built from this adapter. The method then returns without opening the
                    // playlist picker.
                    if (customPlaylists.isNullOrEmpty()) {
                        currentActivity!!.runOnUiThread {
                            val alert = AlertView(
                                context!!.getString(R.string.string_notice),
                                context!!.getString(R.string.alert_no_custom_playlists),
                                AlertStyle.DIALOG
                            )
                            alert.addAction(
                                AlertAction(
                                    context!!.getString(R.string.alright),
                                    AlertActionStyle.DEFAULT,
                                    OpenPlaylistsAction(this)
                                ))
                            alert.show(currentActivity as AppCompatActivity)
                        }
                        return
                    } else {
                        //Alert that opens up a dialog with user selection of playlists to add the given podcast to//
                        createDialogWithOptions()
                    }


                } else {
                    // Guests cannot add to playlists, so they only get the guest message.
                    createMessage(
                        currentActivity!!,
                        currentActivity!!.getString(R.string.oh_oh),
                        currentActivity!!.getString(R.string.string_message_guest)
                    )
                }
            }

            // Finishes the host, then opens AdvancedMenuActivity in share mode with the playlist.
            // shareType 0 here and 1 in sharePlaylistWithView tell the two share variants apart.
            MenuOption.sharePlayist -> {
                callingActivity!!.finish()
                val intent = Intent(context, AdvancedMenuActivity::class.java)
                intent.putExtra(KEY_PLAYLIST, givenPlaylist)
                intent.putExtra("shareType", 0)
                intent.putExtra("isShareMenu", true)
                context!!.startActivity(intent)
            }

            // Same steps as sharePlayist, except that shareType is 1.
            MenuOption.sharePlaylistWithView -> {
                callingActivity!!.finish()
                val intent = Intent(context, AdvancedMenuActivity::class.java)
                intent.putExtra(KEY_PLAYLIST, givenPlaylist)
                intent.putExtra("shareType", 1)
                intent.putExtra("isShareMenu", true)
                context!!.startActivity(intent)
            }

            // Guests get a message. Signed-in users on mobile data first confirm in a dialog; on
            // other connections the download starts at once. Both paths then run the same steps.
            MenuOption.downloadEpisode -> {
                if (!TempMemory.isGuest) {
                    // Below Android 10, without storage permission this only asks for it and
                    // returns, so nothing is downloaded. The user must tap again after granting.
                    // Request code 1 is shared with the image-share path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                        ActivityCompat.checkSelfPermission(
                            currentActivity!!,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) !=
                        PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(
                            currentActivity!!,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            1
                        )
                    else {

                        // Utils.isUsingMobileData decides between starting at once and asking
                        // first.
                        if (!Utils.isUsingMobileData(currentActivity!!)) {
                            // The existence check uses the file name guessed from the MP3 URL, the
                            // same name stored on the episode below. A second tap after the file
                            // exists therefore shows file_already_exists instead of starting a new
                            // download.
                            if (!Downloads.doesFileExist(
                                    URLUtil.guessFileName(
                                        givenEpisode!!.episodeMP3Url,
                                        null,
                                        null
                                    )
                                )
                            ) {

                                // The download service gets the episode's MP3 URL, the root
                                // download directory with a trailing slash, and the episode ID.
                                context!!.startService(
                                    DownloadEpisodeService.getDownloadService(
                                        context!!,
                                        givenEpisode!!.episodeMP3Url,
                                        DirectoryHelper.ROOT_DIRECTORY_NAME + "/",
                                        givenEpisode!!.episodeID
                                    )
                                )

                                createMessage(
                                    currentActivity!!,
                                    currentActivity!!.getString(R.string.download_started),
                                    currentActivity!!.getString(R.string.download_progress)
                                )
                                // Rebuilds the menu at once, so the delete option replaces the
                                // download option while the download runs.
                                updateDownload()
                                FlurryFunctions.sendFlurryEvent(
                                    context!!,
                                    "[Android] Downloading Episode " + givenEpisode!!.episodeName
                                )

                                Log.i(
                                    "DownloadItemName",
                                    "Guessed Episode Name: ${
                                        URLUtil.guessFileName(
                                            givenEpisode!!.episodeMP3Url,
                                            null,
                                            null
                                        )
                                    }"
                                )

                                // The episode is marked as being in the downloads directory, with
                                // its guessed file name, and saved to Realm when the download
                                // starts, not when it finishes.
                                givenEpisode!!.directoryType = DirectoryType.downloads.ordinal
                                givenEpisode!!.downloadFileName = URLUtil.guessFileName(givenEpisode!!.episodeMP3Url, null, null)
                                RealmManager.Set.saveItem(
                                    RealmList<RealmModel>(
                                        givenEpisode!!
                                    )
                                )
                            } else {
                                createMessage(
                                    currentActivity!!,
                                    context!!.getString(R.string.oh_oh),
                                    context!!.getString(R.string.file_already_exists)
                                )
                            }

                        } else {
                            // Builds the mobile-data warning: custom body and title layouts are
                            // inflated without a parent and then put into an AlertDialog.
                            val layoutInflater =
                                LayoutInflater.from(currentActivity)

                            val dialogLayout = layoutInflater.inflate(
                                R.layout.dialog_episodes_download,
                                null
                            )

                            val playlistMessageText =
                                dialogLayout.findViewById<TextView>(R.id.messageBody)
                            playlistMessageText.text =
                                currentActivity!!.getString(R.string.string_mobile_data_warning)

                            val layoutInflaterTitle =
                                LayoutInflater.from(currentActivity)
                            val dialogLayoutTitle = layoutInflaterTitle.inflate(
                                R.layout.dialog_custom_title,
                                null
                            )
                            val customTitle =
                                dialogLayoutTitle.findViewById<TextView>(
                                    R.id.customtitlebar
                                )
                            customTitle.text = currentActivity!!.getString(R.string.watch_out)


                            // START - Creates the alert dialog builder view and button actions
                            val builder =
                                AlertDialog.Builder(currentActivity as Context)
                                    .setCustomTitle(dialogLayoutTitle).setView(dialogLayout)

                            // The dialog is shown before its buttons are wired. The buttons belong
                            // to the inflated layout that the dialog shows, so listeners set
                            // afterwards still take effect.
                            val organizationsDialog = builder.create()
                            organizationsDialog.show()

                            dialogLayout.findViewById<Button>(R.id.yesBtn)
                                .setOnClickListener {
                                    // The dialog closes first; the rest repeats the download steps
                                    // of the non-mobile path unchanged.
                                    organizationsDialog.cancel()

                                    if (!Downloads.doesFileExist(
                                            URLUtil.guessFileName(
                                                givenEpisode!!.episodeMP3Url,
                                                null,
                                                null
                                            )
                                        )
                                    ) {

                                        context!!.startService(
                                            DownloadEpisodeService.getDownloadService(
                                                context!!,
                                                givenEpisode!!.episodeMP3Url,
                                                DirectoryHelper.ROOT_DIRECTORY_NAME + "/",
                                                givenEpisode!!.episodeID
                                            )
                                        )

                                        createMessage(
                                            currentActivity!!,
                                            currentActivity!!.getString(R.string.download_started),
                                            currentActivity!!.getString(R.string.download_progress)
                                        )
                                        updateDownload()
                                        FlurryFunctions.sendFlurryEvent(
                                            context!!,
                                            "[Android] Downloading Episode " + givenEpisode!!.episodeName
                                        )

                                        Log.i(
                                            "DownloadItemName",
                                            "Guessed Episode Name: ${
                                                URLUtil.guessFileName(
                                                    givenEpisode!!.episodeMP3Url,
                                                    null,
                                                    null
                                                )
                                            }"
                                        )


                                        givenEpisode!!.directoryType = DirectoryType.downloads.ordinal
                                        givenEpisode!!.downloadFileName = URLUtil.guessFileName(givenEpisode!!.episodeMP3Url, null, null)
                                        RealmManager.Set.saveItem(
                                            RealmList<RealmModel>(
                                                givenEpisode!!
                                            )
                                        )
                                    } else {
                                        createMessage(
                                            currentActivity!!,
                                            context!!.getString(R.string.oh_oh),
                                            context!!.getString(R.string.file_already_exists)
                                        )
                                    }
                                }


                            // No closes the dialog without starting a download.
                            dialogLayout.findViewById<Button>(R.id.noBtn)
                                .setOnClickListener { organizationsDialog.cancel() }
                        }
                    }
                } else {
                    createMessage(
                        currentActivity!!,
                        currentActivity!!.getString(R.string.oh_oh),
                        currentActivity!!.getString(R.string.string_message_guest)
                    )
                }
            }

            // Finishes the host, may record an analytic through the player engine, then opens the
            // share menu for the episode.
            MenuOption.shareEpisode -> {
                callingActivity!!.finish()

                // The analytic is recorded only when the engine's posting flag is on and its
                // current index lies inside its episode list.
                if (AudioPlayerV2Engine.shouldPostAnalytics && AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
                    AudioPlayerV2Engine.updateOrCreateAnalytic(
                        givenEpisode!!.episodeID,
                        null,
                        1,
                        null,
                        false
                    )
                }

                // Unlike the playlist and podcast shares, this intent carries the episode under
                // its own key and sets no shareType extra.
                val intent = Intent(context, AdvancedMenuActivity::class.java)
                intent.putExtra("episodeChosen", givenEpisode)
                intent.putExtra("isShareMenu", true)
                context!!.startActivity(intent)
            }

            // Same steps as sharePodcast, except that shareType is 1.
            MenuOption.sharePodcastWithView -> {
                callingActivity!!.finish()
                val intent = Intent(context, AdvancedMenuActivity::class.java)
                intent.putExtra(KEY_PROVIDER, givenPodcast)
                intent.putExtra("shareType", 1)
                intent.putExtra("isShareMenu", true)
                context!!.startActivity(intent)
            }

            // Opens the playlist editor with the chosen playlist, then finishes currentActivity
            // rather than callingActivity. Both fields start as the same object.
            MenuOption.editPlaylist -> {
                val intent2 = Intent(context!!, CustomPlaylistV2Activity::class.java)
                intent2.putExtra("customPlaylistChosen", givenPlaylist)
                context!!.startActivity(intent2)
                currentActivity!!.finish()
            }

            MenuOption.deleteEpisode -> {
                // The callback runs once Realm has deleted the downloaded episode. It sends an
                // analytics event, then on the UI thread refreshes the size text and reloads the
                // file list.
                RealmManager.Delete.Episodes.deleteDownloadedEpisode(givenEpisode!!) {
                    FlurryFunctions.sendFlurryEvent(
                        context!!,
                        "[Android] Deleted Episode " + givenEpisode!!.episodeName
                    )

                    currentActivity!!.runOnUiThread {
                        updateDataOnScreen()
                        // After the file list reloads, the Downloads list is rebuilt 200 ms later.
                        // This happens only for an adapter built with a real position whose host
                        // is DownloadsActivity.
                        Downloads.getFiles {
                            val handler = Handler()
                            handler.postDelayed(
                                {
                                    if (position != -1)
                                        if (callingActivity is DownloadsActivity)
                                            (callingActivity as DownloadsActivity).runOnUiThread { (callingActivity as DownloadsActivity).createDownloadList()}
                                }, 200)
                        }
                    }
                }

                // Any download still running for this episode is cancelled, so it cannot write the
                // file back after the delete, and the server gets the remaining downloads.
                CancelDownloadCallback(this)(true)

                // This message appears right away, without waiting for the delete callback.
                createMessage(
                    currentActivity!!,
                    currentActivity!!.getString(R.string.string_delete),
                    currentActivity!!.getString(R.string.deleted_from_downloads)
                )

                // Guests see the plain like and follow labels. Signed-in users get labels that
                // reflect the stored liked and followed state.
                var like: String
                var follow: String

                if (TempMemory.isGuest) {
                    like = context!!.getString(R.string.like)
                    follow = context!!.getString(R.string.string_follow)
                } else{
                    like = updateLikeText()
                    follow = updateFollowText()
                }
                // The same six options as the episode menu, with download back in fifth place
                // where delete was.
                val menuArray = listOf(
                    like, follow, currentActivity!!.getString(R.string.go_to_podcast),
                    currentActivity!!.getString(R.string.add_to_queue),
                    currentActivity!!.getString(R.string.download_episode),
                    currentActivity!!.getString(R.string.share_episode)
                )
                // Must keep the same order as menuArray, since rows pair label and option by
                // index.
                val functionArray = listOf(
                    MenuOption.like,
                    MenuOption.follow,
                    MenuOption.goToPodcast,
                    MenuOption.addToQueue,
                    MenuOption.downloadEpisode,
                    MenuOption.shareEpisode
                )

                // The new adapter gets position -1, so deleting again from it skips the Downloads
                // screen refresh.
                var adapter = MenuAdapter(
                    menuArray,
                    functionArray,
                    null,
                    givenEpisode,
                    givenEpisode!!.episodePodcast,
                    menuLayout,
                    menuList,
                    callingActivity,
                    -1
                )

                // Setting a new adapter on the same list swaps the menu in place, without closing
                // the sheet or activity. The layout manager is reset with it.
                menuList.adapter =
                    adapter
                menuList.layoutManager =
                    LinearLayoutManager(context)


                menuList.adapter!!.notifyDataSetChanged()
            }

            // Asks for confirmation in a dialog. Yes sends a Delete for the playlist with second
            // value 0 and finishes the host when the call returns; No only finishes the host.
            MenuOption.deletePlaylist -> {
                val layoutInflater = LayoutInflater.from(currentActivity)

                val dialogLayout = layoutInflater.inflate(
                    R.layout.dialog_delete_playlist,
                    null
                )

                val layoutInflaterTitle =
                    LayoutInflater.from(currentActivity)
                val dialogLayoutTitle = layoutInflaterTitle.inflate(
                    R.layout.dialog_custom_title,
                    null
                )
                val customTitle =
                    dialogLayoutTitle.findViewById<TextView>(R.id.customtitlebar)
                customTitle.text = context!!.getString(R.string.watch_out)


                val builder =
                    AlertDialog.Builder(currentActivity!!)
                        .setCustomTitle(dialogLayoutTitle).setView(dialogLayout)

                val organizationsDialog = builder.create()
                organizationsDialog.show()

                dialogLayout.findViewById<Button>(R.id.yesBtn)
                    .setOnClickListener {
                        organizationsDialog.cancel()
                        APICallsV2.General.accessUserData(FuelCallMethod.Delete, customPlaylist = Pair(givenPlaylist!!, 0), callback = { _, _, _, _ ->
                            callingActivity?.finish()
                        })
                        // Set right after the request is sent, not when it completes, so the home
                        // page refreshes even if the delete fails.
                        TempMemory.shouldRefreshHomePage = true
                    }


                dialogLayout.findViewById<Button>(R.id.noBtn)
                    .setOnClickListener {
                        organizationsDialog.cancel()
                        callingActivity!!.finish()
                    }
            }

            // Finishes the host, then opens the share menu for the podcast with shareType 0.
            // sharePodcastWithView uses 1.
            MenuOption.sharePodcast -> {
                callingActivity!!.finish()
                val intent = Intent(context, AdvancedMenuActivity::class.java)
                intent.putExtra(KEY_PROVIDER, givenPodcast)
                intent.putExtra("shareType", 0)
                intent.putExtra("isShareMenu", true)
                context!!.startActivity(intent)
            }

            MenuOption.shareInstagram -> {

                // Glide loads the image in the background. The permission check comes after
                // loading, so below Android 10 a denied permission drops the share and only asks
                // for it.
                Glide.with(context!!).asBitmap().load(givenEpisode!!.episodeImageUrl)
                    .into(object : SimpleTarget<Bitmap>() {


                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                                ActivityCompat.checkSelfPermission(
                                    currentActivity!!,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ) !=
                                PackageManager.PERMISSION_GRANTED)
                                ActivityCompat.requestPermissions(
                                    currentActivity!!,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    1
                                )
                            else{

                                // The window's full pixel size sets the size of the background, so
                                // the shared image matches the device screen.
                                var displayMetrics =  DisplayMetrics();
                                currentActivity!!.getWindowManager().getDefaultDisplay().getMetrics(
                                    displayMetrics
                                );

                                val width = displayMetrics.widthPixels
                                val height = displayMetrics.heightPixels

                                // Helper makes a blank background of that size, then centers the
                                // episode cover on it together with the episode name and author.
                                val overlayBitmap = Helper.createEmptyBackground(width,height)

                                var newSelectedBitmap = Helper.bitmapOverlayToCenter(overlayBitmap,resource,context!!,givenEpisode!!.episodeName,givenEpisode!!.episodeAuthor)
                                val bytes = ByteArrayOutputStream()
                                newSelectedBitmap!!.compress(Bitmap.CompressFormat.JPEG,100,bytes)



                                // Saves the composed bitmap into the shared MediaStore images with
                                // a random name. A null result returns without sharing anything.
                                val path: String =
                                    MediaStore.Images.Media.insertImage(
                                        context!!.contentResolver,
                                        newSelectedBitmap,
                                        UUID.randomUUID().toString() + ".png",
                                        "drawing"
                                    ) ?: return

                                val uri = Uri.parse(path)

                                // Builds the story-share intent: the saved image's URI, an image
                                // MIME type, and read access given both as an intent flag and by
                                // an explicit grant to the target package. Setting the package
                                // sends the intent straight to that app, so no chooser appears.
                                val intent = Intent("com.instagram.share.ADD_TO_STORY")
                                intent.setDataAndType(uri, "image/*")
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                intent.setPackage("com.instagram.android")
                                currentActivity!!.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                currentActivity!!.startActivity(intent)
                            }
                        }
                    })

            }

            // Builds the episode's web link from its ID and puts it on the clipboard as plain text
            // under the label "UUID". No message confirms the copy.
            MenuOption.copyLink -> {
                val episodeLink = "https://podcasts.example/episodes/id/${givenEpisode!!.episodeID}"
                val clipboard = currentActivity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("UUID", episodeLink)
                clipboard.setPrimaryClip(clip)
            }

            // Starts a player-engine timer of 300000 ms (5 × 60 × 1000) that ticks every 1000 ms,
            // then finishes the host if there is one. With no host the method just returns.
            MenuOption.fiveMinSleep -> {
                AudioPlayerV2Engine.timer(300000L, 1000L, false).start()
                if (callingActivity == null) return
                callingActivity!!.finish()
            }

            // 600000 ms is 10 × 60 × 1000, a ten-minute timer with one-second ticks.
            MenuOption.tenMinSleep -> {
                AudioPlayerV2Engine.timer(600000L, 1000L, false).start()
                if (callingActivity == null) return
                callingActivity!!.finish()
            }

            // 900000 ms is 15 × 60 × 1000, a fifteen-minute timer.
            MenuOption.fifteenMinSleep -> {
                AudioPlayerV2Engine.timer(900000L, 1000L, false).start()
                if (callingActivity == null) return
                callingActivity!!.finish()
            }

            // 1800000 ms is 30 × 60 × 1000, a thirty-minute timer.
            MenuOption.thirtyMinSleep -> {
                AudioPlayerV2Engine.timer(1800000L, 1000L, false).start()
                if (callingActivity == null) return
                callingActivity!!.finish()
            }

            // 3600000 ms is 60 × 60 × 1000, a one-hour timer.
            MenuOption.sixtyMinSleep -> {
                AudioPlayerV2Engine.timer(3600000L, 1000L, false).start()
                if (callingActivity == null) return
                callingActivity!!.finish()
            }
            // Only sets the engine's cancel flag. No timer object is touched here, then the host
            // is finished if present.
            MenuOption.endSleepTimer -> {
                AudioPlayerV2Engine.isSleepTimeCancelled = true
                if (callingActivity == null) return
                callingActivity!!.finish()
            }

            // Guests get a message. Signed-in users toggle the favorite for the episode, then the
            // menu is rebuilt so its like label matches the state now in Realm.
            MenuOption.like -> {

                if (!TempMemory.isGuest) {
                    if (givenEpisode != null)
                        AppFunctions.PlayerFunctions.favoriteOnPressed(givenEpisode)
                    resetRegisteredUserMenu()
                }
                else{
                    createMessage(
                        currentActivity!!,
                        currentActivity!!.getString(R.string.oh_oh),
                        currentActivity!!.getString(R.string.string_message_guest)
                    )
                }

            }
            // Toggles the subscription, based on the isFollowed flag that setIcon or
            // updateFollowText set when the row was drawn. Following and unfollowing both edit the
            // cached subscriptions playlist first and then send it whole to the server.
            MenuOption.follow -> {


                // Stays Post only when no cached subscriptions playlist existed; both other paths
                // switch to Put.
                var operationType = FuelCallMethod.Post


                if (!TempMemory.isGuest) {

                    // Unfollow path: the flag is set and a cached list exists.
                    if (AppFunctions.PodcastFunctions.isFollowed && APIMemoryV2.userSubscriptionsPlaylist != null) {
                        AppFunctions.PodcastFunctions.isFollowed = false

                        // Removes the first cached podcast whose ID matches the given podcast. The
                        // break stops iterating a list that has just been changed.
                        for (podcast in APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!) {
                            if (podcast.podcastID == givenPodcast!!.podcastID) {
                                APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.removeAt(
                                    APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.indexOf(
                                        podcast
                                    )
                                )
                                break
                            }
                        }
                        operationType = FuelCallMethod.Put


                    } else {
                        // Follow path: the flag is set true before any request is sent.
                        AppFunctions.PodcastFunctions.isFollowed = true


                        // With a cached list, the podcast is appended to it and the change is sent
                        // as a Put.
                        if (APIMemoryV2.userSubscriptionsPlaylist != null) {
                            APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.add(
                                givenPodcast!!
                            )
                            operationType = FuelCallMethod.Put
                        } else {
                            // With no cached list, a local playlist with ID -1, titled
                            // Subscriptions and holding just this podcast, is created and stored.
                            // Later follows then take the Put path, while this first one is sent
                            // as a Post.
                            val podcasts = RealmList<Podcast>()
                            podcasts.add(givenPodcast!!)

                            val playlist = Playlist(
                                -1,
                                "Subscriptions",
                                "",
                                0,
                                "",
                                podcasts,
                                0,
                                ""
                            )

                            APIMemoryV2.userSubscriptionsPlaylist = playlist

                        }

                    }

                    // Sends the whole subscriptions playlist with second value 1, where the custom
                    // playlist calls pass 0. The callback is ignored, so the cached list is
                    // already changed whatever the server answers.
                    APICallsV2.General.accessUserData(operationType,
                        customPlaylist = Pair(APIMemoryV2.userSubscriptionsPlaylist!!,1),
                        callback = { _, _, _, _ -> })

                } else{
                    createMessage(
                        currentActivity!!,
                        currentActivity!!.getString(R.string.oh_oh),
                        currentActivity!!.getString(R.string.string_message_guest))
                }
                // Runs for guests too, but it only rebuilds the menu for signed-in users.
                resetRegisteredUserMenu()
                // When the player screen is the engine's current activity, its scrolling list gets
                // a new adapter for the episode at the engine's current index, and the list is
                // redrawn with the new follow state.
                if (AudioPlayerV2Engine.currentActivity is AudioPlayerV2)

                        ((AudioPlayerV2Engine.currentActivity as AudioPlayerV2)
                            .findViewById<View>(R.id.scrollingLayout)
                            .findViewById<View>(R.id.scrollingItemRecyclerView) as RecyclerView)
                            .also {
                            it.adapter = ScrollingAdapter(
                                AudioPlayerV2Engine.episodesToPlay[AudioPlayerV2Engine.currentIndex] as Episode
                            )
                            it.layoutManager = LinearLayoutManager(
                                context, LinearLayoutManager.VERTICAL, false)
                            (it.adapter!!).notifyDataSetChanged()
                        }

            }
            // Finishes the host, then opens the podcast detail screen with givenPodcast.
            MenuOption.goToPodcast -> {
                callingActivity!!.finish()
                val intent1 = Intent(context, ProviderDetailActivity::class.java)
                intent1.putExtra(KEY_PROVIDER, givenPodcast)
                context!!.startActivity(intent1)
            }

            // Adds the episode only when the queue is not empty, is not the history queue, and
            // does not already contain it. Each refused case shows its own message.
            MenuOption.addToQueue -> {

                if (AudioPlayerV2Engine.episodesToPlay.isNotEmpty()) {
                    if (!AudioPlayerV2Engine.isHistory) {
                        if (!AudioPlayerV2Engine.episodesToPlay.contains(givenEpisode)) {
                            val newEpisodeToAdd = ArrayList<Episode>()
                            newEpisodeToAdd.add(givenEpisode!!)
                            // Passes the episode as a one-item list with -1 as the index argument.
                            AudioPlayerV2Engine.addEpisodesToQueue(
                                newEpisodeToAdd,
                                -1,
                                context!!
                            )

                            createMessage(
                                callingActivity!!,
                                context!!.getString(R.string.episode_added),
                                context!!.getString(R.string.episode_added_to_queue)
                            )
                        } else {
                            createMessage(
                                callingActivity!!,
                                context!!.getString(R.string.episode_added),
                                context!!.getString(R.string.episode_already_in_queue)
                            )
                        }

                    } else {
                        createMessage(
                            callingActivity!!,
                            context!!.getString(R.string.change_queue),
                            context!!.getString(R.string.cannot_add_to_history_queue)
                        )
                    }


                } else {
                    createMessage(
                        callingActivity!!,
                        context!!.getString(R.string.no_queue),
                        context!!.getString(R.string.no_queue_ready)
                    )
                }
            }

            // Sets Arabic as the default locale and as the resources' configuration, records the
            // choice, then logs in again as a guest, which recreates the activity with the new
            // language.
            MenuOption.arabicLang -> {

                val myLocale = Locale("ar")
                TempMemory.chosenLanguage = "Arabic"
                Locale.setDefault(myLocale)
                val config = Configuration()
                config.locale = myLocale

                context!!.resources.updateConfiguration(
                    config,
                    context!!.resources.displayMetrics
                )

                loginAsGuest()
            }
            MenuOption.englishLang -> {
                // English sets the default locale and updates the resource configuration, then
                // logs in again as a guest and recreates the activity.
                val myLocale = Locale("en")
                TempMemory.chosenLanguage = "English"
                Locale.setDefault(myLocale)
                val config = Configuration()
                config.locale = myLocale

                context!!.resources.updateConfiguration(
                    config,
                    context!!.resources.displayMetrics
                )

                loginAsGuest()
            }
            else -> {}
        }
    }

    /**
     * Called once a download has started. It rebuilds the episode menu with delete where download
     * was, using plain labels for guests and state-based labels for signed-in users. The new
     * adapter gets position -1.
     */
    private fun updateDownload() {
        var like: String
        var follow: String

        if (TempMemory.isGuest) {
            like = context!!.getString(R.string.like)
            follow = context!!.getString(R.string.string_follow)
        } else{
            like = updateLikeText()
            follow = updateFollowText()
        }
        val menuArray = listOf(
            like, follow, context!!.getString(R.string.go_to_podcast),
            context!!.getString(R.string.add_to_queue),
            context!!.getString(R.string.string_delete),
            context!!.getString(R.string.share_episode)
        )
        val functionArray = listOf(
            MenuOption.like,
            MenuOption.follow,
            MenuOption.goToPodcast,
            MenuOption.addToQueue,
            MenuOption.deleteEpisode,
            MenuOption.shareEpisode
        )

        var adapter = MenuAdapter(
            menuArray,
            functionArray,
            null,
            givenEpisode,
            givenEpisode!!.episodePodcast,
            menuLayout,
            menuList,
            callingActivity,
            -1
        )

        menuList.adapter = adapter
        menuList.layoutManager = LinearLayoutManager(context)
        menuList.adapter!!.notifyDataSetChanged()
    }

    /**
     * Rebuilds the episode menu after a like or follow, for signed-in users only. The fifth option
     * is delete when Realm marks the episode downloaded, else download. Labels are read from the
     * engine's current activity, which must be non-null.
     */
    private fun resetRegisteredUserMenu() {

        val like = context!!.getString(R.string.like)
        val follow = context!!.getString(R.string.string_follow)

        if (!TempMemory.isGuest) {
            val likeNew = updateLikeText()
            val followNew = updateFollowText()

            if (givenEpisode != null && givenEpisode.episodeID == givenEpisode.episodeID) {
                val menuArray = listOf<String>()
                val functionArray = listOf<MenuOption>()

                val menuArray2 :List<String>
                val functionArray2 :List<MenuOption>

                // Realm's downloaded flag for the episode decides between the delete and download
                // variants.
                val downloaded = RealmManager.SpecialOperations.getIfDownloaded(givenEpisode.episodeID)

                if (downloaded) {
                     menuArray2 = CollectionUtils.listOf(
                        likeNew, followNew, AudioPlayerV2Engine.currentActivity!!.getString(R.string.go_to_podcast),
                        AudioPlayerV2Engine.currentActivity!!.getString(R.string.add_to_queue),
                        AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_delete),
                         AudioPlayerV2Engine.currentActivity!!.getString(R.string.share_episode)
                    )
                     functionArray2 = CollectionUtils.listOf(
                        MenuOption.like,
                        MenuOption.follow,
                        MenuOption.goToPodcast,
                        MenuOption.addToQueue,
                        MenuOption.deleteEpisode,
                        MenuOption.shareEpisode
                    )
                } else{
                     menuArray2 = CollectionUtils.listOf(
                        likeNew, followNew, AudioPlayerV2Engine.currentActivity!!.getString(R.string.go_to_podcast),
                        AudioPlayerV2Engine.currentActivity!!.getString(R.string.add_to_queue),
                        AudioPlayerV2Engine.currentActivity!!.getString(R.string.download_episode),
                        AudioPlayerV2Engine.currentActivity!!.getString(R.string.share_episode)
                    )
                     functionArray2 = CollectionUtils.listOf(
                        MenuOption.like,
                        MenuOption.follow,
                        MenuOption.goToPodcast,
                        MenuOption.addToQueue,
                        MenuOption.downloadEpisode,
                        MenuOption.shareEpisode
                    )
                }

                // The new adapter keeps the same sheet, list and host, with position -1.
                val adapter2 = MenuAdapter(
                    menuArray2,
                    functionArray2,
                    null,
                    givenEpisode,
                    givenEpisode.episodePodcast,
                    menuLayout,
                    menuList,
                    callingActivity,
                    -1
                )
                menuList.adapter =
                    adapter2

                menuList.layoutManager =
                    LinearLayoutManager(context)

                menuList.adapter!!.notifyDataSetChanged()
            }
        }

    }

    /**
     * Returns "liked" when Realm marks the episode favorited, else "like". Signed-in users need a
     * non-null givenEpisode, and the strings come from the engine's current activity, not from
     * context.
     */
    private fun updateLikeText(): String {
        val newTitle = if (!TempMemory.isGuest) {
            if (RealmManager.SpecialOperations.getIfFavorited(givenEpisode!!.episodeID))
                AudioPlayerV2Engine.currentActivity!!.getString(R.string.liked)
            else AudioPlayerV2Engine.currentActivity!!.getString(R.string.like)
        } else{
            AudioPlayerV2Engine.currentActivity!!.getString(R.string.like)
        }

        return newTitle
    }

    /**
     * Repeats the follow scan of setIcon for the label: it clears the shared flag and, on the
     * first match, sets it and returns "following". Example: with subscriptions holding IDs 3 and
     * 7 and an episode whose podcast is 3, it returns the following label and leaves the flag
     * true; with no cached list it returns the follow label.
     */
    private fun updateFollowText(): String {
        AppFunctions.PodcastFunctions.isFollowed = false
        val newTitle = if (APIMemoryV2.userSubscriptionsPlaylist != null) {

            APIMemoryV2.userSubscriptionsPlaylist!!.playlistPodcasts!!.forEach {
                if (it.podcastID == givenPodcast?.podcastID || it.podcastID == givenEpisode?.episodePodcast?.podcastID) {
                    AppFunctions.PodcastFunctions.isFollowed = true
                    return AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_following)
                }
            }
            if (AppFunctions.PodcastFunctions.isFollowed)
                AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_following)
            else AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_follow)
        } else AudioPlayerV2Engine.currentActivity!!.getString(R.string.string_follow)

        return newTitle
    }


    /**
     * Runs only for an adapter built with a real position whose host is DownloadsActivity. It then
     * puts the recomputed download size into the size text on the UI thread.
     */
    private fun updateDataOnScreen() {
        if (position != -1)
            if (callingActivity is DownloadsActivity)
                (callingActivity as DownloadsActivity).runOnUiThread {
                    (callingActivity as DownloadsActivity).findViewById<TextView>(R.id.fileSizeTextView).text =
                        (callingActivity as DownloadsActivity).updateDownloadSize()
                }
    }

    /**
     * The row count comes from the labels alone.
     */
    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Collects titles and playlists from every customPlaylist entry into two lists filled in step,
     * so a tapped index maps a title to its playlist. Example: entries holding playlists A and B
     * give titles [A, B], and tapping index 1 picks B.
     */
    fun createDialogWithOptions() {

        var customPlaylists = ArrayList<String>()
        val playlistOptions = ArrayList<Playlist>()

        APIMemoryV2.currentSessionData.forEach {
            if (it.second.second == HomeViewDataType.customPlaylist){
                (it.first as ArrayList<Playlist>).forEach {

                    customPlaylists.add(it.playlistTitle)
                    playlistOptions.add(it)

                }
            }
        }

        // Uses the platform AlertDialog with the adapter's context. setItems shows the titles as a
        // tappable list.
        val builder = android.app.AlertDialog.Builder(context!!)
        builder.setTitle(context!!.getString(R.string.string_podcast_add_question))

        val theArray = customPlaylists.toTypedArray()
        builder.setItems(theArray){
                dialogInterface: DialogInterface, i: Int ->

            var chosenPlaylist: Playlist? = null
            // The tapped index i is looked up in the playlists collected alongside the titles.
            chosenPlaylist = playlistOptions[i]
            // A podcast already in the playlist is not added again. Otherwise it is added to the
            // cached playlist before the Put is sent. The request then carries the updated list,
            // and the second pair value is 0.
            if (chosenPlaylist!!.playlistPodcasts!!.any { it.podcastID == givenPodcast!!.podcastID }) return@setItems
            chosenPlaylist!!.playlistPodcasts!!.add(givenPodcast!!)

            APICallsV2.General.accessUserData(FuelCallMethod.Put, customPlaylist = Pair(chosenPlaylist!!,0), callback = { _, _, _, _ -> })

        }

        builder.create().show()
    }

    /**
     * The guest flag is set before the login call. Returned objects are stored in Realm, and main
     * data is fetched before the activity is recreated on the UI thread. A failed login recreates
     * it at once, so the language choice shows again to be tried anew.
     */
    fun loginAsGuest() {
        TempMemory.isGuest = true
        // Returned objects are saved to Realm before the status is checked, so they are saved even
        // when the login reports failure.
        APICallsV2.Post.loginUser { status, airship, token, list ->
            list?.forEach {
                RealmManager.Public.setObject(it)
            }
            if (status)
                // The fetch callback ignores its arguments, so the activity is recreated whatever
                // the fetch returns.
                APICallsV2.Post.curateMainDataDynamically { _, _, _, _ ->
                    currentActivity!!.runOnUiThread { currentActivity!!.recreate() }
                }
            else currentActivity!!.runOnUiThread { currentActivity!!.recreate() }
        }
    }
}

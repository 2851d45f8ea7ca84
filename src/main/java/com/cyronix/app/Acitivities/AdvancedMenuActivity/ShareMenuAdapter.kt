/*
 * Shows a bottom-sheet list of share targets and sends a link or an image for the given episode,
 * podcast or playlist to the app the user taps. onCreateViewHolder captures the parent's context
 * and builds the share URL. onBindViewHolder pairs each label in mItems with the MenuOption at the
 * same index and routes taps to handleButton, which dismisses the sheet, launches the target and
 * reports the share through logAnalytics. context, url, name and author are mutable fields that
 * earlier steps fill for later ones, so setIcon and handleButton only work after
 * onCreateViewHolder has run.
 */
package com.cyronix.app.Acitivities.AdvancedMenuActivity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.cyronix.app.R
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.MenuOption
import com.flurry.android.FlurryAgent
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast

import java.io.ByteArrayOutputStream
import java.util.UUID

import org.json.JSONObject

/**
 * mItems and itemFunctions are parallel lists: the item count comes from mItems alone, so
 * itemFunctions must have at least as many entries or binding throws IndexOutOfBoundsException.
 * passedType ends up only in playlist and podcast URLs. callingActivity is nullable here, but
 * almost every share action dereferences it with !!, so those actions need a non-null activity.
 */
class ShareMenuAdapter(mItems: List<String>,
                       itemFunctions: List<MenuOption>,
                       givenPlaylist: Playlist? = null,
                       givenEpisode: Episode? = null,
                       givenPodcast: Podcast? = null,
                       menuLayout: BottomSheetDialog?,
                       callingView: View,
                       callingActivity: Activity? = null,
                       passedType: Int = 0,
                       private val position:Int
) : RecyclerView.Adapter<ShareMenuAdapter.ViewHolder>() {
    private val mItems : List<String> = mItems
    /**
     * Stays null until the first onCreateViewHolder call sets it from the parent view group;
     * setIcon and handleButton force-unwrap it.
     */
    var context: Context? = null
    private val givenPlaylist: Playlist? = givenPlaylist
    private val givenEpisode: Episode? = givenEpisode
    var category: Category? = null
    private val givenPodcast: Podcast? = givenPodcast
    private val menuLayout: BottomSheetDialog? = menuLayout
    /**
     * Used for the storage-permission check, the share dialogs, the clipboard service and the
     * finish() calls that close the screen after most shares.
     */
    var currentActivity: Activity? = callingActivity
    private val itemFunctions = itemFunctions
    private val callingView:View = callingView
    var theView: View? = null
    /**
     * Rebuilt on every onCreateViewHolder call; if no episode, playlist or podcast was given it
     * keeps its initial value.
     */
    var url :String = ""
    /**
     * name and author are written only by the Instagram branch of handleButton, which passes them
     * to the story image overlay.
     */
    var name:String = ""
    var author:String = ""
    var source:String = ""
    private val passedType = passedType

    /**
     * Only the most recently inflated row is kept in theView. The URL is chosen with episode
     * first, then playlist, then podcast, so when several are given the first non-null one wins.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)
        theView = inflater.inflate(R.layout.item_share_menu, parent, false)
        theView!!.clipToOutline = true

        // For episodeID 7 this gives ".../episodes/id/7", with no type segment, unlike the
        // playlist and podcast URLs.
        if(givenEpisode != null){
            url = "https://share.example/episodes/id/" + givenEpisode!!.episodeID
        }else if(givenPlaylist != null){
            // For playlistID 42 and passedType 1 this gives ".../shared-playlists/id/42/type/1".
            url = "https://share.example/shared-playlists/id/" + givenPlaylist!!.playlistID + "/type/" + passedType
        }else if(givenPodcast != null){
            url = "https://share.example/shared-podcasts/id/" + givenPodcast!!.podcastID + "/type/" + passedType
        }

        return ViewHolder(theView!!)
    }

    /**
     * The click listener captures the position passed at bind time and uses it to pick the
     * MenuOption from itemFunctions.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val image = viewHolder.shareMenuImage
        val name = viewHolder.shareToAppName

        name.text = mItems[position]
        image.setImageDrawable(setIcon(itemFunctions[position]))

        viewHolder.itemView.setOnClickListener {
            Log.i("[Sharing]", "Menu item clicked")
            handleButton(itemFunctions[position])
        }
        // The ImageButton consumes its own taps, so they would never reach the row listener;
        // forwarding them with performClick sends both the icon and the row through the same
        // logging and handleButton path.
        image.setOnClickListener {
            viewHolder.itemView.performClick()
        }
    }

    /**
     * Based on mItems only; itemFunctions is never measured.
     */
    override fun getItemCount(): Int {
        return mItems.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var shareMenuImage: ImageButton = itemView.findViewById(R.id.shareMenuImage)
        var shareToAppName: TextView = itemView.findViewById(R.id.shareToAppName)
    }

    /**
     * Maps each share option to its menu icon; any other MenuOption falls back to the launcher
     * icon. Needs context, so it works only after onCreateViewHolder.
     */
    fun setIcon(functionType: MenuOption): Drawable{
        return when (functionType) {
            MenuOption.shareInstagram -> {
                context!!.getDrawable(R.mipmap.share_menu_instagram)!!
            }
            MenuOption.shareFacebook -> {
                context!!.getDrawable(R.mipmap.share_menu_facebook)!!
            }
            MenuOption.shareMessenger -> {
                context!!.getDrawable(R.mipmap.share_menu_messenger)!!
            }
            MenuOption.shareTwitter -> {
                context!!.getDrawable(R.mipmap.share_menu_twitter)!!
            }
            MenuOption.shareWhatsapp -> {
                context!!.getDrawable(R.mipmap.share_menu_whatsapp)!!
            }
            MenuOption.shareMessage -> {
                context!!.getDrawable(R.mipmap.share_menu_message)!!
            }
            MenuOption.copyLink -> {
                context!!.getDrawable(R.mipmap.share_menu_link)!!
            }
            MenuOption.shareMore -> {
                context!!.getDrawable(R.mipmap.share_menu_more)!!
            }
            else -> {
                context!!.getDrawable(R.mipmap.ic_launcher)!!
            }
        }

    }

    /**
     * Dismisses the sheet and makes callingView fully opaque again before running the chosen
     * action. The link-based branches send url; most of them finish currentActivity after starting
     * the target, but Instagram and copy-link leave the screen open.
     */
    fun handleButton(function: MenuOption){
        menuLayout?.dismiss()
        callingView.alpha = 1f

        when(function){
            MenuOption.shareInstagram ->{
                // Picks the image and caption from the given item in the order episode, podcast,
                // playlist; podcasts and playlists get an empty author.
                var bitmapUrl = ""

                if(givenEpisode != null){
                    bitmapUrl = givenEpisode!!.episodeImageUrl
                    name = givenEpisode!!.episodeName
                    author = givenEpisode!!.episodeAuthor
                }else if(givenPodcast != null){
                    bitmapUrl = givenPodcast!!.podcastImageURl
                    name = givenPodcast!!.podcastName
                    author = ""
                }else if(givenPlaylist != null){
                    bitmapUrl = givenPlaylist!!.playlistImageURL
                    name = givenPlaylist!!.playlistTitle
                    author = ""
                }

                // Glide loads the bitmap asynchronously, so handleButton returns and logAnalytics
                // runs right after the request starts, before the image arrives or any permission
                // answer.
                Glide.with(context!!)
                    .asBitmap()
                    .load(bitmapUrl)
                    .into(object : SimpleTarget<Bitmap?>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            glideAnimation: Transition<in Bitmap?>?
                        ) {
                            // Below Android 10, without the permission, this branch only requests
                            // it with request code 1. The image is not shared, so the user has to
                            // tap Instagram again after granting.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                                ActivityCompat.checkSelfPermission(
                                    currentActivity!!,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {

                                ActivityCompat.requestPermissions(
                                    currentActivity!!,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    1)
                            }else{

                                // The background is sized to the full screen, and the item image
                                // is centred on it together with name and author.
                                val displaymetrics = DisplayMetrics()
                                currentActivity!!.windowManager.defaultDisplay.getMetrics(displaymetrics)

                                val screenWidth = displaymetrics.widthPixels
                                val screenHeight = displaymetrics.heightPixels

                                val backgroundBitmap = Helper.createEmptyBackground(screenWidth, screenHeight)

                                var combinedBitmap = Helper.bitmapOverlayToCenter(backgroundBitmap, resource, context!!, name, episodeAuthor = author)

                                val bytes = ByteArrayOutputStream()
                                combinedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                                // insertImage returns null when the image cannot be stored; the
                                // elvis operator then leaves onResourceReady without starting
                                // Instagram.
                                var path = MediaStore.Images.Media.insertImage(context!!.contentResolver, combinedBitmap, UUID.randomUUID().toString()+".png", "drawing") ?: return
                                val bmpUri = Uri.parse(path)
                                val intent = Intent(
                                    "com.instagram.share.ADD_TO_STORY"
                                )
                                // Read access is granted twice: through the intent flag and by an
                                // explicit grant to the Instagram package for the content URI.
                                intent.setDataAndType(bmpUri, "image/*")
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                intent.setPackage("com.instagram.android")
                                currentActivity!!.grantUriPermission(
                                    "com.instagram.android", bmpUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                                context!!.startActivity(intent)

                            }
                        }
                    })
                logAnalytics("Instagram")
            }

            // Builds link content from url and opens the Facebook share dialog over
            // currentActivity.
            MenuOption.shareFacebook ->{

                val content = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build()

                ShareDialog.show(currentActivity!!, content)
                logAnalytics("Facebook")
                currentActivity!!.finish()
            }
            // Same link content as the Facebook branch, but shown in the Messenger dialog.
            MenuOption.shareMessenger ->{
                val content = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build()

                MessageDialog.show(currentActivity!!, content)
                logAnalytics("Messenger")
                currentActivity!!.finish()
            }
            MenuOption.shareTwitter ->{
                val i = Intent(Intent.ACTION_VIEW)
                val parameters = "text=&url="
                i.data = Uri.parse("https://twitter.com/intent/tweet?$parameters" + Uri.encode(url))
                context!!.startActivity(i)
                logAnalytics("Twitter")
                currentActivity!!.finish()
            }
            MenuOption.shareWhatsapp ->{
                val i = Intent(Intent.ACTION_VIEW)
                // Relies on the WhatsApp URL scheme; the encoded link becomes the message text.
                i.data = Uri.parse("whatsapp://send?text=" + Uri.encode(url))
                context!!.startActivity(i)

                logAnalytics("Whatsapp")
                currentActivity!!.finish()
            }
            MenuOption.shareMessage ->{


                // "smsto:" has no recipient, so the SMS app asks the user for one and pre-fills
                // the body with url.
                val uri = Uri.parse("smsto:")
                val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
                    // "sms_body" is read by the sms application
                    putExtra("sms_body",url)
                }
                context!!.startActivity(intent)
                logAnalytics("SMS")
                currentActivity!!.finish()
            }

            // Puts url on the clipboard as plain text and confirms it with a message; the activity
            // stays open.
            MenuOption.copyLink ->{
                val clipboardManager = currentActivity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("UUID", url)
                clipboardManager.setPrimaryClip(clipData)
                logAnalytics("Copy link")
                createMessage(currentActivity!!, "Copied", "Link copied to clipboard")
            }

            MenuOption.shareMore ->{
                // Builds the message from string resources; url is appended straight after
                // come_join_me with no added space. If no item was given, an empty message is
                // sent.
                var message = ""
                if(givenEpisode != null){
                    message = context!!.getString(R.string.hey_im_listening_notice) + " " +
                            givenEpisode!!.episodeName + " " +
                            context!!.getString(R.string.string_by) + " " +
                            givenEpisode!!.episodeAuthor + " " +
                            context!!.getString(R.string.on_cyronix) + "\n" +
                            context!!.getString(R.string.come_join_me) +
                            url + "\n" +
                            context!!.getString(R.string.torvirel_hashtag)
                }else if(givenPodcast != null){
                    message = context!!.getString(R.string.hey_im_listening_notice) + " " +
                            givenPodcast!!.podcastName + " " +
                            context!!.getString(R.string.on_cyronix) + "\n" +
                            context!!.getString(R.string.come_join_me) +
                            url + "\n" +
                            context!!.getString(R.string.torvirel_hashtag)
                }else if(givenPlaylist != null){
                    message = context!!.getString(R.string.hey_im_listening_notice) + " " +
                            givenPlaylist!!.playlistParentCategoryName + " " +
                            context!!.getString(R.string.on_cyronix) + "\n" +
                            context!!.getString(R.string.come_join_me) +
                            url + "\n" +
                            context!!.getString(R.string.torvirel_hashtag)
                }

                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, message)
                FlurryFunctions.sendFlurryEvent(context!!, "[Android] Shared Episode")
                logAnalytics("Cross platform/ Share more")

                shareIntent.type = "text/plain"
                // Needed because the intent is started through context, which is not guaranteed to
                // be an activity.
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context!!.startActivity(shareIntent)
                currentActivity!!.finish()
            }
            else ->{

            }
        }

    }

    //Logs some data to analytics when the user shares something
    //Mixpanel/Flurry
    fun logAnalytics(via: String){
        // Sends analytics only when logging is enabled in developer options and the user is not a
        // guest. Every event carries the user ID and email. The branch below adds the channel and
        // the item ID, and sends the same event name to Flurry and Mixpanel, for example "Shared
        // episode via Twitter".
        if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest){
            var userSettings = RealmManager.Get.UserPreferences.userCredentials
            // Sets the Flurry user ID before the event, so the event is linked to the signed-in
            // user.
            FlurryAgent.setUserId(userSettings.userID.toString())

            // Receives context without !!, unlike the Flurry calls below, which force-unwrap it.
            val mixpanel: MixpanelAPI = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
            val props = JSONObject()

            props.put("User", userSettings.userID.toString())
            props.put("Email", userSettings.userEmail)


            // Checks the items in the same order as handleButton (episode, podcast, playlist), so
            // one share produces exactly one event, or none if no item was given.
            if(givenEpisode != null) {
                var paramMap = mapOf<String, String>(
                        Pair("User", userSettings.userID.toString()),
                        Pair("Email", userSettings.userEmail),
                        Pair("Channel", "Episode"),
                        Pair("Episode ID", givenEpisode!!.episodeID.toString())
                )
                FlurryFunctions.sendFlurryEventWithParams(context!!, "Shared episode via $via", paramMap)

                props.put("Channel", "Episode")
                props.put("Episode ID", givenEpisode!!.episodeID.toString())

                mixpanel.track("Shared episode via $via", props)

            }else if(givenPodcast != null) {
                var paramMap = mapOf<String, String>(
                        Pair("User", userSettings.userID.toString()),
                        Pair("Email", userSettings.userEmail),
                        Pair("Channel", "Podcast"),
                        Pair("Podcast ID", givenPodcast!!.podcastID.toString())
                )
                FlurryFunctions.sendFlurryEventWithParams(context!!, "Shared podcast via $via", paramMap)

                props.put("Channel", "Podcast")
                props.put("Podcast ID", givenPodcast!!.podcastID.toString())

                mixpanel.track("Shared podcast via $via", props)

            }else if(givenPlaylist != null) {
                var paramMap = mapOf<String, String>(
                        Pair("User", userSettings.userID.toString()),
                        Pair("Email", userSettings.userEmail),
                        Pair("Channel", "Playlist"),
                        Pair("Playlist ID", givenPlaylist!!.playlistID.toString())
                )
                FlurryFunctions.sendFlurryEventWithParams(context!!, "Shared playlist via $via", paramMap)

                props.put("Channel", "Playlist")
                props.put("Playlist ID", givenPlaylist!!.playlistID.toString())

                mixpanel.track("Shared playlist via $via", props)
            }
        }
    }
}

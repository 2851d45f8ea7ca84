/*
 * Builds and posts the episode player's notification, with collapsed and expanded custom
 * RemoteViews whose buttons send Intent actions to NotificationService. configureNotification
 * stores the episode title, author and artwork URL and calls showBigContentMusicPlayer. That
 * method rebuilds both views, wires their buttons and text, builds the Notification, then loads
 * the artwork in the background and colors the views from the artwork's dominant palette color
 * before posting. pauseNotificaton and playNotification change the player's playWhenReady and
 * redraw through updateNotification, which relies on the context saved by an earlier build. Every
 * post and cancel uses the one id NOTIFICATION_ID_BIG_CONTENT, so each new post replaces the
 * previous notification.
 */
package com.cyronix.app.Notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RemoteViews

import androidx.palette.graphics.Palette

import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.SplashActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.AppFunctions
import com.cyronix.app.R
import com.cyronix.app.Widget.CyronixWidget
import com.jaychang.sa.Initializer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Keeps one notification's state between rebuilds. The text, artwork URL, views and last built
 * Notification are fields, so the play and pause methods can redraw without the caller supplying
 * them again.
 */
class NotificationGenerator(var notificationIntentClass: Class<*> = HomeActivity::class.java) {
    /**
     * Assigned only inside getNotificationBuilder. The artwork callbacks dereference it with !!,
     * which works because showBigContentMusicPlayer always calls the builder before it subscribes.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * Channel id used on Android O and later. Once the system has created a channel, the app can
     * no longer change that channel's importance or sound settings.
     */
    private val channelId = "com.cyronix.app.player"
    private var description = ""
    var notificationTitle = "Title"
    private var notificationAuthor = "Author"
    /**
     * Artwork URL passed to getBitmapSingle. It stays empty until configureNotification sets it.
     */
    private var notificationIconString = ""
    /**
     * Both views are recreated on every showBigContentMusicPlayer call, so a tint from an earlier
     * palette never carries over into a new build.
     */
    var bigView: RemoteViews? = null
    var smallView: RemoteViews? = null

    /**
     * The last built Notification. updateNotification does nothing while this is null, so no
     * redraw happens before the first build.
     */
    var notification: Notification? = null
    /**
     * Saved by showBigContentMusicPlayer. pauseNotificaton and playNotification dereference it
     * with !!, so a build must have run before either is called.
     */
    var currentContext: Context? = null
    /**
     * Body text color of the last dominant swatch, used to tint every control icon. It is 0 until
     * a palette has been read.
     */
    var currentTextColor = 0

    /**
     * Cached so the channel is created at most once per instance.
     */
    private var notificationChannel:NotificationChannel? = null

    /**
     * Disposed before each new artwork load, so a slower earlier load cannot later post over a
     * newer build.
     */
    private var artworkDisposable: Disposable? = null

    /**
     * Rebuilds everything from scratch, in this order: the views, then setListeners for buttons
     * and text, then the Notification, then the artwork load. The notification is posted only from
     * the load's success or error callback, never directly by this method.
     */
    fun showBigContentMusicPlayer(context: Context) {
        smallView = RemoteViews(context.packageName, R.layout.status_bar)
        bigView = RemoteViews(context.packageName, R.layout.status_bar_expanded)
        currentContext = context
        // The collapsed view shows status_bar_icon and hides the album art. The artwork later goes
        // into status_bar_icon on the small view and into status_bar_album_art on the big view.
        smallView!!.setViewVisibility(R.id.status_bar_icon, View.VISIBLE)
        smallView!!.setViewVisibility(R.id.status_bar_album_art, View.GONE)
        setListeners(bigView!!, smallView!!, context)
        // This local shadows the notificationTitle field. The builder's standard title is the app
        // string, while the episode title reaches the user through the custom views filled in
        // setListeners.
        val notificationTitle = context.getString(R.string.string_torvirel)
        val notificationText = "Torvirel"
        val iconId = R.mipmap.ic_notification_logo
        val notificationTicker = "Illustrate how a big content notification can be created."

        val builder = getNotificationBuilder(context, notificationTitle, notificationText, iconId, notificationTicker)
        // On N and later the builder takes the custom views directly. On older versions they are
        // assigned to the built Notification's contentView and bigContentView fields instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomBigContentView(bigView)
            builder.setCustomContentView(smallView)
            notification = builder.build()
        } else {
            notification = builder.build()
            notification!!.contentView = smallView
            notification!!.bigContentView = bigView
        }

        // A current activity must exist, because of the !! below. The subscription is made on its
        // UI thread, and results are delivered on the main thread, so every RemoteViews edit and
        // notify call runs there.
        val currentActivity = AudioPlayerV2Engine.currentActivity

        // Load the episode artwork off the main thread, then color the views from its palette
        currentActivity!!.runOnUiThread {
            artworkDisposable?.dispose()
            artworkDisposable = AppFunctions.EpisodeFunctions.getBitmapSingle(notificationIconString).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { bitmap ->
                        Log.i("CyronixNotification", "Bitmap loaded")

                        // Artwork whose palette has no dominant swatch (all white or all black,
                        // say) is posted uncolored, as when loading fails.
                        val palette = Palette.from(bitmap!!).generate()
                        if (palette.dominantSwatch == null) {
                            notificationManager!!.notify(NOTIFICATION_ID_BIG_CONTENT, notification)
                            return@subscribe
                        }

                        // Palette picks bodyTextColor to stay readable against the swatch's rgb,
                        // which becomes the background below.
                        currentTextColor = palette.dominantSwatch!!.bodyTextColor
                        bigView!!.setTextColor(R.id.status_bar_author_name, palette.dominantSwatch!!.bodyTextColor)
                        bigView!!.setTextColor(R.id.status_bar_app_name, palette.dominantSwatch!!.bodyTextColor)
                        bigView!!.setTextColor(R.id.status_bar_title_name, palette.dominantSwatch!!.bodyTextColor)
                        smallView!!.setTextColor(R.id.status_bar_title_name, palette.dominantSwatch!!.bodyTextColor)
                        smallView!!.setTextColor(R.id.status_bar_author_name, palette.dominantSwatch!!.bodyTextColor)

                        val inflater = LayoutInflater.from(context)
                        // The layouts are inflated only to read their root view ids, so the
                        // RemoteViews calls below can target each layout's root with
                        // setBackgroundColor.
                        val view = inflater.inflate(bigView!!.layoutId, null)

                        val inflater1 = LayoutInflater.from(context)
                        val view1 = inflater1.inflate(smallView!!.layoutId, null)

                        bigView!!.setInt(view.id, "setBackgroundColor", palette.dominantSwatch!!.rgb)
                        smallView!!.setInt(view1.id, "setBackgroundColor", palette.dominantSwatch!!.rgb)
                        val rgb = palette.dominantSwatch!!.rgb

                        // The artwork is passed through a GradientTransformation built from the
                        // dominant color. The same result is shown in both views.
                        val bitmap1: Bitmap? = GradientTransformation(rgb).transform(bitmap)

                                            smallView!!.setImageViewBitmap(R.id.status_bar_icon, bitmap1)
                                            bigView!!.setImageViewBitmap(R.id.status_bar_album_art, bitmap1)

                        // The seek and collapse icons are tinted with currentTextColor in both
                        // views. The prev and next icons below are tinted only in the big view.
                        smallView!!.setImageViewBitmap(
                            R.id.status_bar_rewind_15, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                R.mipmap.seek_back,
                                currentTextColor
                            )
                        )
                        smallView!!.setImageViewBitmap(
                            R.id.status_bar_forward_15, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                R.mipmap.seek_forward,
                                currentTextColor
                            )
                        )
                        smallView!!.setImageViewBitmap(
                            R.id.status_bar_collapse, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                R.drawable.apollo_holo_dark_notification_bar_collapse,
                                currentTextColor
                            )
                        )


                        bigView!!.setImageViewBitmap(
                            R.id.status_bar_rewind_15, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                R.mipmap.seek_back,
                                currentTextColor
                            )
                        )
                        bigView!!.setImageViewBitmap(
                            R.id.status_bar_forward_15, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                R.mipmap.seek_forward,
                                currentTextColor
                            )
                        )
                        bigView!!.setImageViewBitmap(
                            R.id.status_bar_collapse, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                R.drawable.apollo_holo_dark_notification_bar_collapse,
                                currentTextColor
                            )
                        )

                        bigView!!.setImageViewBitmap(
                            R.id.status_bar_prev, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                R.drawable.apollo_holo_dark_prev, currentTextColor))
                        bigView!!.setImageViewBitmap(
                            R.id.status_bar_next, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                R.drawable.apollo_holo_dark_next, currentTextColor))

                        // The icon reflects the player state when the callback runs: playWhenReady
                        // true shows the pause icon, false shows the play icon. Both states send
                        // NOTIFY_PLAY when tapped.
                        if (AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
                                                smallView!!.setImageViewBitmap(R.id.status_bar_play, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                                        R.drawable.ic_action_pause ,currentTextColor))
                                                bigView!!.setImageViewBitmap(R.id.status_bar_play, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                                        R.drawable.ic_action_pause ,currentTextColor))
                                            } else {
                                                smallView!!.setImageViewBitmap(R.id.status_bar_play,AppFunctions.EpisodeFunctions.getColoredBitmap(
                                                        R.drawable.ic_action_play,currentTextColor))
                                                bigView!!.setImageViewBitmap(R.id.status_bar_play, AppFunctions.EpisodeFunctions.getColoredBitmap(
                                                    R.drawable.ic_action_play,currentTextColor))
                                            }
                                        // This posts the colored notification; when loading fails
                                        // the error consumer posts it uncolored.
                                        notificationManager!!.notify(NOTIFICATION_ID_BIG_CONTENT, notification)
                                    }, { throwable ->
                                        throwable.printStackTrace()
                                        // On a load error the untinted notification is still
                                        // posted, so the controls appear without colors.
                                        notificationManager!!.notify(NOTIFICATION_ID_BIG_CONTENT, notification)
                                    }
                                )
                            }

                // The observeOn main-thread scheduler delivers the artwork callbacks later, so
                // this runs before they post and the flag is already in place. Assigning flags
                // replaces every flag the builder set, including the auto-cancel flag.
                if (AudioPlayerV2Engine.theExoPlayer.playWhenReady) {
                    notification!!.flags = Notification.FLAG_ONGOING_EVENT
                }

    }


    /**
     * The title and author must be stored before showBigContentMusicPlayer runs, because
     * setListeners reads them while filling the views.
     */
    fun configureNotification(episodeTitle: String, episodeAuthor: String, episodeImageURL: String, ctx: Context) {
        this.notificationTitle = episodeTitle
        this.notificationAuthor = episodeAuthor
        notificationIconString = episodeImageURL
        showBigContentMusicPlayer(ctx)
    }

    /**
     * playWhenReady is set to false before the redraw, so the rebuilt views show the play icon.
     * The widget is then told to refresh too.
     */
    fun pauseNotificaton() {
        AudioPlayerV2Engine.theExoPlayer.playWhenReady = false
        updateNotification(currentContext!!)
        CyronixWidget.sendAction(CyronixWidget.updateWidgetTag, Initializer.context)


    }

    /**
     * Mirrors pauseNotificaton: playWhenReady is set to true first, so the redraw shows the pause
     * icon.
     */
    fun playNotification() {
        AudioPlayerV2Engine.theExoPlayer.playWhenReady = true
        updateNotification(currentContext!!)
        CyronixWidget.sendAction(CyronixWidget.updateWidgetTag, Initializer.context)
    }

    /**
     * Cancels once on the UI thread when an activity exists, and also right away on the calling
     * thread. Cancelling an id that is not showing does nothing.
     */
    fun cancelNotification(ctx: Context){
        val currentActivity = AudioPlayerV2Engine.currentActivity
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                var notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(NOTIFICATION_ID_BIG_CONTENT)
            }
        }

        var notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID_BIG_CONTENT)
    }

    /**
     * showBigContentMusicPlayer replaces the notification field with a fresh, untinted build, and
     * that build is posted at once so the new button state shows immediately. The artwork callback
     * then posts the tinted version.
     */
    fun updateNotification(ctx: Context) {
        if (notification != null) {
            showBigContentMusicPlayer(ctx)
            var notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.notify(NOTIFICATION_ID_BIG_CONTENT, notification)
        }

    }

    /**
     * Sets listeners to the buttons used in the remote view.
     */
   private fun setListeners(bigView: RemoteViews, smallView: RemoteViews, context: Context) {
        Log.i("Notification","Setting up listeners");
        // Every button's service PendingIntent uses request code 0. They stay separate because
        // PendingIntent matching compares the Intent action. FLAG_UPDATE_CURRENT reuses an
        // existing PendingIntent for the same action.
        var previous = Intent(context, NotificationService::class.java)
        previous.action = NotificationGenerator.NOTIFY_PREVIOUS
        val pendingIntent_previous = PendingIntent.getService(context, 0,
                previous, PendingIntent.FLAG_UPDATE_CURRENT)
        bigView.setOnClickPendingIntent(R.id.status_bar_prev, pendingIntent_previous)
        smallView.setOnClickPendingIntent(R.id.status_bar_prev, pendingIntent_previous)

        var delete = Intent(context, NotificationService::class.java)
        delete.action = NotificationGenerator.NOTIFY_DELETE
        val pendingIntent_delete = PendingIntent.getService(context, 0,
                delete, PendingIntent.FLAG_UPDATE_CURRENT)
        bigView.setOnClickPendingIntent(R.id.status_bar_collapse, pendingIntent_delete)
        smallView.setOnClickPendingIntent(R.id.status_bar_collapse, pendingIntent_delete)

        var next = Intent(context, NotificationService::class.java)
        next.action = NotificationGenerator.NOTIFY_NEXT
        val pendingIntent_next = PendingIntent.getService(context, 0,
                next, PendingIntent.FLAG_UPDATE_CURRENT)
        bigView.setOnClickPendingIntent(R.id.status_bar_next, pendingIntent_next)
        smallView.setOnClickPendingIntent(R.id.status_bar_next, pendingIntent_next)

        var pause = Intent(context, NotificationService::class.java)
        // The play button always sends NOTIFY_PLAY, whether the current icon shows play or pause.
        pause.action = NotificationGenerator.NOTIFY_PLAY
        val pendingIntent_pause = PendingIntent.getService(context,
                0, pause, PendingIntent.FLAG_UPDATE_CURRENT)
        bigView.setOnClickPendingIntent(R.id.status_bar_play, pendingIntent_pause)
        smallView.setOnClickPendingIntent(R.id.status_bar_play, pendingIntent_pause)

        var seekBackwardIntent = Intent(context, NotificationService::class.java)
        seekBackwardIntent.action = NotificationGenerator.NOTIFY_SEEK_BACKWARD
        val pendingIntent_seek_backward = PendingIntent.getService(context,
                0, seekBackwardIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        bigView.setOnClickPendingIntent(R.id.status_bar_rewind_15, pendingIntent_seek_backward)
        smallView.setOnClickPendingIntent(R.id.status_bar_rewind_15, pendingIntent_seek_backward)

        var seekForwardIntent = Intent(context, NotificationService::class.java)
        seekForwardIntent.action = NotificationGenerator.NOTIFY_SEEK_FORWARD
        val pendingIntent_seek_forward = PendingIntent.getService(context,
                0, seekForwardIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        bigView.setOnClickPendingIntent(R.id.status_bar_forward_15, pendingIntent_seek_forward)
        smallView.setOnClickPendingIntent(R.id.status_bar_forward_15, pendingIntent_seek_forward)

        // The text comes from the fields at call time, so configureNotification must set them
        // before the build.
        bigView.setTextViewText(R.id.status_bar_title_name, notificationTitle)
        smallView.setTextViewText(R.id.status_bar_title_name, notificationTitle)
        bigView.setTextViewText(R.id.status_bar_author_name, notificationAuthor)
        smallView.setTextViewText(R.id.status_bar_author_name, notificationAuthor)
        // The app name is set only on the expanded view.
        bigView.setTextViewText(R.id.status_bar_app_name, context.getString(R.string.string_torvirel))

    }

    /**
     * Besides returning the builder, this sets the notificationManager and description fields as
     * side effects. The artwork callbacks depend on notificationManager being set here.
     */
    private fun getNotificationBuilder(context: Context, notificationTitle: String, notificationText: String,
                                       notificationIconId: Int, notificationTicker: String): Notification.Builder {
        val builder: Notification.Builder

        notificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager

        val pendingIntent = getPendingIntent(context)

        this.description = context.getString(R.string.string_torvirel)
        //build the notification and set the appropriate values
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            // Created only when the cached channel is null. Sound is null and vibration is off, so
            // each rebuild and repost of the notification stays silent.
            if(notificationChannel == null){
                notificationChannel = NotificationChannel(channelId, description, NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel?.enableLights(true)
                notificationChannel?.lightColor = Color.BLUE
                notificationChannel?.enableVibration(false)
                notificationChannel?.setSound(null,null)
                notificationManager?.createNotificationChannel(notificationChannel!!)
            }

            builder = Notification.Builder(context, channelId)

        } else {
            builder = Notification.Builder(context)
        }

        // The small and large icons come from the same resource id. The large icon is decoded to a
        // Bitmap from that resource.
        builder.setContentTitle(notificationTitle)
        .setContentText(notificationText)
        .setSmallIcon(notificationIconId)
        .setLargeIcon(BitmapFactory.decodeResource(context.resources, notificationIconId))
        .setAutoCancel(true).setContentIntent(pendingIntent)
        .setTicker(notificationTicker)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its
            // content there.
            builder.setVisibility(Notification.VISIBILITY_PRIVATE)
        }

        return builder
    }

    /**
     * Opens SplashActivity with shouldOpenPlayer set to true. The request code is the current time
     * in milliseconds truncated to an Int, which may be negative, so each build usually gets a
     * separate PendingIntent.
     */
    private fun getPendingIntent(context: Context): PendingIntent {
        val notificationIntent = Intent(context, SplashActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

        notificationIntent.putExtra("shouldOpenPlayer",true)

        return PendingIntent.getActivity(context,
                System.currentTimeMillis().toInt(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The NOTIFY_ strings are the Intent actions put on the button PendingIntents in setListeners.
     */
    companion object {

        /**
         * The one id used by every notify and cancel call in this class.
         */
        const val NOTIFICATION_ID_BIG_CONTENT = 2509996

        const val NOTIFY_PREVIOUS = "com.cyronix.app.previous"
        const val NOTIFY_DELETE = "com.cyronix.app.delete"
        const val NOTIFY_PAUSE = "com.cyronix.app.pause"
        const val NOTIFY_PLAY = "com.cyronix.app.play"
        const val NOTIFY_NEXT = "com.cyronix.app.next"
        const val NOTIFY_SEEK_FORWARD = "com.cyronix.app.seek.forward"
        const val NOTIFY_SEEK_BACKWARD = "com.cyronix.app.seek.backward"

        const val STARTFOREGROUND_ACTION = "com.cyronix.app.startforeground"
        const val STOPFOREGROUND_ACTION = "com.cyronix.app.stopforeground"
    }

}

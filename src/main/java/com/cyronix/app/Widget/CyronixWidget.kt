package com.cyronix.app.Widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.AppFunctions
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.RealmManager

import io.realm.Realm

import kotlin.random.Random

/**
 * Implementation of App Widget functionality.
 */
class CyronixWidget : AppWidgetProvider() {

    companion object{
        val playBtnClickTag = "playBtnClicked"
        val curateBtnClickTag = "curateBtnClicked"
        val updateWidgetTag = "updateWidget"
        val endBtnWidgetTag = "endBtnClicked"
        /**
         * Shared across updates. While null or empty, the next curate layout shows the default
         * label. A curate click sets it to the curating text and the end button clears it.
         */
        var curateBtnText: String? = null
        /**
         * Rebuilt on every update, so which layout it holds depends on the last update.
         */
        var views: RemoteViews? = null

        /**
         * Every button uses request code 0. The action string alone keeps their PendingIntents
         * apart, so each tag must stay unique.
         */
        protected fun getPendingSelfIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(context, CyronixWidget::class.java)
            intent.action = action
            return PendingIntent.getBroadcast(context, 0, intent, 0)
        }

        /**
         * Broadcasts the action to this provider with the ids of all its widgets, through the
         * application context.
         */
        internal fun sendAction(actionTag: String, originalContext: Context) {
            val intent = Intent(originalContext, CyronixWidget::class.java)
            intent.action = actionTag
            val ids = AppWidgetManager.getInstance(originalContext.getApplicationContext()).getAppWidgetIds(ComponentName(originalContext.getApplicationContext(), CyronixWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            originalContext.getApplicationContext().sendBroadcast(intent)
        }

        internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                                     appWidgetId: Int) {

            //Realm must be initialized before reading the cached episodes
            Realm.init(context)

            val lastPlayedEpisode = RealmManager.Get.Episodes.lastPlayedEpisode;

            //check if there is a player already
            //check if theres an episode on the working variable
            if (AudioPlayerV2Engine.episodesToPlay.isEmpty() && lastPlayedEpisode.isNullOrEmpty()) {

                //no player
                views = RemoteViews(context.packageName, R.layout.cyronix_widget_curate)

                //get the text for the button
                if (curateBtnText.isNullOrEmpty()) {
                    curateBtnText = context.getString(R.string.play_something_i_like)
                }

                //set the text in the button
                views!!.setTextViewText(R.id.appwidget_curateBtn, curateBtnText)

                //send action to call the curate button on click
                views!!.setOnClickPendingIntent(R.id.appwidget_curateBtn, getPendingSelfIntent(context, curateBtnClickTag))

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views)
                // Return early so the player-layout steps below do not overwrite the curate layout
                // just pushed.
                return
            } else {

                views = RemoteViews(context.packageName, R.layout.cyronix_widget)
            }

            //play pause button
            val player = AudioPlayerV2Engine.theExoPlayer
            // With no player the play button keeps the icon from the layout. A paused player
            // (playWhenReady false) shows play, and a playing one shows pause.
            if (player != null) {
                if (!player.playWhenReady) {
                    views!!.setImageViewResource(R.id.appwidget_playBtn, R.drawable.ic_action_play)
                } else {
                    views!!.setImageViewResource(R.id.appwidget_playBtn, R.drawable.ic_action_pause)
                }
            }

            //send self intent with action to the play pause button
            views!!.setOnClickPendingIntent(R.id.appwidget_playBtn, getPendingSelfIntent(context, CyronixWidget.playBtnClickTag))

            //send self intent with action to the end episode button
            views!!.setOnClickPendingIntent(R.id.appwidget_endEpisode, getPendingSelfIntent(context, endBtnWidgetTag))

            //check if theres an episode on the working variable
            if (AudioPlayerV2Engine.episodesToPlay.isEmpty() && !lastPlayedEpisode.isNullOrEmpty()) {
                //no episode loaded, show the last episode played

                //update title
                views!!.setTextViewText(R.id.appwidget_title, lastPlayedEpisode.first()?.episodeName)

                //update author
                views!!.setTextViewText(R.id.appwidget_author, lastPlayedEpisode.first()?.episodeAuthor)


                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } else {

                //there is an episode loaded on the player

                //update title
                views!!.setTextViewText(R.id.appwidget_title, AudioPlayerV2Engine.episodesToPlay.get(AudioPlayerV2Engine.currentIndex).episodeName)

                //update author
                views!!.setTextViewText(R.id.appwidget_author, AudioPlayerV2Engine.episodesToPlay.get(AudioPlayerV2Engine.currentIndex).episodeAuthor)


                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }

            // The player layout is pushed again after the title and author branch.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Read once when this provider object is created, not on each click.
     */
    private var playlists = APIDataHandler.Read.readStaticPlaylistsFromMemory()

    /**
     * Lets callers holding only a context redraw every widget of this provider.
     */
    fun onUpdate(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisWidget = ComponentName(context.getPackageName(), javaClass.getName())
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
        onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
        onUpdate(context)
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The base class handles the standard widget broadcasts before the custom tags below.
        super.onReceive(context, intent)
        // Here we don't check the class of the onReceive intent because this way we're acting on all onReceive() calls, not just the ones
        // sent to this class.
        // Should you want to discriminate for this class within onReceive, simply compare Intent intent param to the class name.
        if (CyronixWidget.playBtnClickTag == intent!!.action) {

            // Play/pause is toggled only with a queue and a notification generator. Otherwise the
            // widget is just redrawn.
            if (!AudioPlayerV2Engine.episodesToPlay.isEmpty()) {
                if (AudioPlayerV2Engine.notificationGenerator != null) {
                    AppFunctions.PlayerFunctions.playPauseOnPressed(context!!)
                }
                onUpdate(context!!)
            } else {
                onUpdate(context!!)
            }
        }
        // The redraw comes first so the curating label shows before the playlist loads and
        // playback is toggled. The episodes load into the player of the app's current activity,
        // so with none open the press is ignored and the label stays as it is.
        if (CyronixWidget.curateBtnClickTag == intent.action && AudioPlayerV2Engine.currentActivity != null) {
            //user came from the home widget and pressed play something I like
            curateBtnText = context!!.getString(R.string.curating_new_episode)
            //update the widget
            onUpdate(context)
            //load a random playlist from the episode pool; loadEpisode toggles play once it is loaded
            loadRandomPlaylist(context)
        }
        if (CyronixWidget.endBtnWidgetTag == intent.action) {

            var realm: Realm? = null
            try {
                curateBtnText = null;
                realm = Realm.getDefaultInstance();
                // The index is checked first so the analytics read does not go outside the episode
                // list.
                if (AudioPlayerV2Engine.isIndexInEpisodeArray(AudioPlayerV2Engine.currentIndex)) {
                    //update analytics on what the current user is playing
                    AudioPlayerV2Engine.updateOrCreateAnalytic(AudioPlayerV2Engine.episodesToPlay.get(AudioPlayerV2Engine.currentIndex).episodeID, null, null, null, true);
                }
                //close notification generator if there is one
                if (AudioPlayerV2Engine.notificationGenerator != null) {
                    AudioPlayerV2Engine.notificationGenerator!!.cancelNotification(context!!);
                }
                // Resetting the player and clearing the queue makes the next update fall back to
                // the last played episode or the curate layout.
                AudioPlayerV2Engine.resetPlayer();
                AudioPlayerV2Engine.episodesToPlay.clear();
                onUpdate(context!!);
            } catch (e: Exception) {
                // Any failure above still resets the player and redraws the widget.
                AudioPlayerV2Engine.resetPlayer();
                onUpdate(context!!);
            } finally {
                realm?.close()
            }

        }
        if (CyronixWidget.updateWidgetTag == intent.action) {
            onUpdate(context!!)
        }
    }

    //load a random playlist from the static playlist
    private fun loadRandomPlaylist(context: Context) {
        // An empty list would make the modulo below divide by zero, so nothing is loaded then.
        if (!playlists.isEmpty()) {
            // Picks an index from 0 to size - 1: with 3 playlists, a draw of 7421 gives 7421 % 3 =
            // 2.
            loadEpisode(context, playlists[Random.nextInt(10000) % playlists.size].playlistID)
        }
    }

    /**
     * Curates the playlist's first page and loads it paused into the player of the app's current
     * activity (as HomeActivity restores a session), then toggles play and redraws the widget.
     */
    private fun loadEpisode(context: Context, randomPlaylistID: Int) {
        APICallsV2.Post.curateTimeless(APIMemoryV2.curationRequestID, randomPlaylistID, page = 1) { _, _, _, episodes ->
            AudioPlayerV2Engine.currentActivity?.runOnUiThread {
                if (!episodes.isNullOrEmpty()) {
                    AudioPlayerV2Engine.loadEpisodesToPlayer(episodes, AudioPlayerV2Engine.currentActivity!!, true)
                    AudioPlayerV2Engine.loadCurrentEpisodeAndSeekTo(0)
                    AppFunctions.PlayerFunctions.playPauseOnPressed(context)
                    onUpdate(context)
                }
            }
        }
    }

}

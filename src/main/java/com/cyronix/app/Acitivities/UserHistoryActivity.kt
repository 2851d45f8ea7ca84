/*
 * Shows the user's listening history as a list. On creation it merges two sources into one shared
 * list that feeds a HistoryAdapter: the player's queued episodes that have cached analytics rows,
 * and the cached history table. Repeated episode IDs are then dropped. When the cache holds no
 * history, it first requests user data from the API and stores each returned object in the cache.
 * It then builds the list on the main thread. An empty result reveals a Lottie animation, and the
 * playlist button leads home with a reload flag set.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Adapters.HistoryAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.R
import com.marozzi.roundbutton.RoundButton
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.BaseHelper
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import java.text.SimpleDateFormat
import java.util.Calendar

class UserHistoryActivity : BaseActivity() {

    private var episodesRecyclerView: RecyclerView? = null
    private var goToPlaylistBtn:RoundButton? = null
    private var playerLayout: View? = null
    /**
     * Below the adapter setup this list is only changed in place with clear and addAll, never
     * reassigned, so the object passed to the adapter stays the one being filled.
     */
    private var historyEpisodes : ArrayList<Episode> = arrayListOf()

    //region LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_history)

        //region View Assignment
        episodesRecyclerView = findViewById(R.id.historyEpisodeRecyclerView)
        goToPlaylistBtn = findViewById(R.id.goToPlaylistBtn)
        playerLayout = findViewById(R.id.player_layout)
        //endregion

        //region Flurry Tracker
        FlurryFunctions.sendFlurryEvent(this, "[Android] History")
        //endregion

        historyEpisodes = BaseHelper.removeDuplicates(historyEpisodes)
        val filteredHistoryEpisode = historyEpisodes.filter { it.episodeName == "" }

        // The adapter receives historyEpisodes while it is empty; rows appear later through
        // notifyDataSetChanged after entries are added.
        episodesRecyclerView!!.adapter = HistoryAdapter(historyEpisodes, playerLayout!!, this)
        episodesRecyclerView!!.layoutManager = LinearLayoutManager(this)
        episodesRecyclerView!!.adapter!!.notifyDataSetChanged()

        // Cached history decides the path: with none, the API is asked first; otherwise the list
        // is built at once from the cache.
        val episodeData = RealmManager.Get.Episodes.historyEpisodes
        if(episodeData.isNullOrEmpty()){
            getEpisodes()
        }
        else{
            if(readAnalytics()!=null) {
                // Each readAnalytics call rescans the queue and stamps the current time again on
                // the matching analytics rows. Its reversed result goes ahead of the cached
                // history.
                historyEpisodes.addAll(readAnalytics()!!.asReversed())
            }
            historyEpisodes.addAll(episodeData)


            if(historyEpisodes.isNotEmpty()) {
                episodesRecyclerView!!.adapter!!.notifyDataSetChanged()
            }
            else{
                val animView = findViewById<LottieAnimationView>(R.id.emptyView)
                animView.visibility = View.VISIBLE
            }

            // distinctBy keeps the first entry per episodeID, so analytics entries, added first,
            // win over cached ones. For example, analytics [A,B] reversed gives [B,A]; adding
            // cache [A,C] gives [B,A,A,C], which becomes [B,A,C].
            historyEpisodes.distinctBy { it.episodeID }.let { historyEpisodes.clear(); historyEpisodes.addAll(it) } // remove duplicate episodes
        }
    }
    //endregion

    //region API Calling Functions
    private fun getEpisodes(){
        //region API Call
        APICallsV2.General.accessUserData(
            method = FuelCallMethod.Get,
            callback =  {
                success, msg, error, data ->
                run {
                    data?.forEach {
                        // Each object returned by the API is written to the cache before the UI
                        // block below reads history back from it.
                        RealmManager.Public.setObject(it)
                    }
                }

        runOnUiThread {

            if(readAnalytics()!=null) {
                historyEpisodes.addAll(readAnalytics()!!.asReversed())
            }

            historyEpisodes.addAll(RealmManager.Get.Episodes.historyEpisodes)
            historyEpisodes.distinctBy { it.episodeID }.let { historyEpisodes.clear(); historyEpisodes.addAll(it) } // remove dublicate from the API episode
            episodesRecyclerView!!.adapter!!.notifyDataSetChanged()
            // Both the button and the animation appear only when the cache and the merged list are
            // both empty. The cached path in onCreate shows only the animation.
            if (RealmManager.Get.Episodes.historyEpisodes.isEmpty()&& historyEpisodes.isEmpty()) {
                goToPlaylistBtn!!.visibility = View.VISIBLE
                val animView = findViewById<LottieAnimationView>(R.id.emptyView)
                animView.visibility = View.VISIBLE
            }
        }
            })
        //endregion

    }

    /**
     * Returns the player's queued episodes that have a cached analytics row (the row, stamped with
     * the current time as its listened date, holds only the play statistics). An episode matching
     * several queued entries is added once per match. Returns null rather than an empty list when
     * nothing matches.
     */
    private fun readAnalytics():ArrayList<Episode>?{
        val playedEpisodes = ArrayList<Episode>()
        RealmManager.Get.Episodes.getAnalyticsEpisodes().forEach {
            for (e in AudioPlayerV2Engine.episodesToPlay){
                if(it.episodeID == e.episodeID){

                    //region Setting up time of ListenedTime Localy
                    val calendar = Calendar.getInstance()
                    // SimpleDateFormat built this way uses the device's default locale and time
                    // zone.
                    val simpleDateFormatTest = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    it.episodeDateListened= simpleDateFormatTest.format(calendar.time)
                    //endregion

                    playedEpisodes.add(e)
                }
            }
        }
        return if (playedEpisodes.isEmpty()){null} else{playedEpisodes}
    }
    //endregion

    //region On Click Listeners
    fun onGoToPlaylistClick(view: View) {
        // The flag is set before HomeActivity is started, so it is already in place when that
        // screen is created.
        TempMemory.shouldReloadUntimePlaylist = true
        startActivity(Intent(this, HomeActivity::class.java))
    }

    fun onBackArrowClick (view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
    //endregion

    //region LifeCycle
    override fun onResume() {
        super.onResume()
        // Redraws rows on every resume so changes to historyEpisodes or its items since the last
        // draw are shown.
        episodesRecyclerView!!.adapter!!.notifyDataSetChanged()
        // Registers this screen with the player engine each time it returns to the foreground,
        // then hides the player layout if it exists.
        AudioPlayerV2Engine.currentActivity = this
        if (playerLayout != null) playerLayout!!.visibility = View.GONE
    }
    override fun onPause() {
        super.onPause()
        Log.i("Cyronix", "onPause Called")
    }
    //endregion
}

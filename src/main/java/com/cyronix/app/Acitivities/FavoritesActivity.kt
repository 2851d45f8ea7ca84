/*
 * Shows the user's favorited episodes from the local Realm cache as a list, or an empty-state
 * animation, text and call-to-action when none are stored. onCreate reads and deduplicates the
 * favorites, shows the empty state if there are none, and requests user data from the API, storing
 * each returned object in Realm. updateRecyclerView re-reads the favorites and builds a new
 * adapter each time it runs. onResume registers this activity with the audio engine, hides the
 * player and rebuilds the list, so favorites changed on other screens appear when the user
 * returns.
 */
package com.cyronix.app.Acitivities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieAnimationView
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Adapters.ProviderEpisodeAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.omega_r.libs.omegarecyclerview.OmegaRecyclerView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.BaseHelper
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode
import io.realm.RealmList
import org.json.JSONObject

class FavoritesActivity : BaseActivity() {

    var episodesRecycleView: OmegaRecyclerView? = null
    private var playerLayout: View? = null
    /**
     * Starts as an empty RealmList so the field is never null before onCreate loads from Realm;
     * each reload replaces it.
     */
    private var favoriteEpisodes: RealmList<Episode> = RealmList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        episodesRecycleView = findViewById<View>(R.id.episodesRecycleView) as OmegaRecyclerView?
        playerLayout = findViewById(R.id.player_layout)
        favoriteEpisodes = RealmManager.Get.Episodes.getFavoritedEpisodes()

        // Deduplicated before the emptiness check, so the empty state depends on the list after
        // duplicates are removed.
        favoriteEpisodes = RealmManager.SpecialOperations.removeDuplicates(favoriteEpisodes)

        // The mini player stays hidden on this screen; onResume hides it again.
        playerLayout?.visibility = View.GONE

        // Empty-state views are shown only when no favorites exist; updateRecyclerView hides them
        // again once favorites are found.
        if (favoriteEpisodes.isEmpty()){
            runOnUiThread {
                  findViewById<LottieAnimationView>(R.id.emptyView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.favText).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.ctaLayout).visibility = View.VISIBLE
                // The CTA opens HomeActivity; analytics are sent only when analytics logging is
                // enabled and the user is not a guest.
                findViewById<ConstraintLayout>(R.id.ctaLayout).setOnClickListener {
                    startActivity(Intent(this, HomeActivity::class.java))
                    if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest){
                        val userCredentials = RealmManager.Get.UserPreferences.userCredentials
                        FlurryAgent.setUserId("${userCredentials.userID}")

                        // The same "CTA Favorites" event, with user ID and email, goes to Flurry
                        // as a map and to Mixpanel as a JSONObject.
                        val props = mapOf(
                            "User" to "${userCredentials?.userID}",
                            "Email" to userCredentials?.userEmail
                        )
                        FlurryFunctions.sendFlurryEventWithParams(applicationContext, "CTA Favorites", props)
                        val instance = MixpanelAPI.getInstance(applicationContext, CyronixKeys.mixpanelKey)
                        val jsonProp = JSONObject()
                        jsonProp.put("User", "${userCredentials.userID}")
                        jsonProp.put("Email", userCredentials.userEmail)
                        instance.track("CTA Favorites", jsonProp)

                    }
                }

            }

            // Each object in the returned list is written to Realm; a null list skips the loop.
            APICallsV2.General.accessUserData(FuelCallMethod.Get){_, _, _, objectsList ->
                objectsList?.forEach { obj ->
                    RealmManager.Public.setObject(obj)
                }

            }

        }

        // Favorites are read again after the empty-state branch, and the list is built here only
        // if some exist.
        favoriteEpisodes = RealmManager.Get.Episodes.getFavoritedEpisodes()
        favoriteEpisodes = RealmManager.SpecialOperations.removeDuplicates(favoriteEpisodes)

        if (favoriteEpisodes.isNotEmpty()) {
            updateRecyclerView()
        }

    }

    fun updateRecyclerView() {
        favoriteEpisodes = RealmManager.Get.Episodes.getFavoritedEpisodes()
        favoriteEpisodes = RealmManager.SpecialOperations.removeDuplicates(favoriteEpisodes)
        // Only hides the empty state; with no favorites, visibility is left unchanged and an
        // adapter is still set with an empty list.
        if (favoriteEpisodes.isNotEmpty()) {
            findViewById<LottieAnimationView>(R.id.emptyView).visibility = View.GONE
            findViewById<TextView>(R.id.favText).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.ctaLayout).visibility = View.GONE
        }
        // Copies the Realm list into an ArrayList so BaseHelper can run a second deduplication
        // pass.
        val episodesList: ArrayList<Episode> = ArrayList()
        for (episode in favoriteEpisodes) {
            episodesList.add(episode)
        }

        val list = BaseHelper.removeDuplicates(episodesList)

            // playerLayout!! depends on onCreate having already looked up the layout; otherwise it
            // throws.
            val adapter = ProviderEpisodeAdapter(
                (list) as ArrayList<Episode>, playerLayout!!,
                this, false, true, false, findViewById(R.id.rootView)
            )
            // A new adapter and layout manager replace the old ones on every call.
            episodesRecycleView!!.adapter = adapter
            episodesRecycleView!!.layoutManager = LinearLayoutManager(this)
            episodesRecycleView!!.adapter!!.notifyDataSetChanged()
        }


    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Points the audio engine at this screen each time it returns to the foreground.
        AudioPlayerV2Engine.currentActivity = this
        playerLayout?.visibility = View.GONE

        updateRecyclerView()

    }

    override fun onBackPressed() {
        super.onBackPressed()

    }
}

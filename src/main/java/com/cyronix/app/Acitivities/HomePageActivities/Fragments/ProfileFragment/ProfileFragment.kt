/*
 * Shows the signed-in user's profile: full name, total listening time, a round avatar, and rows
 * that open the settings, downloads, favorites and history screens. Setup runs in
 * onActivityCreated, which first calls onPostResume; that method hides the player bar when nothing
 * is queued and, for non-guests, refreshes the active-download badge and builds the two-tab pager.
 * lastTabPosition is shared by fillViewPager and its page listener, so a rebuilt pager reopens on
 * the last tab and that tab's label stays bold. The favorites and history rows send Flurry and
 * Mixpanel events only when analytics logging is enabled and the user is not a guest.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Fragments.ProfileFragment

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.cyronix.app.R
import com.cyronix.app.Acitivities.DownloadsActivity
import com.cyronix.app.Acitivities.FavoritesActivity
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.ProfileFragment.SubFragments.ProfileDataFragment
import com.cyronix.app.Acitivities.SettingsActivities.SettingsActivity
import com.cyronix.app.Acitivities.UserHistoryActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.ProfileDataType
import com.cyronix.app.CustomClasses.loadImageIntoImageViewWithToken
import com.cyronix.app.DataIntegrity.Defaults
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.Services.DownloadEpisodeService
import com.flurry.android.FlurryAgent
import com.marozzi.roundbutton.RoundButton
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.AppSettings
import com.torvirel.cache.CacheV2.Tables.Episode

import io.realm.Realm
import io.realm.RealmList

import java.util.Date
import java.util.Locale

import org.json.JSONObject
import org.ocpsoft.prettytime.PrettyTime

class ProfileFragment : Fragment() {

    /**
     * Index of the tab that onPageScrolled last bolded; fillViewPager restores the pager to it,
     * and the listener resets that tab's font before bolding the new one. Starting at 0 opens the
     * followed-playlists tab first.
     */
    var lastTabPosition = 0
    companion object {
        @JvmStatic
        fun newInstance(): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
        // Clears the fullscreen flag on the host activity's window so the status bar shows while
        // this screen is up.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view?.findViewById<View>(R.id.playerLayout)?.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the fragment is added without a container view. Disappearing children are
        // views still animating out of the container, and they are cleared before the new layout
        // is inflated.
        container!!.clearDisappearingChildren()
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<View>(R.id.playerLayout)?.visibility = View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<View>(R.id.playerLayout)?.visibility = View.GONE
        // Runs before the rest of the setup and relies on the inflated view, because it looks up
        // playerLayout and the pager views.
        onPostResume()

        when {
            // This is a case-insensitive substring match, so "Arabic" or "arabic" both mirror the
            // row arrows through scaleX = -1 for right-to-left reading. timeLength instead needs
            // the exact value "Arabic".
            TempMemory.chosenLanguage.lowercase(Locale.getDefault()).contains("arabic") -> {
                view?.findViewById<ImageView>(R.id.historyArrowImageView)!!.scaleX = -1f
                view?.findViewById<ImageView>(R.id.downloadArrowImageView)!!.scaleX = -1f
                view?.findViewById<ImageView>(R.id.favoritesArrowImageView)!!.scaleX = -1f
            }
        }

        val userCredentials = try { RealmManager.Get.UserPreferences.userCredentials
        } catch (exception: Exception) {
            Defaults.Cache.defaultUser()
        }
        val realm = Realm.getDefaultInstance()
        val appSettings = realm.where(AppSettings::class.java)
            .findFirst()

        view?.findViewById<TextView>(R.id.profileUserNameTextView)!!.text = userCredentials!!.firstName + " " + userCredentials.lastName

        if (appSettings != null) {
            // The stored total is truncated to whole seconds and treated as a number of seconds;
            // for example, 3700 is passed to timeLength.
            view?.findViewById<TextView>(R.id.profileTotalListenedTextView)!!.text = getString(R.string.string_listening_stats) + " " + timeLength(appSettings.totalListenTime.toInt())
        }
        realm.close()

        view?.findViewById<ImageView>(R.id.profileImageView)!!.loadImageIntoImageViewWithToken(
            userCredentials.userImage, context = requireContext(), isCircle = true)

        //region click listeners for profile screen
        view?.findViewById<ImageButton>(R.id.goToSettingsBtn)!!.setOnClickListener {
            val goToSettings = Intent(context, SettingsActivity::class.java)
            startActivity(goToSettings)
        }

        view?.findViewById<LinearLayout>(R.id.downloadEpisodeLayer)!!.setOnClickListener {
            val goToDownloads = Intent(context, DownloadsActivity::class.java)
            startActivity(goToDownloads)
        }

        view?.findViewById<LinearLayout>(R.id.favoriteEpisodeLayer)!!.setOnClickListener {
            // Credentials are read again here for the analytics calls, without the default-user
            // fallback used above.
            if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                val userCredentials = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(userCredentials.userID.toString())
                // Both Flurry and Mixpanel receive the same user ID and email, under the event
                // name "Visited Favorites".
                val eventParams = mapOf("User" to userCredentials.userID.toString(), "Email" to userCredentials.userEmail)
                FlurryFunctions.sendFlurryEventWithParams(requireContext(), "Visited Favorites", eventParams)


                // Track an event. Events are the building blocks of Mixpanel. Events can be
                // anything a user does, like perform an action in the app (e.g. view a screen, click on a button).
                val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                val props = JSONObject()
                props.put("User", userCredentials.userID.toString())
                props.put("Email", userCredentials.userEmail)
                mixpanel.track("Visited Favorites", props)
            }
            val goToFavorites = Intent(context, FavoritesActivity::class.java)
            startActivity(goToFavorites)
        }

        view?.findViewById<LinearLayout>(R.id.historyEpisodeLayer)!!.setOnClickListener {
            // Same gating as the favorites row. The Mixpanel event also carries Source = "User
            // Profile", which tags where "Continue Listening" was opened from.
            if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                val userCredentials = RealmManager.Get.UserPreferences.userCredentials
                FlurryAgent.setUserId(userCredentials.userID.toString())
                val eventParams = mapOf("User" to userCredentials.userID.toString(), "Email" to userCredentials.userEmail)
                FlurryFunctions.sendFlurryEventWithParams(requireContext(), "Continue Listening", eventParams)

                // Track an event. Events are the building blocks of Mixpanel. Events can be
                // anything a user does, like perform an action in the app (e.g. view a screen, click on a button).
                val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                val props = JSONObject()
                props.put("User", userCredentials.userID.toString())
                props.put("Email", userCredentials.userEmail)
                props.put("Source", "User Profile")
                mixpanel.track("Continue Listening", props)
            }
            val goToHistory = Intent(context, UserHistoryActivity::class.java)
            startActivity(goToHistory)
        }
        //endregion
    }

    /**
     * Counts unfinished downloads and shows the count on the badge, or hides the badge when the
     * count is 0. For example, if the list holds A, A and B with progress A = 40 and B = 100,
     * distinctBy keeps A and B, only A is below 100, and the badge reads "1".
     */
    fun findDownloadingEpisodes() {
        val currentlyDownloadingEpisodes = RealmList<Episode>()

        // distinctBy keeps the first episode for each episodeID, so a duplicated entry is counted
        // only once.
        currentlyDownloadingEpisodes.addAll(Downloads.currentlyDownloadingEpisodes.distinctBy { it.episodeID })

        var downloadingEpisodesCount = 0
        currentlyDownloadingEpisodes.forEach {
            // An episode counts if it is still in the downloads list or the service reports its
            // download as running, and its progress is below 100.
            if (Downloads.currentlyDownloadingEpisodes.contains(it) || DownloadEpisodeService.checkIfDownloadIsRunning(it.episodeID)) {
                val download = DownloadEpisodeService.getProgress(it.episodeID)
                if (download < 100.0) {
                    downloadingEpisodesCount++
                }
            }
        }
        when {
            downloadingEpisodesCount > 0 -> {
                view?.findViewById<RoundButton>(R.id.downloadCountBtn)!!.visibility = View.VISIBLE
                view?.findViewById<RoundButton>(R.id.downloadCountBtn)!!.text = downloadingEpisodesCount.toString()
            }
            else -> {
                view?.findViewById<RoundButton>(R.id.downloadCountBtn)!!.visibility = View.GONE
            }
        }
    }

    /**
     * Formats a duration by building a Date secondsGiven seconds in the past and letting
     * PrettyTime describe the gap to now without rounding.
     */
    private fun timeLength(secondsGiven: Int) : String {
        // Multiplying by 1000L makes the arithmetic Long, so large totals such as 3,000,000
        // seconds do not overflow Int when converted to milliseconds.
        val dateBefore = Date(Date().time - secondsGiven * 1000L)
        val englishPrettyTime = PrettyTime(Locale("en"))

        val prettyTime = when {
            // Only the exact string "Arabic" picks the Arabic locale. Any other value falls back
            // to English.
            TempMemory.chosenLanguage == "Arabic" -> PrettyTime(Locale("ar"))
            else -> englishPrettyTime
        }
        return prettyTime.formatDurationUnrounded(dateBefore)
    }

    /**
     * Each call builds a fresh adapter with two tabs. Both tabs are ProfileDataFragment, one with
     * followedEpisodes and one with customPlaylist.
     */
    fun fillViewPager() {
        val adapter = FragmentPagerItems.with(requireActivity()).create()

        // newInstance is used here only for its arguments Bundle. The adapter builds each page
        // fragment from the class and these arguments.
        val followedEpisodesList = FragmentPagerItem.of(getString(R.string.string_followed_playlists), ProfileDataFragment::class.java, ProfileDataFragment.newInstance(ProfileDataType.followedEpisodes).arguments)
        val customizedEpisodeList = FragmentPagerItem.of(getString(R.string.string_playlists), ProfileDataFragment::class.java, ProfileDataFragment.newInstance(ProfileDataType.customPlaylist).arguments)

        adapter.add(followedEpisodesList)
        adapter.add(customizedEpisodeList)

        // Uses childFragmentManager, so the page fragments are nested in this fragment and follow
        // its lifecycle.
        val pagerAdapter = FragmentStatePagerItemAdapter(childFragmentManager, adapter)

        val viewPager = view?.findViewById<ViewPager>(R.id.profileViewPager)
        viewPager!!.adapter = pagerAdapter

        val viewPagerTab = view?.findViewById<SmartTabLayout>(R.id.profileViewPagerTab)
        // With even distribution off, each tab is sized to its label instead of splitting the
        // width equally.
        viewPagerTab!!.setDistributeEvenly(false)
        // The tab strip is linked to the pager only after the pager has its adapter, so the tabs
        // are built from the adapter's titles.
        view?.findViewById<SmartTabLayout>(R.id.profileViewPagerTab)!!.setViewPager(view?.findViewById<ViewPager>(R.id.profileViewPager)!!)
        // Reopens the pager on the tab that was showing before this rebuild.
        view?.findViewById<ViewPager>(R.id.profileViewPager)!!.currentItem = lastTabPosition
        view?.findViewById<SmartTabLayout>(R.id.profileViewPagerTab)!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // onPageScrolled fires repeatedly during a swipe. The previous tab is reset to the
                // regular font first, then the tab at position is made bold, so only one tab label
                // stays bold. Both fonts are loaded from assets on every call.
                view?.findViewById<SmartTabLayout>(R.id.profileViewPagerTab)!!.getTabAt(lastTabPosition).findViewById<TextView>(R.id.custom_tab_text).typeface = Typeface.createFromAsset(resources.assets, "fonts/poppins.ttf")
                view?.findViewById<SmartTabLayout>(R.id.profileViewPagerTab)!!.getTabAt(position).findViewById<TextView>(R.id.custom_tab_text).typeface = Typeface.createFromAsset(resources.assets, "fonts/poppins_bold.ttf")
                lastTabPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {}
        })
    }

    fun onPostResume() {
        // If playerLayout is missing, the non-null assertion throws, and the empty catch swallows
        // that error, as it does any exception from the queue check.
        try {
            if (AudioPlayerV2Engine.episodesToPlay.isEmpty()) {
                view?.findViewById<View>(R.id.playerLayout)!!.visibility = View.GONE
            }
        } catch (error: Exception) {

        }
        // Guests get neither the download badge nor the playlist pager. For other users,
        // Downloads.getFiles runs findDownloadingEpisodes as its callback, and the pager is
        // rebuilt on every call.
        if (!TempMemory.isGuest) {
            Downloads.getFiles { findDownloadingEpisodes() }
            fillViewPager()
        }
    }

    /**
     * Keeps the player bar hidden whenever this screen pauses.
     */
    override fun onPause() {
        super.onPause()
        view?.findViewById<View>(R.id.playerLayout)?.visibility = View.GONE
    }

    /**
     * Hides the player bar again each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        view?.findViewById<View>(R.id.playerLayout)?.visibility = View.GONE
    }

}

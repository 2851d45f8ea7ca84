/*
 * Builds the home screen's vertical feed. Each entry of mItems becomes a titled row holding its
 * own horizontal RecyclerView, and the sub-adapter for that list is picked from the row's shape
 * (first of the inner pair) and data kind (second). When carouselEpisodes is non-empty, an extra
 * header row sits at position 0, so every data row's adapter position is shifted down by one
 * before bindView reads mItems. That header has a snapping episode carousel, a page indicator, a
 * Timer that auto-advances it and a podcast-language toggle. onCreateViewHolder stores the
 * parent's context and the current language in shared fields that both holder types read later.
 * currentCellType and currentCellShape are overwritten on every bind, so they describe only the
 * row bound most recently.
 */
package com.cyronix.app.Acitivities.HomePageActivities.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.HomePageActivities.Adapters.HeadersAndFooters.HomeHeaderItemAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters.BigBannerAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters.BigRectangleAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters.HugeRectangleAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters.MediumBannerAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters.SmallPortraitRectangleAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters.SmallRectangleAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Adapters.SubAdapters.SmallSquareAdapter
import com.cyronix.app.Acitivities.HomePageActivities.Fragments.HomeFragment.HomeFragment
import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.PlaylistActivity.PlaylistV2Activity
import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.Acitivities.SecondaryActivity
import com.cyronix.app.Acitivities.SelectedCategoryActivity.SelectedCategoryActivity
import com.cyronix.app.Acitivities.UserHistoryActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_FOOTER_VIEW
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.selectedCategoryKey
import com.cyronix.app.DataIntegrity.Defaults
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIDataHandler
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.PodcastLanguageCache
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import com.rd.PageIndicatorView

import io.realm.Realm

import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

/**
 * Takes the feed rows, the carousel episodes for the header, the hosting activity, and a player
 * layout view that is handed on to the sub-adapters. mItems and carouselEpisodes are dereferenced
 * with !! in getItemCount and in the header, so both must be non-null there.
 */
class HomeActivityAdapter(
    private val mItems: ArrayList<Pair<Any, Pair<HomeViewControllerType, HomeViewDataType>>>?,
    private val carouselEpisodes: ArrayList<Episode>?,
    val currentActivity: Activity?,
    private val playerLayout: View?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Fades the view to 70% opacity; played when the "See all" arrow or the language toggle is
     * tapped.
     */
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    /**
     * Fades the view to 50% opacity; played on ACTION_DOWN in the touch listeners of the row
     * titles and of the first row's button.
     */
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)

    // UI variables
    var context: Context? = null
    /**
     * Data kind of the row last bound. bindView sets it just before getSectionTitle reads it, and
     * the arrow's click listener sets it again from its own item, because later binds overwrite
     * it.
     */
    var currentCellType: HomeViewDataType? = null
    /**
     * Shape of the row last bound, which selects the sub-adapter branch in bindView.
     */
    var currentCellShape: HomeViewControllerType? = null
    var category: Category? = null
    /**
     * Most recently inflated row view, overwritten by every onCreateViewHolder call.
     */
    var theView: View? = null
    /**
     * Podcast language ID; stays -1 until the header's lookup or the toggle finds a matching
     * cached language.
     */
    var currentLanguageID: Int = -1
    /**
     * Label shown on the toggle. The toggle also decides which language to switch to by checking
     * whether this contains "en".
     */
    var currentLanguageSlug: String = "En"
    /**
     * The header holders' timers, cancelled when a new curation replaces this adapter.
     */
    private val timers = ArrayList<Timer>()

    /**
     * Inflates the header layout for the carousel type and the feed-row layout for every other
     * type. It also keeps parent.context in context, which the holders and getSectionTitle use
     * with !!, so no bind can work before a holder has been created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)
        // getItemViewType returns KEY_FOOTER_VIEW only for the header at position 0.
        if (viewType == KEY_FOOTER_VIEW) {
            theView = LayoutInflater.from(context)
                .inflate(R.layout.item_header_home_page, parent, false)

            // Look up the current podcast language chosen in the app settings
            val r = Realm.getDefaultInstance()

            // Reads the stored app settings, falling back to the defaults from Defaults.Cache when
            // none are stored.
            val appSettings = RealmManager.Get.UserPreferences.getAppSettings(Defaults.Cache.defaultAppSettings())

            // Scans the cached languages for the one whose ID matches the saved choice. With no
            // match, the fields keep -1 and "En".
            for (languageObject in r!!.where(PodcastLanguageCache::class.java).findAll()) {
                if (languageObject.podcastLanguageID == appSettings.currentUserPodcastLanguage) {
                    currentLanguageID = languageObject.podcastLanguageID
                    // Lowercasing before capitalizing normalizes the slug; for example "AR" and
                    // "ar" both become "Ar".
                    currentLanguageSlug = languageObject.podcastLanguageSlug.toLowerCase().capitalize()
                    break
                }
            }

            // The header is set up entirely in HeaderViewHolder's init, so it is built once per
            // holder and not on each bind.
            return HeaderViewHolder(theView!!)
        }

        theView = inflater.inflate(R.layout.item_home_activity, parent, false)
        // Clips the row's drawing to the outline given by its background, so content follows that
        // shape, such as rounded corners.
        theView!!.clipToOutline = true

        return ViewHolder(theView!!)
    }

    /**
     * Only feed rows are bound here; the header has no bind step. Any exception thrown while
     * binding, such as a JSONException from analytics or a failed cast, is printed and the row is
     * left as far as it got, so one bad item does not stop the list.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (viewHolder is ViewHolder) {
                // The header row only exists when there are carousel episodes
                viewHolder.bindView(if (carouselEpisodes.isNullOrEmpty()) position else position - 1)
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds one slot for the header when there are carousel episodes. For example, 5 feed rows and
     * 3 carousel episodes give 6 positions: position 0 is the header and position 3 binds
     * mItems[2].
     */
    override fun getItemCount(): Int {
        return if (carouselEpisodes!!.isNotEmpty()) {
            mItems!!.size + 1
        }
        else {
            mItems!!.size
        }
    }

    /**
     * Position 0 gets the header type only when the carousel has episodes. Every other position
     * gets the default type from super, which onCreateViewHolder treats as a feed row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0 && carouselEpisodes!!.isNotEmpty()) {
            return KEY_FOOTER_VIEW
        }

        return super.getItemViewType(position)
    }

    /**
     * Adds nothing to the default; a recycled row's nested adapter and title listener are replaced
     * when it is bound again.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
    }

    /**
     * Cancels every header Timer, stopping the auto-advance tasks once the RecyclerView drops this
     * adapter, for example when a new adapter is set.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        timers.forEach { it.cancel() }
    }

    // Get section title according to type
    private fun getSectionTitle(position: Int? = 0): String {
        // Picks the row title from currentCellType, which bindView must set first. Kinds with no
        // title return an empty string, as do premium rows when premium is off and register rows
        // for signed-in users.
        return when (currentCellType) {
            HomeViewDataType.dailyEpisode -> context!!.getString(R.string.daily_essentials)
            HomeViewDataType.liveEpisode -> context!!.getString(R.string.live_podcasts)
            HomeViewDataType.personalEpisode -> {
                // Personal rows append the first name of the first stored user record after the
                // string_for text, and get an empty title when no user record is stored.
                val realm = Realm.getDefaultInstance()
                val userData = realm!!.where(UserInfoDB::class.java).findFirst()

                return if (userData != null) { context!!.getString(R.string.string_for) + " ${userData.firstName}"} else { "" }
            }
            HomeViewDataType.staticPlaylist -> context!!.getString(R.string.curated_by_podio_team)
            HomeViewDataType.customPlaylist -> context!!.getString(R.string.your_playlists)
            HomeViewDataType.userhistory -> context!!.getString(R.string.string_continue_listening)
            // Category rows take the name from mItems at position, so position must be the mItems
            // index, not the adapter position; with the default 0 it reads the first item.
            HomeViewDataType.category -> (mItems!![position!!].first as Category).categoryName
            HomeViewDataType.premiumForm -> {
                if (!DeveloperOptions.premiumEnabled) {
                    return ""
                }

                context!!.getString(R.string.more_torvirel)
            }
            HomeViewDataType.registerForm -> {
                if (TempMemory.isGuest) {
                    context!!.getString(R.string.become_podeor)
                } else {
                    ""
                }
            }
            else -> ""
        }
    }

    // Function manages every individual cell's appearance
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val homeItemTitle: TextView = itemView.findViewById(R.id.homeItemTitle)
        /**
         * Button shown only on the first feed row; tapping it opens SecondaryActivity.
         */
        private val homeItemBtn: ImageButton = itemView.findViewById(R.id.homeItemBtn)
        /**
         * Horizontal list whose adapter and layout manager bindView replaces on each bind,
         * according to the row's shape.
         */
        var homeItemRecyclerView: RecyclerView = itemView.findViewById(R.id.homeItemRecyclerView)
        /**
         * The "See all" arrow. Each shape branch sets its visibility, and the click listener set
         * at the end of bindView decides where it leads.
         */
        private val arrowImgView: ImageView = itemView.findViewById(R.id.arrowImgView)

        /**
         * Binds mItems[position] to this row, where position is already corrected for the header.
         * It first records the position as the last pressed one, then sets the title. Next it
         * picks the nested adapter from the shape and kind, and finally wires the "See all" arrow
         * and the title. Rows whose shape matches no branch get only their title and the arrow
         * listener.
         */
        @Throws(JSONException::class)
        fun bindView(position: Int) {
            // Done only when the first fragment in the home activity is a HomeFragment; the ?.
            // calls skip it when no home activity instance exists.
            if (HomeActivity.homeActivityInstance?.fragmentArray?.get(0) is HomeFragment) {
                (HomeActivity.homeActivityInstance?.fragmentArray?.get(0) as HomeFragment).apply {
                    lastPressedPosition = position
                }
            }

            // Also records the position when the feed is shown inside ProviderDetailActivity.
            if (currentActivity is ProviderDetailActivity) {
                currentActivity.lastPressedEpisode = position
            }

            // Verify index inside range
            if (mItems != null && mItems.lastIndex >= position) {
                // Out-of-range positions leave the row untouched. Each entry holds the row's data
                // first, then a pair of shape and data kind.
                val itemObject = mItems[position]
                currentCellType = itemObject.second.second
                currentCellShape = itemObject.second.first

                // The title has to be set after currentCellType is updated, because
                // getSectionTitle reads that field.
                homeItemTitle.text = getSectionTitle(position)
                // Only rows with a "See all" set a title listener, so a recycled row drops its
                // old one.
                homeItemTitle.setOnTouchListener(null)

                // In Arabic the arrow is turned 180 degrees, so it points the other way for
                // right-to-left text.
                if (TempMemory.chosenLanguage == "Arabic") {
                    arrowImgView.rotation = 180f
                }

                // If first item, visible SecondaryActivity button
                if (position != 0) {
                    // Only the first feed row (mItems index 0) shows the button. Other rows hide
                    // it but keep its space, since INVISIBLE does not remove a view from layout.
                    homeItemBtn.visibility = View.INVISIBLE
                }
                else {
                    homeItemBtn.visibility = View.VISIBLE
                    // On release this sends the "Timed option" analytics when logging is on and
                    // the user is not a guest, then opens SecondaryActivity. Returning true
                    // consumes every event, so no click listener on the button runs.
                    homeItemBtn.setOnTouchListener { v, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            v.startAnimation(buttonLongClick)
                        }
                        else if (event.action == MotionEvent.ACTION_UP) {
                            if (DeveloperOptions.enableAnalyticsLogging) {
                                if (!TempMemory.isGuest) {
                                    val userData = RealmManager.Get.UserPreferences.userCredentials
                                    FlurryAgent.setUserId(userData.userID.toString())

                                    // Send event
                                    val flurryMap = mapOf(
                                        "User" to userData?.userID.toString(),
                                        "Email" to userData?.userEmail,
                                        "Spot" to "Timed option",
                                        "Source" to "Home"
                                    )

                                    // Send event to flurry
                                    FlurryFunctions.sendFlurryEventWithParams(
                                        context!!,
                                        "Timed option",
                                        flurryMap
                                    )

                                    // Send mixpanel
                                    val mixpanel =
                                        MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey);

                                    // The same four properties as the Flurry map are sent to
                                    // Mixpanel.
                                    val userObject = JSONObject()
                                    userObject.put("User", userData?.userID.toString())
                                    userObject.put("Email", userData?.userEmail)
                                    userObject.put("Spot", "Timed option")
                                    userObject.put("Source", "Home")

                                    mixpanel.track("Timed option", userObject)
                                }
                            }

                            // Opened on every release, whether or not the analytics ran.
                            val intent = Intent(context!!, SecondaryActivity::class.java)
                            context!!.startActivity(intent)
                        }

                        return@setOnTouchListener true
                    }
                }

                // Set the initial layout for each cell like (Daily Podcast, Live podcast, etc...)
                if (currentCellShape == HomeViewControllerType.hugeRectangle) {
                    // This check stands apart from the if/else chain below. Only daily episodes
                    // get an adapter here; other kinds with this shape get none from this branch.
                    val episodeArray = itemObject.first as ArrayList<Episode>

                    arrowImgView.visibility = View.GONE

                    // Daily Podcasts
                    if (currentCellType == HomeViewDataType.dailyEpisode) {
                        val dailyEpisodeAdapter = HugeRectangleAdapter(episodeArray, true, false, currentActivity!!, playerLayout)

                        homeItemRecyclerView.adapter = dailyEpisodeAdapter
                        // Tells the nested list that its size does not change with its content,
                        // which saves layout passes.
                        homeItemRecyclerView.setHasFixedSize(true)
                        // Each bind installs a new horizontal layout manager, so the nested list's
                        // scroll position starts over.
                        homeItemRecyclerView.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
                    }
                }

                // BigRetangle Cell View
                if (currentCellShape == HomeViewControllerType.bigRectangle) {
                    // Big rectangles serve daily and personal episodes; any other kind gets no
                    // adapter, and the nested list is left as it is.
                    val episodeArray = itemObject.first as ArrayList<Episode>

                    arrowImgView.visibility = View.GONE

                    // Daily Podcasts
                    val recyclerViewAdapter = if (currentCellType == HomeViewDataType.dailyEpisode) {
                        // The two flags after the list differ per kind: daily episodes pass true,
                        // false, and personal episodes pass false, true.
                        BigRectangleAdapter(episodeArray, true, false, currentActivity!!, playerLayout)
                    }
                    // Personal Podcast
                    else if (currentCellType == HomeViewDataType.personalEpisode) {
                        BigRectangleAdapter(episodeArray, false, true, currentActivity!!, playerLayout)
                    }
                    else {
                        null
                    }

                    if (recyclerViewAdapter != null) {
                        homeItemRecyclerView.adapter = recyclerViewAdapter
                        homeItemRecyclerView.setHasFixedSize(true)
                        homeItemRecyclerView.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)

                        homeItemRecyclerView.adapter!!.notifyDataSetChanged()
                    }
                }
                // Small Rectangle Cell View
                else if (currentCellShape == HomeViewControllerType.smallRectangle) {
                    // Assigned exactly once in each of the three branches below, which Kotlin
                    // checks before the adapter is set.
                    val recyclerViewAdapter: SmallRectangleAdapter

                    // Static Playlists
                    if (currentCellType == HomeViewDataType.staticPlaylist) {
                        val episodeArray = itemObject.first as ArrayList<Playlist>
                        // The first three arguments are static playlists, custom playlists and
                        // episodes. In each branch exactly one of them is non-null, and the true
                        // flag sits in the matching place among the next three.
                        recyclerViewAdapter = SmallRectangleAdapter(episodeArray, null, null, true, false, false, currentActivity!!, playerLayout)

                        // With 6 or more playlists the row shows "See all"; with 5, for example,
                        // the arrow is hidden and the title gets no listener.
                        if (episodeArray.size >= 6) {
                            arrowImgView.visibility = View.VISIBLE
                            // Tapping the title logs "Static Playlist selection" and then clicks
                            // the arrow, whose listener opens the playlist screen.
                            homeItemTitle.setOnTouchListener { v, event ->
                                if (event.action == MotionEvent.ACTION_DOWN) {
                                    v.startAnimation(buttonLongClick)
                                }
                                else if (event.action == MotionEvent.ACTION_UP) {
                                    if (DeveloperOptions.enableAnalyticsLogging) {
                                        if (!TempMemory.isGuest) {
                                            val userData = RealmManager.Get.UserPreferences.userCredentials
                                            FlurryAgent.setUserId(userData.userID.toString())

                                            // Send event
                                            val flurryMap = mapOf(
                                                "User" to userData?.userID.toString(),
                                                "Email" to userData?.userEmail,
                                                "Spot" to homeItemTitle.text.toString(),
                                                "Source" to "Home"
                                            )

                                            // Send event to flurry
                                            FlurryFunctions.sendFlurryEventWithParams(
                                                context!!,
                                                "Static Playlist selection",
                                                flurryMap
                                            )

                                            // Send mixpanel
                                            val mixpanel =
                                                MixpanelAPI.getInstance(
                                                    context,
                                                    CyronixKeys.mixpanelKey
                                                );

                                            val userObject = JSONObject()
                                            userObject.put("User", userData?.userID.toString())
                                            userObject.put("Email", userData?.userEmail)
                                            userObject.put("Spot", homeItemTitle.text.toString())
                                            userObject.put("Source", "Home")

                                            mixpanel.track("Static Playlist selection", userObject)
                                        }
                                    }

                                    arrowImgView.performClick()
                                }

                                return@setOnTouchListener true
                            }
                        }
                        else {
                            arrowImgView.visibility = View.GONE
                        }
                    }
                    // Custom Playlists
                    else if (currentCellType == HomeViewDataType.customPlaylist) {
                        val episodeArray = itemObject.first as ArrayList<Playlist>
                        recyclerViewAdapter = SmallRectangleAdapter(null, episodeArray, null, false, true, false, currentActivity!!, playerLayout)

                        arrowImgView.visibility = View.GONE

                        // Unlike the other rows, this event is sent when the row is bound, not
                        // when it is tapped. It therefore fires on every bind of a custom playlist
                        // row while logging is on and the user is not a guest.
                        if (DeveloperOptions.enableAnalyticsLogging) {
                            if (!TempMemory.isGuest) {
                                val userData = RealmManager.Get.UserPreferences.userCredentials
                                FlurryAgent.setUserId(userData.userID.toString())

                                // Send event
                                val flurryMap = mapOf(
                                    "User" to userData?.userID.toString(),
                                    "Email" to userData?.userEmail,
                                    "Spot" to homeItemTitle.text.toString(),
                                    "Source" to "Home"
                                )

                                // Send event to flurry
                                FlurryFunctions.sendFlurryEventWithParams(
                                    context!!,
                                    "Custom Playlist selection",
                                    flurryMap
                                )

                                // Send mixpanel
                                val mixpanel =
                                    MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey);

                                // A JSONException from put here propagates out of bindView, which
                                // is why bindView declares it; onBindViewHolder catches it.
                                val userObject = JSONObject()
                                userObject.put("User", userData?.userID.toString())
                                userObject.put("Email", userData?.userEmail)
                                userObject.put("Spot", homeItemTitle.text.toString())
                                userObject.put("Source", "Home")

                                mixpanel.track("Custom Playlist selection", userObject)
                            }
                        }
                    }
                    else {
                        // Any other kind with this shape is treated as a list of episodes.
                        val episodeArray = itemObject.first as ArrayList<Episode>
                        recyclerViewAdapter = SmallRectangleAdapter(null, null, episodeArray, false, false, true, currentActivity!!, playerLayout)

                        arrowImgView.visibility = View.GONE
                    }

                    homeItemRecyclerView.adapter = recyclerViewAdapter
                    homeItemRecyclerView.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
                    homeItemRecyclerView.adapter!!.notifyDataSetChanged()
                }
                // Categories Cells View
                else if (currentCellShape == HomeViewControllerType.smallSquare) {
                    // Category rows hold one Category rather than a list; SmallSquareAdapter gets
                    // it together with the "Home" source label.
                    val cellCategoryObject = itemObject.first as Category

                    val categoryAdapter = SmallSquareAdapter(cellCategoryObject, "Home")
                    // Negative padding pulls the title up and the list's bottom edge down,
                    // tightening the category row.
                    homeItemTitle.setPadding(0, -15, 0, 0)
                    homeItemRecyclerView.setPadding(0, 0, 0, -10)

                    homeItemRecyclerView.adapter = categoryAdapter
                    homeItemRecyclerView.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
                    homeItemRecyclerView.adapter!!.notifyDataSetChanged()

                    // Is "See all" visible
                    if (cellCategoryObject.categoryPodcasts.size >= 6) {
                        // Shows "See all" when the category holds 6 or more podcasts.
                        arrowImgView.visibility = View.VISIBLE

                        // Here the arrow is clicked before the analytics run, the reverse of the
                        // static playlist row. The arrow listener opens the category only when the
                        // row's kind is category.
                        homeItemTitle.setOnTouchListener { v, event ->
                            if (event.action == MotionEvent.ACTION_DOWN) {
                                v.startAnimation(buttonLongClick)
                            }
                            else if (event.action == MotionEvent.ACTION_UP) {
                                arrowImgView.performClick()

                                if (DeveloperOptions.enableAnalyticsLogging) {
                                    if (!TempMemory.isGuest) {
                                        val userData = RealmManager.Get.UserPreferences.userCredentials
                                        FlurryAgent.setUserId(userData.userID.toString())

                                        // Send event
                                        val flurryMap = mapOf(
                                            "User" to userData?.userID.toString(),
                                            "Email" to userData?.userEmail,
                                            "Spot" to homeItemTitle.text.toString(),
                                            "Source" to "Home"
                                        )

                                        // Send event to flurry
                                        FlurryFunctions.sendFlurryEventWithParams(
                                            context!!,
                                            "Category Spot selection",
                                            flurryMap
                                        )

                                        // Send mixpanel
                                        val mixpanel =
                                            MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)

                                        val userObject = JSONObject()
                                        userObject.put("User", userData?.userID.toString())
                                        userObject.put("Email", userData?.userEmail)
                                        userObject.put("Spot", homeItemTitle.text.toString())
                                        userObject.put("Source", "Home")

                                        mixpanel.track("Category Spot selection", userObject)
                                    }
                                }
                            }

                            return@setOnTouchListener true
                        }
                    }
                    else {
                        arrowImgView.visibility = View.GONE
                    }
                }
                // SmallPortraitRectangle Cell View
                else if (currentCellShape == HomeViewControllerType.smallPortraitRectangle) {

                    val episodeArray = itemObject.first as ArrayList<Episode>

                    val smallPortraitRectangleAdapter = SmallPortraitRectangleAdapter(
                        episodeArray
                    )

                    homeItemRecyclerView.adapter = smallPortraitRectangleAdapter
                    homeItemRecyclerView.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
                    homeItemRecyclerView.adapter!!.notifyDataSetChanged()

                    // Is "See all" visible
                    if (episodeArray.size >= 3) {
                        // The threshold for this shape is 3 episodes, not 6.
                        arrowImgView.visibility = View.VISIBLE

                        // The title itself opens UserHistoryActivity after the analytics. The
                        // arrow's listener below has no branch for this row's kind, so tapping the
                        // arrow only animates it and logs the kind.
                        homeItemTitle.setOnTouchListener { v, event ->
                            if (event.action == MotionEvent.ACTION_DOWN) {
                                v.startAnimation(buttonLongClick)
                            }
                            else if (event.action == MotionEvent.ACTION_UP) {
                                if (DeveloperOptions.enableAnalyticsLogging) {
                                    if (!TempMemory.isGuest) {
                                        val userData = RealmManager.Get.UserPreferences.userCredentials
                                        FlurryAgent.setUserId(userData.userID.toString())

                                        // Send event
                                        val flurryMap = mapOf(
                                            "User" to userData?.userID.toString(),
                                            "Email" to userData?.userEmail,
                                            "Spot" to homeItemTitle.text.toString(),
                                            "Source" to "Home"
                                        )

                                        // Send event to flurry
                                        FlurryFunctions.sendFlurryEventWithParams(
                                            context!!,
                                            "Continue Listening spot selection",
                                            flurryMap
                                        )

                                        // Send mixpanel
                                        val mixpanel =
                                            MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)

                                        val userObject = JSONObject()
                                        userObject.put("User", userData?.userID.toString())
                                        userObject.put("Email", userData?.userEmail)
                                        userObject.put("Spot", homeItemTitle.text.toString())
                                        userObject.put("Source", "Home")

                                        mixpanel.track("Continue Listening spot selection", userObject)
                                    }
                                }

                                val intent = Intent(context!!, UserHistoryActivity::class.java)
                                context!!.startActivity(intent)
                            }

                            return@setOnTouchListener true
                        }
                    }
                    else {
                        arrowImgView.visibility = View.GONE
                    }
                }
                else if (currentCellShape == HomeViewControllerType.bigBanner) {
                    // Banner rows never show "See all".
                    arrowImgView.visibility = View.GONE

                    // The big banner appears only when premium is enabled; otherwise the adapter
                    // is cleared, so a recycled row shows nothing.
                    if (DeveloperOptions.premiumEnabled) {
                        val bigBannerAdapter = BigBannerAdapter(currentActivity!!, playerLayout)

                        homeItemRecyclerView.adapter = bigBannerAdapter
                        homeItemRecyclerView.setHasFixedSize(true)
                        homeItemRecyclerView.layoutManager = LinearLayoutManager(
                            context!!,
                            LinearLayoutManager.HORIZONTAL,
                            false
                        )

                        homeItemRecyclerView.adapter!!.notifyDataSetChanged()
                    }
                    else {
                        homeItemRecyclerView.adapter = null
                    }
                }
                // Medium Banner View
                else if (currentCellShape == HomeViewControllerType.mediumBanner) {
                    arrowImgView.visibility = View.GONE

                    // The medium banner is shown only to guests; for signed-in users the adapter
                    // is cleared.
                    if (TempMemory.isGuest) {
                        val mediumBannerAdapter = MediumBannerAdapter(currentActivity!!, playerLayout)

                        homeItemRecyclerView.adapter = mediumBannerAdapter
                        homeItemRecyclerView.setHasFixedSize(true)
                        homeItemRecyclerView.layoutManager = LinearLayoutManager(
                            context!!,
                            LinearLayoutManager.HORIZONTAL,
                            false
                        )

                        homeItemRecyclerView.adapter!!.notifyDataSetChanged()
                    }
                    else {
                        homeItemRecyclerView.adapter = null
                    }
                }

                // Set on every row, whatever its shape. The shared fields are read again from the
                // captured item because later binds overwrite them; without this, the arrow would
                // act on the kind of whichever row was bound last.
                arrowImgView.setOnClickListener {
                    it.startAnimation(buttonClick)

                    currentCellType = itemObject.second.second
                    currentCellShape = itemObject.second.first

                    // Logs the row's kind on each arrow tap, whether or not the tap leads
                    // anywhere.
                    Log.i("[Cyronix]", currentCellType.toString())

                    if (currentCellType == HomeViewDataType.staticPlaylist) {
                        // The static playlists are handed over through InterAppDataContainer under
                        // KEY_PLAYLIST, and are read from memory rather than from this row's item.
                        InterAppDataContainer.instance!!.putExtra(KEY_PLAYLIST, APIDataHandler.Read.readStaticPlaylistsFromMemory())

                        val intent = Intent(context!!, PlaylistV2Activity::class.java)
                        context!!.startActivity(intent)
                    } else if (currentCellType == HomeViewDataType.category && itemObject.first is Category) {
                        val category = itemObject.first as Category
                        val intent = Intent(context!!, SelectedCategoryActivity::class.java)
                        // The category is passed as a Parcelable extra under selectedCategoryKey.
                        intent.putExtra(selectedCategoryKey, category as Parcelable)

                        context!!.startActivity(intent)
                    }
                }
            }
        }
    }

    // Header View holder
    inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Carousel of carouselEpisodes, paged one episode at a time by the snap helper.
         */
        var headerItemRecyclerView: RecyclerView = itemView.findViewById(R.id.itemRecylerView)
        /**
         * Dot indicator with one dot per carousel episode, kept in step by the scroll listener.
         */
        var headerItemPageCounter: PageIndicatorView = itemView.findViewById(R.id.pageIndicatorView)
        var rView: RecyclerView? = null
        /**
         * Index of the episode shown. It is -1 before any tick or swipe, so the first timer tick
         * moves to (-1 + 1) % n = 0.
         */
        var currentIndex: Int = -1
        private var toggleText: TextView = itemView.findViewById(R.id.toggleText)
        private var toggleView: View = itemView.findViewById(R.id.toggleView)
        /**
         * Each header holder owns its own Timer, and init schedules the auto-advance task on it. It
         * ends when the adapter is let go or the screen is destroyed.
         */
        private val timer = Timer().also { timers.add(it) }

        /**
         * Runs once per header holder, so the carousel, timer and toggle are set up when the
         * holder is created, not on bind. It needs carouselEpisodes, currentActivity and
         * playerLayout to be non-null, and relies on context already being set by
         * onCreateViewHolder.
         */
        init {
            headerItemPageCounter.setCount(carouselEpisodes!!.size)

            if (TempMemory.chosenLanguage == "Arabic") {
                // Mirrors the indicator horizontally, so the dots run from the right in Arabic.
                headerItemPageCounter.scaleX = -1F
            }

            // Custom adapter for the cell
            val homeHeaderItemAdapter =
                HomeHeaderItemAdapter(carouselEpisodes, currentActivity!!, playerLayout!!)

            headerItemRecyclerView.adapter = homeHeaderItemAdapter
            headerItemRecyclerView.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            headerItemRecyclerView.adapter!!.notifyDataSetChanged()

            val snapHelper = PagerSnapHelper()
            // attachToRecyclerView throws IllegalStateException if the list already has an
            // OnFlingListener, so any existing one is removed first.
            headerItemRecyclerView.onFlingListener = null
            snapHelper.attachToRecyclerView(headerItemRecyclerView)

            // Schedule a task
            timer.schedule(
                scheduleTimerMonitor(),
                5000L,
                12000L
            );

            // Keep the page indicator in step with the carousel
            headerItemRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Only when a scroll settles, whether from a swipe or from the timer, is the fully
                // visible page read. currentIndex takes it, so the next timer tick continues from
                // the page the user left, and the indicator moves to it.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()

                        // NO_POSITION comes back when no page is fully visible, and in that case
                        // the old index is kept.
                        if (visiblePosition != RecyclerView.NO_POSITION) {
                            currentIndex = visiblePosition
                            headerItemPageCounter.selection = visiblePosition
                        }
                    }
                }
            })

            // Shows the slug found in onCreateViewHolder, for example "Ar".
            toggleText.text = currentLanguageSlug.toLowerCase().capitalize()

            // Switches between English and Arabic, but only when the adapter is hosted by
            // HomeActivity.
            toggleView.setOnClickListener {
                it.startAnimation(buttonClick)

                if (currentActivity is HomeActivity) {
                    val languageDBs = Realm.getDefaultInstance().where(PodcastLanguageCache::class.java).findAll()

                    // A slug containing "en" switches to "ar", and any other slug switches to
                    // "en"; the default "En" therefore goes to "ar".
                    currentLanguageSlug = if (currentLanguageSlug.toLowerCase().contains("en")) "ar" else "en"

                    for (podcastLanguageCache in languageDBs) {
                        // Matched ignoring case. When no cached language has the new slug,
                        // currentLanguageID and the label keep their old values even though the
                        // slug has changed.
                        if (podcastLanguageCache.podcastLanguageSlug.equals(currentLanguageSlug, true)) {
                            currentLanguageID = podcastLanguageCache.podcastLanguageID
                            toggleText.text = currentLanguageSlug.toLowerCase().capitalize()
                            break
                        }
                    }

                    // Sends currentLanguageID with a Put. When the callback arrives, the choice is
                    // kept in the app settings and the feed is curated again for it, on the main
                    // thread.
                    APICallsV2.General.accessUserData(
                        method = FuelCallMethod.Put,
                        userLanguage = currentLanguageID,
                        callback = { _, _, _, _ ->
                            currentActivity.runOnUiThread {
                                // The callback's arguments are ignored, so the setting is stored
                                // and the feed is rebuilt whatever the server answered.
                                val appSettings = RealmManager.Get.UserPreferences.getAppSettings(Defaults.Cache.defaultAppSettings())
                                // The settings object is written inside a Realm transaction, which
                                // Realm requires for any change to a stored object.
                                Realm.getDefaultInstance().executeTransaction { appSettings.currentUserPodcastLanguage = currentLanguageID }
                                (currentActivity.fragmentArray[0] as HomeFragment).curateMainData()
                            }
                        }
                    )
                }
            }

            // Tapping the label acts like tapping the toggle.
            toggleText.setOnClickListener {
                toggleView.performClick()
            }
        }

        // Periodically advances the carousel to the next episode
        private fun scheduleTimerMonitor(): TimerTask {
            // Builds the auto-advance task. Timer runs it on its own background thread, first
            // after 5 seconds and then every 12 seconds, as scheduled in init.
            return object : TimerTask() {
                override fun run() {
                    // A null or destroyed activity stops this holder's timer for good, because a
                    // cancelled Timer cannot take new tasks.
                    if (currentActivity?.isDestroyed != false) {
                        timer.cancel()
                        return
                    }
                    // With no episodes there is nothing to advance, and returning here also keeps
                    // the modulo below from dividing by zero.
                    val itemCount = carouselEpisodes?.size ?: 0
                    if (itemCount == 0) {
                        return
                    }

                    // Wraps around the carousel: with 4 episodes the index goes 0, 1, 2, 3, then
                    // back to 0.
                    currentIndex = (currentIndex + 1) % itemCount

                    // The scroll is posted to the view's thread because this task runs off the
                    // main thread, where views must not be touched.
                    headerItemRecyclerView.post {
                        headerItemRecyclerView.smoothScrollToPosition(currentIndex)
                    }
                }
            }
        }
    }
}

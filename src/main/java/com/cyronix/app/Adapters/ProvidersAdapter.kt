/*
 * Shows a list of podcasts as rows of three cover images, each row built from three consecutive
 * entries of the list. onCreateViewHolder inflates a row and saves the parent's context. bindView
 * and onBindViewHolder later need that context for strings, image loads and starting activities.
 * For each row, onBindViewHolder calls bindView to set the badges, then loads the covers and
 * attaches touch listeners. Releasing a touch on a cover opens that podcast's detail screen; in
 * search mode it first saves the podcast and a search record to Realm, and it may log a selection
 * event to Flurry and Mixpanel.
 */
package com.cyronix.app.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.ProviderDetailActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.convertDpToPixel
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.Constants.IMAGE_SIZE_PROVIDER
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Podcast
import com.torvirel.cache.CacheV2.Tables.Search
import com.torvirel.cache.CacheV2.Tables.UserInfoDB

import io.realm.RealmList
import io.realm.RealmModel

import org.json.JSONObject

/**
 * The adapter only reads mPodcast and never changes it. shouldAllowTopPicks, together with row 0,
 * asks for highest quality covers. source is sent as the Source value with every selection event.
 */
class ProvidersAdapter(
        private val mPodcast: ArrayList<Podcast>, var shouldAllowTopPicks: Boolean, actAsSearch: Boolean? = false,
        isUserProfile: Boolean = false, val source: String)
    : RecyclerView.Adapter<ProvidersAdapter.ViewHolder>() {
    //Fields
    val isProfile: Boolean
    /**
     * Stays null until onCreateViewHolder runs, and holds the context of the last parent passed
     * there. Every later use unwraps it with !!, so it relies on RecyclerView creating a holder
     * before binding one.
     */
    var context: Context? = null
    private val buttonClick = AlphaAnimation(1.0f, 0.7f)
    /**
     * Started on ACTION_DOWN on any cover, fading it from full to half opacity. No duration is set
     * here, so the Animation defaults apply.
     */
    private val buttonLongClick = AlphaAnimation(1.0f, 0.5f)
    //Intent extra key
    private val KEY_PROVIDER = "providerChosen"
    /**
     * Unwraps the constructor's nullable flag. It defaults to false, but passing null explicitly
     * throws NullPointerException when the adapter is built. When true, releasing a touch on a
     * cover saves the podcast and a search record before opening it.
     */
    private val actAsSearch: Boolean = actAsSearch!!

    init {
        isProfile = isUserProfile
    }

    /**
     * Removes every occurrence of element by value, one remove call per match; for [1, 2, 1] and 1
     * it leaves [2]. A null element ends at once, because a list of Int never contains null, so
     * the !! is never reached with null.
     */
    fun removeAll(list: MutableList<Int>, element: Int?) {
        while (list.contains(element))
            list.remove(element!!)
    }

    /**
     * Holds one row's three cover image views and, for each cover, a small square badge with its
     * text and a text laid over the cover. All views are looked up once in init and reused while
     * RecyclerView recycles the row.
     */
    inner class ViewHolder
    (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var firstProviderImageView: ImageView
        var secondProviderImageView: ImageView
        var thirdProviderImageView: ImageView
        var firstCoverTagText: TextView
        var secondCoverTagText: TextView
        private var thirdCoverTagText: TextView
        private var firstTag: View
        var firstTagText: TextView
        var secondTag: View
        var secondTagText: TextView
        var thirdTag: View
        var thirdTagText: TextView
        val ctaText: ConstraintLayout
        val ctaTextView: TextView


        // Each id must exist in item_providers, the layout that onCreateViewHolder inflates for
        // every row.
        init {
            firstProviderImageView = itemView.findViewById(R.id.firstProviderImageView)
            secondProviderImageView = itemView.findViewById(R.id.secondProviderImageView)
            thirdProviderImageView = itemView.findViewById(R.id.thirdProviderImageView)
            firstCoverTagText = itemView.findViewById(R.id.firstCoverItemTagTextView)
            secondCoverTagText = itemView.findViewById(R.id.secondCoverItemTagTextView)
            thirdCoverTagText = itemView.findViewById(R.id.thirdCoverItemTagTextView)
            firstTag = itemView.findViewById(R.id.firstSmallSquareTag)
            firstTagText = itemView.findViewById(R.id.firstSmallSquareTagTextView)
            secondTag = itemView.findViewById(R.id.secondSmallSquareTag)
            secondTagText = itemView.findViewById(R.id.secondSmallSquareTagTextView)
            thirdTag = itemView.findViewById(R.id.thirdSmallSquareTag)
            thirdTagText = itemView.findViewById(R.id.thirdSmallSquareTagTextView)
            ctaText = itemView.findViewById(R.id.ctaLayout)
            ctaTextView = itemView.findViewById(R.id.cta_textView)

        }


        // Reads the row's podcasts at indexes position*3, +1 and +2. The outer try leaves
        // podcastTwo null when only one entry is left, and the inner try leaves podcastThree null
        // when two are left. For a list of 7, row 2 gets only index 6 and both other slots stay
        // null.
        fun bindView(position: Int, itemView: View) {
            var podcastOne: Podcast? = null
            var podcastTwo: Podcast? = null
            var podcastThree: Podcast? = null
            try {
                podcastOne = mPodcast[position * 3]
                podcastTwo = mPodcast[position * 3 + 1]
                try {
                    podcastThree = mPodcast[position * 3 + 2]
                } catch (e: Exception) {

                }


            } catch (e: java.lang.Exception) {
            }

            // Badges are hidden as INVISIBLE rather than GONE, so they keep their space in the
            // layout. Each bind hides them all, then shows the ones that apply.
            firstTag.visibility = View.INVISIBLE
            firstTagText.visibility = View.INVISIBLE
            firstCoverTagText.visibility = View.INVISIBLE
            secondTag.visibility = View.INVISIBLE
            secondTagText.visibility = View.INVISIBLE
            secondCoverTagText.visibility = View.INVISIBLE
            thirdTag.visibility = View.INVISIBLE
            thirdTagText.visibility = View.INVISIBLE
            thirdCoverTagText.visibility = View.INVISIBLE
            if (podcastOne != null) {
                // The exclusive check runs after this one and writes to the same badge text. A
                // podcast that is both original and exclusive therefore shows the exclusive text.
                if (podcastOne.isOriginal) {
                    this.firstTag.visibility = View.VISIBLE
                    this.firstTagText.visibility = View.VISIBLE
                    this.firstTagText.text = this@ProvidersAdapter.context!!.getString(R.string.original_episode)
                }
                if (podcastOne.isExclusive) {
                    firstTag.visibility = View.VISIBLE
                    this.firstTagText.visibility = View.VISIBLE
                    this.firstTagText.text = this@ProvidersAdapter.context!!.getString(R.string.exclusive_episode)
                }
                // hasNew is checked after isNew on the same cover text, so the new episodes text
                // wins over the new podcast text when both flags are set.
                if (podcastOne.isNew) {
                    this.firstCoverTagText.visibility = View.VISIBLE
                    this.firstCoverTagText.text = this@ProvidersAdapter.context!!.getString(R.string.new_podcast)
                }
                if (podcastOne.hasNew) {
                    firstCoverTagText.visibility = View.VISIBLE
                    firstCoverTagText.text = this@ProvidersAdapter.context!!.getString(R.string.new_episodes)
                }

            }
            // The second and third slots repeat the same four checks against their own views, with
            // the same order of precedence.
            if (podcastTwo != null) {
                if (podcastTwo.isOriginal) {
                    secondTag.visibility = View.VISIBLE
                    secondTagText.visibility = View.VISIBLE
                    secondTagText.text = this@ProvidersAdapter.context!!.getString(R.string.original_episode)
                }
                if (podcastTwo.isExclusive) {
                    secondTag.visibility = View.VISIBLE
                    secondTagText.visibility = View.VISIBLE
                    secondTagText.text = this@ProvidersAdapter.context!!.getString(R.string.exclusive_episode)
                }
                if (podcastTwo.isNew) {
                    secondCoverTagText.visibility = View.VISIBLE
                    secondCoverTagText.text = this@ProvidersAdapter.context!!.getString(R.string.new_podcast)
                }
                if (podcastTwo.hasNew) {
                    secondCoverTagText.visibility = View.VISIBLE
                    secondCoverTagText.text = this@ProvidersAdapter.context!!.getString(R.string.new_episodes)
                }
            }
            if (podcastThree != null) {
                if (podcastThree.isOriginal) {
                    thirdTag.visibility = View.VISIBLE
                    thirdTagText.visibility = View.VISIBLE
                    thirdTagText.text = this@ProvidersAdapter.context!!.getString(R.string.original_episode)
                }
                if (podcastThree.isExclusive) {
                    thirdTag.visibility = View.VISIBLE
                    thirdTagText.visibility = View.VISIBLE
                    thirdTagText.text = this@ProvidersAdapter.context!!.getString(R.string.exclusive_episode)
                }
                if (podcastThree.isNew) {
                    thirdCoverTagText.visibility = View.VISIBLE
                    thirdCoverTagText.text = this@ProvidersAdapter.context!!.getString(R.string.new_podcast)
                }
                if (podcastThree.hasNew) {
                    thirdCoverTagText.visibility = View.VISIBLE
                    thirdCoverTagText.text = this@ProvidersAdapter.context!!.getString(R.string.new_episodes)
                }
            }

        }


    }

    /**
     * Saves the parent's context for later binds, then inflates item_providers without attaching
     * it, since RecyclerView adds the view itself. Every row uses the same layout, whatever
     * viewType is.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val calendarOptions = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_providers, parent, false)
        // Logged once per new holder, not per bind, so logcat shows how many rows were created
        // rather than recycled.
        Log.i("ProvidersContainer", "Inflated")
        return ViewHolder(calendarOptions)
    }

    /**
     * Reads the same three entries as bindView, but with a single try. Each assignment finishes
     * before the next index is read, so an out-of-range index leaves only the later slots null.
     * For a list of 5, row 1 gets indexes 3 and 4 and a null third slot.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        //Variables
        var podcastOne: Podcast? = null
        var podcastTwo: Podcast? = null
        var podcastThree: Podcast? = null
        try {
            podcastOne = mPodcast[position * 3]
            podcastTwo = mPodcast[position * 3 + 1]
            podcastThree = mPodcast[position * 3 + 2]
        } catch (ignored: java.lang.Exception) {
        }

        // Any exception thrown while setting the badges is dropped, so the cover loads and
        // listeners below still run for this row.
        try {
            viewHolder.bindView(position, viewHolder.itemView)
        } catch (ignored: java.lang.Exception) {
        }

        //Widgets
        val firstProviderImageView = viewHolder.firstProviderImageView
        val secondProviderImageView = viewHolder.secondProviderImageView
        val thirdProviderImageView = viewHolder.thirdProviderImageView

        //Image size in pixels for this device
        val imageSizePx = convertDpToPixel(IMAGE_SIZE_PROVIDER, context!!)

        //Set images
        firstProviderImageView.setImageDrawable(null)
        // All three covers are cleared before loading so a recycled row does not keep the previous
        // row's images. This matters most when a slot has an empty URL, because then no load
        // starts to replace them.
        secondProviderImageView.setImageDrawable(null)
        thirdProviderImageView.setImageDrawable(null)
        if (podcastOne != null) {
            // The loader is given the podcast ID, not this URL. The URL only decides whether a
            // request is made at all. An empty URL leaves the view empty.
            if (podcastOne.podcastImageURl != "") {
                // Only row 0, and only while shouldAllowTopPicks is true, requests the highest
                // quality image; all other rows use the loader's default. Both dimensions use
                // imageSizePx, which is IMAGE_SIZE_PROVIDER dp converted for this device.
                if (position == 0 && shouldAllowTopPicks) {
                    loadImageFromProxyIntoImageView(firstProviderImageView, "podcast", podcastOne.podcastID.toString(), imageSizePx, imageSizePx, context!!, isHiestQuality = true)
                } else {
                    loadImageFromProxyIntoImageView(firstProviderImageView, "podcast", podcastOne.podcastID.toString(), imageSizePx, imageSizePx, context!!)
                }
            }

        } else {
            // A slot with no podcast, as in the last row of a list whose size is not a multiple of
            // three, gets a transparent background.
            firstProviderImageView.setBackgroundColor(Color.TRANSPARENT)
        }

        // The second and third covers follow the same rules as the first: an empty URL starts no
        // load, and row 0 with top picks gets highest quality.
        if (podcastTwo != null) {
            if (podcastTwo.podcastImageURl != "") {
                if (position == 0 && shouldAllowTopPicks) {
                    loadImageFromProxyIntoImageView(secondProviderImageView, "podcast", podcastTwo.podcastID.toString(), imageSizePx, imageSizePx, context!!, isHiestQuality = true)
                } else {
                    loadImageFromProxyIntoImageView(secondProviderImageView, "podcast", podcastTwo.podcastID.toString(), imageSizePx, imageSizePx, context!!)
                }
            }

        } else secondProviderImageView.setBackgroundColor(Color.TRANSPARENT)
        if (podcastThree != null) {
            if (podcastThree.podcastImageURl != "") {
                if (position == 0 && shouldAllowTopPicks) {
                    loadImageFromProxyIntoImageView(thirdProviderImageView, "podcast", podcastThree.podcastID.toString(), imageSizePx, imageSizePx, context!!, isHiestQuality = true)
                } else {
                    loadImageFromProxyIntoImageView(thirdProviderImageView, "podcast", podcastThree.podcastID.toString(), imageSizePx, imageSizePx, context!!)
                }
            }

        } else thirdProviderImageView.setBackgroundColor(Color.TRANSPARENT)


        //Set Click listeners
        val finalPodcastOne = podcastOne
        // The val copy above lets the null check inside this lambda smart-cast the podcast. On
        // ACTION_DOWN the cover fades. On ACTION_UP the tap is handled only while
        // APIMemoryV2.curationRequestedDuration is -1; otherwise nothing happens. Other actions,
        // such as ACTION_MOVE or ACTION_CANCEL, only return true.
        firstProviderImageView.setOnTouchListener { p0, p1 ->
            if (p1!!.action == MotionEvent.ACTION_DOWN) {
                p0!!.startAnimation(buttonLongClick)
            } else if (p1.action == MotionEvent.ACTION_UP && APIMemoryV2.curationRequestedDuration == -1) {
                // A release on an empty slot does nothing beyond consuming the event.
                if (finalPodcastOne != null) {
                    // In search mode the podcast is stored with the searchPodcast directory type,
                    // and a Search record of type "podcast" is saved with its ID. For this slot
                    // the analytics event is logged in every mode, before the detail screen
                    // opens.
                    if (actAsSearch) {
                        // directoryType stores the enum's ordinal, so reordering the DirectoryType
                        // constants would change what already saved rows mean.
                        finalPodcastOne.directoryType = DirectoryType.searchPodcast.ordinal
                        // saveItem takes a RealmList, so the single podcast, and below the single
                        // Search record, is wrapped in a one-item list.
                        RealmManager.Set.saveItem(RealmList<RealmModel>(finalPodcastOne))
                        val searchObj = Search()
                        searchObj.searchResultID = finalPodcastOne.podcastID
                        searchObj.searchType = "podcast"
                        RealmManager.Set.saveItem(RealmList<RealmModel>(searchObj))
                    }
                        // Guests, and builds with analytics logging off, skip the event. For
                        // everyone else, the !! below throws if userCredentials returns null.
                        if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                            val userRealmObject: UserInfoDB? = RealmManager.Get.UserPreferences.userCredentials

                            // Flurry first gets the user ID as its user, then the event with User,
                            // Email and Source. Mixpanel then tracks the same event name with the
                            // same three properties.
                            FlurryAgent.setUserId(userRealmObject!!.userID.toString())
                                FlurryFunctions.sendFlurryEventWithParams(context!!,"Podcast selection", mapOf(Pair("User",userRealmObject.userID.toString()),Pair("Email",userRealmObject.userEmail),Pair("Source",source)))
                                val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                                val props = JSONObject()
                                props.put("User", userRealmObject.userID.toString())
                                props.put("Email", userRealmObject.userEmail)
                                props.put("Source", source)
                                mixpanel.track("Podcast selection", props)


                        }

                    // The whole podcast object is passed as the extra under KEY_PROVIDER, so the
                    // detail activity must read it back with that same key.
                    val intent = Intent(context, ProviderDetailActivity::class.java)
                    intent.putExtra(KEY_PROVIDER, finalPodcastOne)
                    context!!.startActivity(intent)
                }
            }
            // Returning true consumes every event on the cover. The view therefore gets no click
            // callback, and taps are handled only in this listener.
            true
        }
        val finalPodcastTwo = podcastTwo
        // Same touch handling as the first cover, except that a null podcast returns early instead
        // of being wrapped in an if.
        secondProviderImageView.setOnTouchListener { p0, p1 ->
            if (p1!!.action == MotionEvent.ACTION_DOWN) {
                p0!!.startAnimation(buttonLongClick)
            } else if (p1.action == MotionEvent.ACTION_UP && APIMemoryV2.curationRequestedDuration == -1) {
                if (finalPodcastTwo == null)
                    return@setOnTouchListener true
                if (actAsSearch) {
                    finalPodcastTwo.directoryType = DirectoryType.searchPodcast.ordinal
                    RealmManager.Set.saveItem(RealmList<RealmModel>(finalPodcastTwo))
                    val searchObj = Search()
                    searchObj.searchResultID = finalPodcastTwo.podcastID
                    searchObj.searchType = "podcast"
                    RealmManager.Set.saveItem(RealmList<RealmModel>(searchObj))

                }
                val intent = Intent(context, ProviderDetailActivity::class.java)
                intent.putExtra(KEY_PROVIDER, finalPodcastTwo)
                context!!.startActivity(intent)
                // Unlike the first slot, this event is logged only after the detail screen is
                // started, whether or not the adapter acts as search.
                if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {
                    // Same analytics as the first slot: the guest and logging checks, the !! on
                    // credentials, and identical event properties.
                    val userRealmObject: UserInfoDB? = RealmManager.Get.UserPreferences.userCredentials

                    FlurryAgent.setUserId(userRealmObject!!.userID.toString())
                    FlurryFunctions.sendFlurryEventWithParams(context!!,"Podcast selection", mapOf(Pair("User",userRealmObject.userID.toString()),Pair("Email",userRealmObject.userEmail),Pair("Source",source)))
                    val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                    val props = JSONObject()
                    props.put("User", userRealmObject.userID.toString())
                    props.put("Email", userRealmObject.userEmail)
                    props.put("Source", source)
                    mixpanel.track("Podcast selection", props)


                }
            }
            true
        }
        val finalPodcastThree = podcastThree
        // Third cover: same flow as the second, with the search save first, then startActivity,
        // then the analytics event.
        thirdProviderImageView.setOnTouchListener { p0, p1 ->
            if (p1!!.action == MotionEvent.ACTION_DOWN) {
                p0!!.startAnimation(buttonLongClick)
            } else if (p1.action == MotionEvent.ACTION_UP && APIMemoryV2.curationRequestedDuration == -1) {
                if (finalPodcastThree == null)
                    return@setOnTouchListener true
                if (actAsSearch) {
                    finalPodcastThree.directoryType = DirectoryType.searchPodcast.ordinal
                    RealmManager.Set.saveItem(RealmList<RealmModel>(finalPodcastThree))
                    val searchObj = Search()
                    searchObj.searchResultID = finalPodcastThree.podcastID
                    searchObj.searchType = "podcast"
                    RealmManager.Set.saveItem(RealmList<RealmModel>(searchObj))

                }
                val intent = Intent(context, ProviderDetailActivity::class.java)
                intent.putExtra(KEY_PROVIDER, finalPodcastThree)
                context!!.startActivity(intent)
                if (DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest) {

                    val userRealmObject: UserInfoDB? = RealmManager.Get.UserPreferences.userCredentials

                    FlurryAgent.setUserId(userRealmObject!!.userID.toString())
                    FlurryFunctions.sendFlurryEventWithParams(context!!,"Podcast selection", mapOf(Pair("User",userRealmObject.userID.toString()),Pair("Email",userRealmObject.userEmail),Pair("Source",source)))
                    val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                    val props = JSONObject()
                    props.put("User", userRealmObject.userID.toString())
                    props.put("Email", userRealmObject.userEmail)
                    props.put("Source", source)
                    mixpanel.track("Podcast selection", props)

                }
            }
            true
        }
    }


    /**
     * Rounds up so a partial last row still shows: 7 podcasts give ceil(7/3) = 3 rows, 6 give 2,
     * and an empty list gives 0.
     */
    override fun getItemCount(): Int {
        return Math.ceil(mPodcast.size.toDouble() / 3).toInt()
    }


}

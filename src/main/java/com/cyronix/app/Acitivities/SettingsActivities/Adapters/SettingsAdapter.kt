/*
 * Turns two parallel lists into a tappable settings menu: mItems gives each row's label and
 * itemFunctions gives the SettingsOption that the same position runs. onCreateViewHolder stores
 * the parent's context, and handleButton uses it for every intent, so handleButton needs at least
 * one row to have been created. A tap plays a short fade and passes the row's option to
 * handleButton, which opens another screen, shares text, opens a web page or signs the user out.
 * For the join, signout and notifications options it first reports a Flurry event and a Mixpanel
 * event, but only when analytics logging is enabled and the user is not a guest.
 */
package com.cyronix.app.Acitivities.SettingsActivities.Adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.InterestsActivity
import com.cyronix.app.Acitivities.PreLoadActivity
import com.cyronix.app.Acitivities.SettingsActivities.AppSettingsActivity
import com.cyronix.app.Acitivities.SettingsActivities.NotificationActivity
import com.cyronix.app.Acitivities.SettingsActivities.UserSettingsActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.HomeViewControllerType
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.cyronix.app.CustomClasses.SettingsOption
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Category

import org.json.JSONObject

class SettingsAdapter(private val mItems: List<String>, private val itemFunctions : List<SettingsOption>) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    /**
     * Holds only the most recently inflated row view, because each onCreateViewHolder call
     * overwrites it.
     */
    var theView: View? = null
    var context : Context? = null
    var category : Category? = null
    var currentCellType : HomeViewDataType? = null
    var currentCellShape : HomeViewControllerType? = null

    // animation
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    /**
     * Fades to a lower alpha than buttonClick (0.5 versus 0.7), so a long press looks different
     * from a plain tap.
     */
    private val buttonLongClick = AlphaAnimation(1f, 0.5f)

    // View lookup cache
    inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

        var itemTitle : TextView
        var arrowImg : ImageView

        init {
            itemTitle =  itemView.findViewById(R.id.itemTitle) as TextView
            arrowImg =  itemView.findViewById(R.id.arrowImg) as ImageView
        }

    }

    // Business Logic
    // Determine number of items
    override fun getItemCount(): Int {
        // The row count comes from mItems only, so itemFunctions must hold at least as many
        // entries. Otherwise a tap on a later row throws IndexOutOfBoundsException in the click
        // listener.
        return mItems.size
    }

    // Return a custom ViewHolder to access items
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mContext = parent.context
        context = mContext
        val inflater = LayoutInflater.from(context)
        val contactView = inflater.inflate(R.layout.item_settings, parent, false)
        theView = contactView
        // Clips the row's drawing to its outline, so content stays inside whatever shape the row
        // background defines.
        theView!!.setClipToOutline(true)
        return ViewHolder(theView!!)
    }

    // Obtain data
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val itemTitleLabel = viewHolder.itemTitle
        val itemTitle = mItems[position]
        val arrowImg = viewHolder.arrowImg
        itemTitleLabel.text = itemTitle


        // Mirrors the arrow image by turning it half a turn when the chosen language is Arabic.
        if (TempMemory.chosenLanguage == "Arabic"){
            arrowImg.rotation = 180f
        }

        // Setting OnClickListener
        viewHolder.itemView.setOnClickListener({view ->

            view.startAnimation(buttonClick)
            // The option is picked by the same position as the label. For example, position 5 in
            // SettingsActivity's lists is the podcaster label and SettingsOption.join.
            handleButton(itemFunctions[position])

        })

        // Returning true consumes the long press, so the click listener does not also run and no
        // option is handled.
        viewHolder.itemView.setOnLongClickListener(View.OnLongClickListener {v -> v.startAnimation(buttonLongClick);true})

    }

    /**
     * Every branch reads context with !!, so calling this before onCreateViewHolder has set
     * context throws NullPointerException.
     */
    fun handleButton(function : SettingsOption){

        when (function){

            SettingsOption.account -> {

                val intent = Intent(context, UserSettingsActivity::class.java)
                context!!.startActivity(intent)

            }

            SettingsOption.prefrences -> {

                val intent = Intent(context, AppSettingsActivity::class.java)
                context!!.startActivity(intent)

            }

            SettingsOption.about -> {

                val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://app-maker.example/about/"))
                context!!.startActivity(i)

            }

            SettingsOption.share ->{

                val part1 = context!!.getString(R.string.share_part_1)
                val part2 = context!!.getString(R.string.share_part_2)
                val taglyhne = context!!.getString(R.string.torvirel_hashtag)
                val playStore = "https://play.google.com/store/apps/details?id=com.cyronix.app&hl=en"


                // The message is the first share string, a blank line, the second share string, a
                // space, the store page address, and then the hashtag string with no separator
                // before it.
                val fullMessage = part1 + "\n\n" +part2 + " " +playStore + taglyhne
                val sendIntent = Intent()
                // ACTION_SEND with a text/plain type lets the system offer any app that accepts
                // shared plain text.
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullMessage)
                sendIntent.type = "text/plain"
                context!!.startActivity(sendIntent)

            }

            SettingsOption.join -> {

                // The Flurry and Mixpanel events both carry the user id and email from the stored
                // credentials.
                if (DeveloperOptions.enableAnalyticsLogging) {

                    if (!TempMemory.isGuest) {

                        val userInfo = RealmManager.Get.UserPreferences.userCredentials
                        FlurryAgent.setUserId(userInfo.userID.toString())
                        val flurryParams = mapOf<String,String?>(Pair("User", userInfo.userID.toString()), Pair("Email", userInfo.userEmail))
                        FlurryFunctions.sendFlurryEventWithParams(context!!,"Become a Podcaster",flurryParams)


                        //*****************************
                        //*********************** Mixpanel
                        //*****************************


                        val mixpanel = MixpanelAPI.getInstance(context, com.torvirel.base.GlobalValues.CyronixKeys.mixpanelKey)
                        val props = JSONObject()

                        props.put("User",userInfo.userID.toString())
                        props.put("Email",userInfo.userEmail)

                        mixpanel.track("Become a Podcaster", props)


                    }
                }

                // Opens the web page in whatever app handles ACTION_VIEW. This also runs for
                // guests and when logging is off.
                val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://app-maker.example/creators/"))
                context!!.startActivity(i)

            }

            SettingsOption.signout -> {

                if (DeveloperOptions.enableAnalyticsLogging) {

                    if (!TempMemory.isGuest) {

                        val userInfo = RealmManager.Get.UserPreferences.userCredentials
                        FlurryAgent.setUserId(userInfo.userID.toString())
                        val flurryParams = mapOf<String,String?>(Pair("User", userInfo?.userID.toString()), Pair("Email", userInfo?.userEmail))
                        FlurryFunctions.sendFlurryEventWithParams(context!!,"User Signed out",flurryParams)


                    //*****************************
                    //*********************** Mixpanel
                    //*****************************


                    val mixpanel = MixpanelAPI.getInstance(context, com.torvirel.base.GlobalValues.CyronixKeys.mixpanelKey)
                    val props = JSONObject()

                    props.put("User",userInfo.userID.toString())
                    props.put("Email",userInfo.userEmail)

                    mixpanel.track("User Signed out", props)


                    }
                }

                // The analytics above are sent before logUserOut and disconnectFromFacebook run,
                // and both of those run before the new screen starts.
                Helper.logUserOut()
                Helper.disconnectFromFacebook()

                val intent = Intent(context!!, PreLoadActivity::class.java)
                // NEW_TASK together with CLEAR_TASK removes every existing activity in the task.
                // PreLoadActivity becomes the only screen, and Back cannot return to the settings.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context!!.startActivity(intent)

            }

            // in Edit mode
            SettingsOption.interests -> {

                val intent = Intent(context!!, InterestsActivity::class.java)

                // The true boolean under userEditKey is the only extra this launch adds to a plain
                // InterestsActivity start.
                intent.putExtra("userEditKey",true)
                context!!.startActivity(intent)
            }


            SettingsOption.notifications -> {

                if (DeveloperOptions.enableAnalyticsLogging) {

                    if (!TempMemory.isGuest) {


                        val userInfo = RealmManager.Get.UserPreferences.userCredentials
                        FlurryAgent.setUserId(userInfo.userID.toString())
                        val flurryParams = mapOf<String,String?>(Pair("User", userInfo?.userID.toString()), Pair("Email", userInfo?.userEmail))
                        FlurryFunctions.sendFlurryEventWithParams(context!!,"Editing Notifications",flurryParams)


                        //*****************************
                        //*********************** Mixpanel
                        //*****************************


                        val mixpanel = MixpanelAPI.getInstance(context, com.torvirel.base.GlobalValues.CyronixKeys.mixpanelKey)
                        val props = JSONObject()

                        props.put("User",userInfo.userID.toString())
                        props.put("Email",userInfo.userEmail)

                        mixpanel.track("Editing Notifications", props)


                    }
                }

                // Opens NotificationActivity whether or not the analytics above ran.
                val intent = Intent(context!!, NotificationActivity::class.java)
                context!!.startActivity(intent)

            }

            else -> {}

        }

    }

}

/*
 * Shows a fixed set of location rows (home, office, a preset picker and a saved-address picker)
 * and turns a tap on a saved location into a travel-time lookup, then a curated playlist.
 * onBindViewHolder reads presets and saved addresses from Realm. It picks each row's label and
 * highlight from savedIndices and the shared companion selectedIndex, then attaches click and
 * long-click handlers that capture unmanaged copies of that data. A click either changes
 * selectedIndex and rebinds every row, or calls calculateTimeAndCurate, which gets a trip time
 * from GoogleCalls and passes it to APICallsV2 before opening PlaylistV2Activity. Long clicks hand
 * a managed address to GetMeSomewhereV2Activity.deletionDisclaimer.
 */
package com.cyronix.app.Acitivities.GetMeSomewhereActivity.Adapters

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.R
import com.cyronix.app.Acitivities.GetMeSomewhereActivity.GetMeSomewhereV2Activity
import com.cyronix.app.Acitivities.PlaylistActivity.PlaylistV2Activity
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.CustomClasses.createMessage
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.GlobalValues.GoogleCalls
import com.torvirel.cache.CacheV2.Tables.PresetsCache
import com.torvirel.cache.CacheV2.Tables.UserAddress

import io.realm.Realm

/**
 * Row meaning is fixed by adapter position, not by the address data: 0 is home, 1 is office, 2
 * opens the preset picker and 3 the saved-address picker. A tap on a row past 3 gets the name and
 * colour logic but matches no branch, so it does nothing.
 */
class UserSavedLocationV2Adapter(mAddress: ArrayList<UserAddress>, currentActivity: Activity) : RecyclerView.Adapter<UserSavedLocationV2Adapter.ViewHolder>(){
    private val mAddress : ArrayList<UserAddress> = mAddress
    private val currentActivity : Activity = currentActivity

    /**
     * Set from the parent in onCreateViewHolder; every context!! below relies on RecyclerView
     * creating a holder before binding it or delivering a click to it.
     */
    var context : Context? = null
    /**
     * Same Activity as currentActivity; within this adapter it is only used to post the playlist
     * launch to the UI thread.
     */
    var thisActivity: Activity = currentActivity
    /**
     * Positions 0 (home) and 1 (office) whose address type was found in Realm while binding. A
     * position in this list turns its row blue, relabels it and makes a tap start curation instead
     * of toggling selection. The contains guard keeps each entry single.
     */
    var savedIndices = ArrayList<Int>();

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserSavedLocationV2Adapter.ViewHolder {
        // Inflate the custom layout
        context = parent.context
        val inflater = LayoutInflater.from(context)
        val contactView = inflater.inflate(R.layout.item_user_location_v2, parent, false)

        Log.i("UserInterestContainer", "Inflated")
        // Return a new holder instance
        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(viewHolder: UserSavedLocationV2Adapter.ViewHolder, position: Int) {
        // Get the data model based on position
        val address = mAddress[position]
        // Opened on each bind and closed once the queries below are done; the listeners only use
        // values copied out before the close.
        var realm = Realm.getDefaultInstance()

        // Set item views based on your views and data model
        val textView = viewHolder.addressNameTextView
        var addressImageView = viewHolder.addressImageView

        textView.text = address.addressName

        // copyFromRealm detaches these lists from the Realm, so the click and dialog lambdas can
        // still read them after realm.close(). They show the database as it was at this bind.
        val presets = realm.copyFromRealm(realm.where(PresetsCache::class.java).findAll())
        val myAddress = realm.copyFromRealm(realm.where(UserAddress::class.java).findAll())

        when(position){
            0->{ //Home
                addressImageView.setImageResource(R.mipmap.ic_home_gray)
                // addressType "1" marks home and "2" below marks office; the row's label is
                // replaced only when such an address exists.
                if(realm.where(UserAddress::class.java).equalTo("addressType", "1").findFirst() != null){
                    if(!savedIndices.contains(0)) {
                        savedIndices.add(0)
                    }
                }
                if(savedIndices.contains(0)) {
                    Log.i("Cyronix", "Home Found")
                    textView.setText("Home")
                }
            }
            1->{//Office
                addressImageView.setImageResource(R.mipmap.ic_office_gray)
                if(realm.where(UserAddress::class.java).equalTo("addressType", "2").findFirst() != null){
                    if(!savedIndices.contains(1)) {
                        savedIndices.add(1)
                    }
                }
                if(savedIndices.contains(1)) {
                    Log.i("Cyronix", "Office Found")
                    textView.setText("Office")
                }
            }
            2->{
                addressImageView.setImageResource(R.mipmap.ic_globe)
            }
            3->{
                addressImageView.setImageResource(R.mipmap.ic_star)
            }
        }

        // Home and office turn blue when saved or when selectedIndex points at them. Every other
        // row is set to white first, which also clears any tint a recycled view carries. Example:
        // selectedIndex 3 fails this test for position 2, so that row goes white here and the next
        // check turns it blue.
        if ((selectedIndex == position && position < 2)
            || (position == 0 && savedIndices.contains(0))
            || (position == 1 && savedIndices.contains(1)))     {
            textView.setTextColor(ContextCompat.getColor(context!!, R.color.blueAlternative))
            addressImageView.setColorFilter(ContextCompat.getColor(context!!, R.color.blueAlternative), PorterDuff.Mode.MULTIPLY)
        } else {
            textView.setTextColor(Color.parseColor("#FFFFFF"))
            addressImageView.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY)
        }
        // Any selection above 1 comes from a preset or saved-address pick, and it is shown on the
        // preset row (position 2), never on row 3.
        if(selectedIndex>1 && position == 2){
            textView.setTextColor(ContextCompat.getColor(context!!, R.color.blueAlternative))
            addressImageView.setColorFilter(ContextCompat.getColor(context!!, R.color.blueAlternative), PorterDuff.Mode.MULTIPLY)
        }

        realm.close()

        // position and address are captured at bind time; notifyDataSetChanged rebinds all rows,
        // so every selection change replaces these listeners with fresh ones.
        holder@ viewHolder.itemView.setOnClickListener { view ->
            try {
                when (position) {
                    0 -> { //Home
                        // A saved home goes straight to curation. An unsaved one toggles: the
                        // first tap selects it, and a second tap on the selected row resets
                        // selectedIndex to -1.
                        if (savedIndices.contains(0)) {
                            calculateTimeAndCurate(address.addressLat, address.addressLong)
                        } else if (selectedIndex != position) {
                            selectedIndex = position
                            notifyDataSetChanged()
                        } else {
                            selectedIndex = -1
                            notifyDataSetChanged()
                        }
                    }
                    1 -> { //Office
                        if (savedIndices.contains(1)) {
                            calculateTimeAndCurate(address.addressLat, address.addressLong)
                        } else if (selectedIndex != position) {
                            selectedIndex = position
                            notifyDataSetChanged()
                        } else {
                            selectedIndex = -1
                            notifyDataSetChanged()
                        }
                    }
                    2 -> { // Presets not yet saved by the user
                        // Collects the names of presets that no saved address uses as its name.
                        // Example: presets Home, Office and Gym with one saved address named Home
                        // give Office and Gym. If every preset is saved, the dialog opens with no
                        // items.
                        var otherPresets = ArrayList<String>()
                        for (preset in presets) {
                            var proceed = false;
                            for (myPreset in myAddress) {
                                if (myPreset.addressName == preset.presetName)
                                    proceed = true
                            }
                            if (!proceed) {
                                otherPresets.add(preset.presetName)
                            }
                        }
                        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
                        alertDialog.setTitle(context!!.getString(R.string.choose_an_option))

                        alertDialog.setItems(otherPresets.toTypedArray<CharSequence>(), DialogInterface.OnClickListener { dialog, which ->
                            Log.i("Cyronix", otherPresets[which])
                            for (preset in presets) {
                                if (preset.presetName == otherPresets[which]) {
                                    // Preset IDs map onto selectedIndex by subtracting 1: ID 1
                                    // selects the home row, ID 2 the office row, and any ID of 3
                                    // or more highlights the preset row through the selectedIndex
                                    // > 1 check.
                                    selectedIndex = preset.presetID - 1
                                    notifyDataSetChanged()
                                    break
                                }
                            }
                        })
                        alertDialog.show()

                    }
                    3 -> {
                        val optionsArray = ArrayList<String>();
                        // Lists every saved address by name, home and office included; with none
                        // saved, an error message is shown instead of a dialog.
                        for(option in myAddress) {
                            optionsArray.add(option.addressName)
                        }
                        if(!optionsArray.isEmpty()) {
                            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
                            alertDialog.setTitle(context!!.getString(R.string.choose_an_option))

                            alertDialog.setItems(
                                optionsArray.toTypedArray<CharSequence>(),
                                DialogInterface.OnClickListener { dialog, which ->
                                    for (myAddresses in myAddress) {
                                        // Addresses are matched by name, so when two share a name
                                        // the first one in myAddress wins.
                                        if (myAddresses.addressName == optionsArray[which]) {
                                            // selectedIndex is set from addressID before curation
                                            // starts, with no rebind, so the highlight only
                                            // appears on a later rebind.
                                            selectedIndex = myAddresses.addressID-1;
                                            calculateTimeAndCurate(myAddresses.addressLat, myAddresses.addressLong)
                                            break
                                        }
                                    }
                                })
                            alertDialog.show()
                        } else {
                            createMessage(currentActivity, context!!.getString(R.string.oh_oh), context!!.getString(R.string.no_saved_location))
                        }
                    }
                }
            }catch(e:NullPointerException){
                // calculateTimeAndCurate shows the loader and then dereferences lastLocation with
                // !!, so a missing location lands here and the loader is hidden again before the
                // permission message. Only errors thrown before the asynchronous callbacks reach
                // this catch.
                GetMeSomewhereV2Activity.hideLoader()
                createMessage(currentActivity, context!!.getString(R.string.oh_oh), context!!.getString(R.string.location_permission_needed))
            }
        }

        viewHolder.itemView.setOnLongClickListener(
            View.OnLongClickListener {
                // Any long press clears the selection, but no rebind is requested here.
                selectedIndex = -1;
                if(position <2 ){
                    // A managed object is fetched by addressID because deletionDisclaimer receives
                    // the Realm record itself, not the detached copy held in address.
                    var myAddressCache = Realm.getDefaultInstance()
                        .where(UserAddress::class.java)
                        .equalTo("addressID", address.addressID).findFirst()
                    if (myAddressCache != null) {
                        GetMeSomewhereV2Activity.deletionDisclaimer(myAddressCache, position)
                    }
                }

                else if(position == 3){
                    // Same saved-address list as a tap on row 3, but the picked entry is offered
                    // for deletion instead of curation, with position 3 passed along.
                    var optionsArray = ArrayList<String>();
                    for(drop in myAddress){
                        optionsArray.add(drop.addressName)
                    }
                    if(!optionsArray.isEmpty()) {

                        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
                        alertDialog.setTitle(context!!.getString(R.string.choose_an_option))

                        alertDialog.setItems(optionsArray.toTypedArray<CharSequence>(), DialogInterface.OnClickListener { dialog, which ->
                            for (myAddresses in myAddress) {
                                if (myAddresses.addressName == optionsArray[which]) {
                                    var myAddressCache = Realm.getDefaultInstance()
                                        .where(UserAddress::class.java)
                                        .equalTo("addressID", myAddresses.addressID).findFirst()
                                    if (myAddressCache != null) {
                                        GetMeSomewhereV2Activity.deletionDisclaimer(
                                            myAddressCache,
                                            position
                                        )
                                    }
                                    break
                                }
                            }
                        })
                        alertDialog.show()
                    }
                    else
                        createMessage(currentActivity, context!!.getString(R.string.oh_oh), context!!.getString(R.string.no_saved_location))

                }
                // Returning true consumes the long press so it is not also delivered as a click.
                true
            }
        )
    }

    /**
     * Works in three steps: a trip time from the last known location to the given coordinates
     * using the activity's current transport mode, then curateTimefull with that duration, then
     * the playlist screen. The loader shown first is hidden on every failure path; on success this
     * method does not hide it.
     */
    fun calculateTimeAndCurate(addressLat: String, addressLong:String){
        GetMeSomewhereV2Activity.showLoader()
        Log.i("CyronixLocation", "Curating for saved location")
        // lastLocation!! throws NullPointerException when no location is known, which the click
        // handler catches. Coordinates are passed as strings.
        GoogleCalls.findTravelTime(GetMeSomewhereV2Activity.lastLocation!!.latitude.toString(), GetMeSomewhereV2Activity.lastLocation!!.longitude.toString(), addressLat, addressLong, GetMeSomewhereV2Activity.getModeOfTransportation(), {
                success -> Log.i("CyronixLocation", "Current time needed ${GoogleCalls.tripTime}")
            // A trip time of 0 is treated like a failed lookup and ends with the transport-mode
            // error message.
            if(success && GoogleCalls.tripTime != 0 ) {
                APICallsV2.Post.curateTimefull(duration = GoogleCalls.tripTime!!, callback = {
                        success, message, action, interests, content ->
                    if (success) {
                        // The curated content is stored under KEY_PLAYLIST in
                        // InterAppDataContainer before PlaylistV2Activity starts, both posted to
                        // the UI thread.
                        thisActivity.runOnUiThread {
                            InterAppDataContainer.instance!!.putExtra(KEY_PLAYLIST, content!!)
                            var intent = Intent(context!!, PlaylistV2Activity::class.java)
                            context!!.startActivity(intent) }
                    }
                    else{
                        GetMeSomewhereV2Activity.hideLoader()

                    }
                })
            }
            else{
                currentActivity.runOnUiThread {
                    GetMeSomewhereV2Activity.hideLoader()
                    createMessage(
                        currentActivity!!,
                        context!!.getString(R.string.oh_oh),
                        context!!.getString(R.string.couldnt_find_time_using_this_mode_of_transportation)
                    )
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return mAddress.size
    }

    /**
     * Removes every occurrence of element one call at a time. Example: [1, 0, 1] with 1 becomes
     * [0]. A null element is never contained in a list of Int, so the loop does not run and the !!
     * is never reached.
     */
    fun removeAll(list: MutableList<Int>, element: Int?) : Unit{
        while(list.contains(element))
            list.remove(element!!)
    }

    /**
     * Holds the label and icon views, looked up once per inflated row and reused across binds.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Your holder should contain and initialize a member variable
        // for any view that will be set as you render a row
        var addressNameTextView = itemView.findViewById(R.id.locationNameTextView) as TextView
        var addressImageView = itemView.findViewById(R.id.locationIconImageView) as ImageView



    }

    companion object {
        /**
         * Kept in the companion, so every instance of this adapter shares one selection. -1 means
         * nothing selected, 0 and 1 are the home and office rows, and higher values come from
         * preset or address IDs minus one.
         */
        var selectedIndex = -1
    }
}

/*
 * Shows a list of Playlist records as RecyclerView rows, each with a title, a description and an
 * optional image loaded through a proxy helper. A tap stores the chosen playlist in
 * InterAppDataContainer under a fixed key, starts ProvidersActivity and, when analytics logging is
 * on for a non-guest user, sends the user's ID and email to Flurry and Mixpanel. A long press
 * opens a confirmation alert; on yes it sends a delete request and removes the row at once. The
 * adapter edits mPlaylists in place, so the list the caller passed in shrinks too.
 */
package com.cyronix.app.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.webkit.URLUtil
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.ProvidersActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.loadImageFromProxyIntoImageView
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.R
import com.flurry.android.FlurryAgent
import com.irozon.alertview.AlertActionStyle
import com.irozon.alertview.AlertStyle
import com.irozon.alertview.AlertView
import com.irozon.alertview.objects.AlertAction
import com.makeramen.roundedimageview.RoundedImageView
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.base.GlobalValues.DeveloperOptions
import com.torvirel.base.GlobalValues.CyronixKeys
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Playlist

import org.json.JSONObject

class UserCustomPlaylistsAdapter(val mPlaylists: ArrayList<Playlist>): RecyclerView.Adapter<UserCustomPlaylistsAdapter.ViewHolder>(){

    /**
     * Press feedback: a tap fades the row to 70% opacity, a long press to 50%.
     */
    private val buttonClick = AlphaAnimation(1f, 0.7f)
    private val buttonLongClick = AlphaAnimation(1f, .5f)

    /**
     * The playlist is stored under this key on tap.
     */
    private val KEY_PLAYLIST = "customPlaylistChosen"
    /**
     * Set from the parent in onCreateViewHolder; bindView and the click handlers dereference it
     * with !!, so they need a row to have been created first.
     */
    var context: Context? = null
    var playlistView: View? = null

    // Inflates the item_playlist layout for each row.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : UserCustomPlaylistsAdapter.ViewHolder {

        context = parent.context
        val inflater = LayoutInflater.from(context)
        // Holds only the most recently inflated row and is overwritten on each call.
        playlistView = inflater.inflate(R.layout.item_playlist,parent, false)
        Log.i("PlaylistContainer", "Inflated")
        return ViewHolder(playlistView!!)
    }

    override fun onBindViewHolder(holder: UserCustomPlaylistsAdapter.ViewHolder, position: Int) {

        holder.bindView(position)
    }

    override fun getItemCount(): Int
    {
        return mPlaylists.size
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val nameTextView: TextView = itemView.findViewById(R.id.playlist_name) as TextView
        var descriptionTextView = itemView.findViewById(R.id.playlist_description) as TextView
        var durationTextView = itemView.findViewById(R.id.playlist_duration) as TextView
        var playlistImageView =  itemView.findViewById(R.id.playlist_image) as RoundedImageView
        var shaderLayout: View = itemView.findViewById(R.id.shaderLayout)


        fun bindView(position: Int)
        {
            val playlist = mPlaylists[position]

            nameTextView.text = playlist.playlistTitle
            descriptionTextView.text = playlist.playlistDescription
            durationTextView.visibility = View.GONE

            nameTextView.setTextColor(Color.WHITE)
            descriptionTextView.setTextColor(Color.WHITE)

            // This compares against the literal text "null", not a null reference, so a missing
            // description stored as that text hides the line.
            if (playlist.playlistDescription == "null")
                descriptionTextView.visibility = View.GONE
            else
                descriptionTextView.visibility = View.VISIBLE


            // Reset on every bind because holders are recycled; otherwise a reused row would keep
            // the previous playlist's overlay.
            shaderLayout.visibility = View.GONE
            // The !! throws if the image URL is null; a URL that is not valid leaves the image
            // view unchanged and the overlay hidden.
            if(URLUtil.isValidUrl(playlist.playlistImageURL!!))
            {
                loadImageFromProxyIntoImageView(playlistImageView, "playlist", playlist.playlistImageURL, 300f, 300f, context!!)
                Log.i("Cyronix", playlist.playlistImageURL)


                if (!playlist.playlistImageURL!!.contains("null"))
                    shaderLayout.visibility = View.VISIBLE
            }

            // A long press asks whether to delete the playlist.
            itemView.setOnLongClickListener(View.OnLongClickListener {

                v ->
                v.startAnimation(buttonLongClick)

                val alert = AlertView(context!!.getString(R.string.watch_out), context!!.getString(R.string.watch_out_delete_playlist_message), AlertStyle.IOS)
                alert.addAction(AlertAction(context!!.getString(R.string.string_yes), AlertActionStyle.DEFAULT) {
                    // The row is removed right below without waiting for this callback, whose
                    // arguments are unused.
                    APICallsV2.General.accessUserData(method = FuelCallMethod.Delete, customPlaylist = Pair(playlist, 0))
                    {
                        isSuccessful, exception, wException, tag ->
                    }
                    // position is the index captured at bind time.
                    mPlaylists.removeAt(position);
                    notifyItemRemoved(position);
                    // Rebinds the rows from this index onward so their listeners capture their
                    // new, shifted indexes.
                    notifyItemRangeChanged(position, mPlaylists.size);
                })
                // The rows are inflated in the screen's activity.
                alert.show(context as AppCompatActivity)


                // Returning true consumes the long press, so the tap listener does not also fire.
                true })


            itemView.setOnClickListener {
                it.startAnimation(buttonClick)
                // Stored before the activity is started; instance!! throws if the container was
                // never created.
                InterAppDataContainer.instance!!.putExtra(KEY_PLAYLIST, playlist)

                val intent = Intent(context, ProvidersActivity::class.java)
                context!!.startActivity(intent)
                if(DeveloperOptions.enableAnalyticsLogging && !TempMemory.isGuest)
                {
                    // Credentials are read again on each tap, and the same user ID and email go to
                    // both services.
                    var flat = RealmManager.Get.UserPreferences.userCredentials

                    FlurryAgent.setUserId(flat.userID.toString());

                    val Map = mapOf("User" to flat?.userID.toString(), "Email" to flat?.userEmail)
                    FlurryFunctions.sendFlurryEventWithParams(context!!, "Custom Playlist Selection", Map)


                    val mixpanel = MixpanelAPI.getInstance(context, CyronixKeys.mixpanelKey)
                    val props = JSONObject()
                    props.put("User", flat.userID.toString())
                    props.put("Email", flat.userEmail)
                    mixpanel.track("Custom Playlist selection", props)
                }
            }
        }
    }
}

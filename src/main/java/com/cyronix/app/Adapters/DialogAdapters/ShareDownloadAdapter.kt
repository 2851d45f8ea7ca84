/*
 * Lists the action labels for an episode and carries out the one that is clicked: download, share
 * or delete. Each click then dismisses the dialog held in Helper.alertDialog. Actions are picked
 * by comparing the clicked text with localized string resources, so the labels must equal those
 * strings exactly. A label that matches none only closes the dialog. Download and delete keep the
 * file on disk and the Realm record of the episode in step.
 */
package com.cyronix.app.Adapters.DialogAdapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.DownloadsActivity
import com.cyronix.app.CustomClasses.FlurryFunctions
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.createMessage
import com.cyronix.app.Downloads.DirectoryHelper
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.R
import com.cyronix.app.Services.DownloadEpisodeService
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.Episode

import io.realm.RealmList

class ShareDownloadAdapter(private val mChoices: MutableList<String>, var episode: Episode, var currentActivity: Activity) : RecyclerView.Adapter<ShareDownloadAdapter.ViewHolder>() {

    /**
     * Taken from the parent in onCreateViewHolder. Every click path dereferences it with !!, so a
     * row must have been created before any click.
     */
    var context: Context? = null

    companion object {
        /**
         * Shared by all instances through the companion object. Here it only steers the branch
         * taken by the current click.
         */
        var selectedChoice = ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        val contactView = layoutInflater.inflate(R.layout.item_cyronix_dialog, parent, false)
        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val choice = mChoices[position]

        val textView = viewHolder.choiceTextView

        textView.text = choice

        viewHolder.itemView.setOnClickListener {
            selectedChoice = choice

            // This test uses choice while the later ones use selectedChoice; they are equal
            // because selectedChoice was just assigned.
            if(choice == context!!.getString(R.string.string_list_download)) {
                // The file name is guessed from the MP3 URL, in the same way the delete path finds
                // the file, so the existence check, the saved name and deletion all refer to the
                // same file.
                val fileName = URLUtil.guessFileName(episode.episodeMP3Url, null, null)

                // If the file is already on disk, the user gets a warning and no second download
                // is started.
                if (Downloads.doesFileExist(fileName)) {
                    createMessage(currentActivity,
                            context!!.getString(R.string.watch_out),
                            context!!.getString(R.string.file_already_exists))
                } else {
                    // The service receives the episode URL, the root directory name with a
                    // trailing slash as the target, and the episode ID.
                    context!!.startService(DownloadEpisodeService.getDownloadService(context!!,
                            episode.episodeMP3Url,
                            DirectoryHelper.ROOT_DIRECTORY_NAME + "/",
                            episode.episodeID ))

                    FlurryFunctions.sendFlurryEvent(context!!, "[Android] Downloading Episode " + episode.episodeName)

                    Log.i("DownloadItemName", "Guessed Episode Name: " + URLUtil.guessFileName(episode.episodeMP3Url, null, null))

                    // The episode is marked as downloaded and saved to Realm as soon as the
                    // service starts, not when the download finishes.
                    episode.directoryType = DirectoryType.downloads.ordinal
                    episode.downloadFileName = fileName
                    RealmManager.Set.saveItem(RealmList(episode))
                }
            } else if(selectedChoice == context!!.getString(R.string.string_list_share)) {
                // The share text joins localized fragments with the episode's name, author and a
                // link built from its ID.
                val shareSub =  context!!.getString(R.string.hey_im_listening_notice) + " " +  episode.episodeName + " " +
                        context!!.getString(R.string.string_by) + " " + episode.episodeAuthor + " " +
                        context!!.getString(R.string.on_cyronix) + "\n" + context!!.getString(R.string.come_join_me) + " https://podcast.example/episodes/id/" + episode.episodeID
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSub)
                FlurryFunctions.sendFlurryEvent(context!!, "[Android] Shared Episode")
                sharingIntent.type = "text/plain"
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an
                // Activity.
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context!!.startActivity(sharingIntent)
            } else if (selectedChoice == context!!.getString(R.string.string_delete)) {
                Downloads.deleteFile(URLUtil.guessFileName(episode.episodeMP3Url, null, null))
                // The analytics event and the list update wait for this callback, so they happen
                // only after Realm has removed the record.
                RealmManager.Delete.Episodes.deleteDownloadedEpisode(episode) {
                    FlurryFunctions.sendFlurryEvent(context!!, "[Android] Deleted Episode " + episode.episodeName)

                    // The removal is posted to the UI thread because it changes the downloads list
                    // from inside the Realm callback.
                    currentActivity.runOnUiThread {
                        DownloadsActivity.removeItem()
                    }
                }
            }


            // Runs after every branch, including when nothing matched, and throws if
            // Helper.alertDialog is null.
            Helper.alertDialog!!.dismiss()
        }
    }

    override fun getItemCount(): Int {
        return mChoices.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var choiceTextView: TextView = itemView.findViewById(R.id.cyronixItemTextView) as TextView
        var choiceLayout : RelativeLayout = itemView.findViewById(R.id.mainLayout) as RelativeLayout
    }
}

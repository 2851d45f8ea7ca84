/*
 * Shows a context menu as a bottom sheet over the current activity. The static updateRecyclerView
 * builds the sheet from the activity_menu layout and sizes its peek height from the item count. It
 * then binds a MenuAdapter for whichever of playlist, episode or podcast is given and sets
 * dismissal rules. MenuActivity itself finishes as soon as it resumes.
 */
package com.cyronix.app.Acitivities.MenuActivity

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.MenuActivity.Adapters.MenuAdapter
import com.cyronix.app.CustomClasses.MenuOption
import com.cyronix.app.CustomClasses.toDP
import com.cyronix.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast

class MenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
    }

    override fun onResume() {
        super.onResume()
        // The activity closes as soon as it becomes visible.
        finish()
    }

    companion object {
        fun updateRecyclerView(
            itemList: List<String>,
            itemFunctions: List<MenuOption>,
            currentActivity: Activity,
            viewToAdjust: View,
            givenPlaylist: Playlist? = null,
            givenEpisode: Episode? = null,
            givenPodcast: Podcast? = null,
            position: Int
        ) {
            val bottomSheetDialog = BottomSheetDialog(currentActivity)
            bottomSheetDialog.setContentView(R.layout.activity_menu)
            val bottomSheetBehavior = bottomSheetDialog.behavior
            // One row per item plus one extra: with 4 items the peek height is 5 ×
            // toDP(currentActivity, 50).
            bottomSheetBehavior.peekHeight = (itemList.size + 1) * toDP(currentActivity, 50)

            // Precedence is playlist, then episode, then podcast, so the adapter gets only one
            // subject even when several are passed. If all three are null, the last branch passes
            // a null podcast.
            val menuAdapter = if(givenPlaylist != null) {
                MenuAdapter(itemList, itemFunctions, givenPlaylist, null, null, bottomSheetDialog, viewToAdjust, currentActivity, position)
            } else if(givenEpisode != null) {
                MenuAdapter(itemList, itemFunctions, null, givenEpisode, null, bottomSheetDialog, viewToAdjust, currentActivity, position)
            } else {
                MenuAdapter(itemList, itemFunctions, null, null, givenPodcast, bottomSheetDialog, viewToAdjust, currentActivity, position)
            }

            bottomSheetDialog.apply {
                // The view is found only because setContentView ran above; !! throws if the layout
                // lacks menuRecyclerView.
                findViewById<RecyclerView>(R.id.menuRecyclerView)!!.adapter = menuAdapter
                findViewById<RecyclerView>(R.id.menuRecyclerView)!!.layoutManager = LinearLayoutManager(currentActivity)
                findViewById<RecyclerView>(R.id.menuRecyclerView)!!.adapter!!.notifyDataSetChanged()
            }

            // Menus without the englishLang option close on outside taps and when dragged hidden.
            if (!itemFunctions.contains(MenuOption.englishLang)) {
                bottomSheetDialog.setCanceledOnTouchOutside(true)

                bottomSheetBehavior.setBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    }

                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        when (newState) {
                            // Collapsing restores full opacity of viewToAdjust; hiding dismisses
                            // the dialog, which also fires the dismiss listener.
                            BottomSheetBehavior.STATE_COLLAPSED -> {
                                viewToAdjust.alpha = 1.0f
                            }
                            BottomSheetBehavior.STATE_HIDDEN -> {
                                bottomSheetDialog.dismiss()
                            }
                            else -> {}
                        }
                    }
                })

            } else {
                // The language sheet can't be dismissed by the user
                bottomSheetDialog.setCancelable(false)
                bottomSheetBehavior.isHideable = false
            }

            // This listener is set in both branches, so every dismissal resets viewToAdjust to
            // full opacity.
            bottomSheetDialog.setOnDismissListener {
                viewToAdjust.alpha = 1.0f
            }

            bottomSheetDialog.show()
        }
    }
}

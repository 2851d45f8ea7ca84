/*
 * Shows playlists in ViewPager tabs: one tab holding every playlist, then one tab per category.
 * onCreate only binds views. The data flow happens in onPostResume: it pulls the list from
 * InterAppDataContainer, builds the pager once, attaches a listener that bolds the current tab,
 * and then calls updateUI. APIMemoryV2.curationRequestedDuration picks the mode: -1 is treated as
 * untimed, and any other value shows the timed header and hides the tabs. Back navigation and the
 * mode button reset the value to -1.
 */
package com.cyronix.app.Acitivities.PlaylistActivity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.cyronix.app.Acitivities.HomePageActivities.HomeActivity
import com.cyronix.app.Acitivities.PlaylistActivity.Fragments.PlaylistFragment
import com.cyronix.app.Acitivities.SecondaryActivity
import com.cyronix.app.CustomClasses.Helper
import com.cyronix.app.CustomClasses.InterAppDataContainer
import com.cyronix.app.CustomClasses.KEY_PLAYLIST
import com.cyronix.app.R
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.Playlist

import kotlin.KotlinNullPointerException

class PlaylistV2Activity : AppCompatActivity() {

    var viewPager: ViewPager? = null
    var viewPagerTab: SmartTabLayout? = null
    var fragmentAdapter: FragmentStatePagerItemAdapter? = null
    private var mainTitle: TextView? = null
    private var timedLayout: RelativeLayout? = null
    private var toolbarTitle: TextView? = null

    var thisContext: Context? = null
    var thisActivity: PlaylistV2Activity? = null


    /** Position of the tab whose title is shown in bold; its font is reset to regular
     * when another page scrolls into view. */
    var lastTabPosition = 0

    var allPlaylists: ArrayList<Playlist> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_v2)


        viewPager = findViewById(R.id.viewPager)
        viewPagerTab = findViewById(R.id.viewPagerTab)
        mainTitle = findViewById(R.id.mainTitle)
        timedLayout = findViewById(R.id.timedLayout)
        toolbarTitle = findViewById(R.id.toolbarTitle)

        thisContext = this@PlaylistV2Activity
        thisActivity = this@PlaylistV2Activity
    }

    fun onChangeModeClick(view: View) {
        // In untimed mode this opens SecondaryActivity; in timed mode it resets the duration to
        // -1, closes this screen and goes to HomeActivity.
        if (APIMemoryV2.curationRequestedDuration == -1) {
            startActivity(Intent(this, SecondaryActivity::class.java))
        } else {
            APIMemoryV2.curationRequestedDuration = -1
            finish()
            startActivity(Intent(this, HomeActivity::class.java))
        }
    }

    fun onBackArrowClick(view: View) {
        onBackPressed()
    }

    /**
     * Resetting the duration on the way out means the next visit starts in untimed mode.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        APIMemoryV2.curationRequestedDuration = -1
    }

    /**
     * Expects allPlaylists to be loaded and the views bound. Example: categories Tech, "", Art,
     * Tech reduce to Tech, "", Art and sort to "", Art, Tech; the empty name collects nothing and
     * is skipped, giving the tabs All, Art, Tech.
     */
    fun fillViewPager() {
        // Create tabs.
        // Putting the tabs in an Adapter is necessary for having multiple fragments
        val pages = FragmentPagerItems.with(this).create()

        // Only the arguments bundle of the new fragment is passed; the pager adapter creates its
        // own PlaylistFragment from the class and this bundle.
        pages.add(
            FragmentPagerItem.of(
                getString(R.string.string_all),
                PlaylistFragment::class.java, // Fragment class
                PlaylistFragment.newInstance(allPlaylists).arguments
            )
        )


        val allPlaylistCategories = arrayListOf<String>()  // Category Name
        for (playlist in allPlaylists) {
            if (!allPlaylistCategories.contains(playlist.playlistParentCategoryName)) {
                allPlaylistCategories.add(playlist.playlistParentCategoryName)
            }
        }
        // String sorting is case-sensitive, so names starting with an uppercase letter come before
        // lowercase ones.
        for (categoryName in allPlaylistCategories.sorted()) {
            val playlists: ArrayList<Playlist> = arrayListOf()
            for (playlist in allPlaylists) {
                if (playlist.playlistParentCategoryName == categoryName &&
                    categoryName != ""
                ) {
                    playlists.add(playlist)
                }
            }
            // Skips the empty-name category, whose list always stays empty.
            if (playlists.isNotEmpty()) {
                pages.add(
                    FragmentPagerItem.of(
                        categoryName,
                        PlaylistFragment::class.java, // Fragment class
                        PlaylistFragment.newInstance(playlists).arguments
                    )
                )
            }
        }

        fragmentAdapter =
            FragmentStatePagerItemAdapter(supportFragmentManager, pages)

        viewPager!!.adapter = fragmentAdapter
        viewPagerTab!!.apply {
            setDistributeEvenly(false)
            setViewPager(viewPager!!)
        }
        // A limit equal to the page count keeps every tab's fragment alive instead of destroying
        // pages that are swiped away.
        viewPager!!.offscreenPageLimit = pages.size
        viewPager!!.currentItem = 0
    }

    /**
     * In timed mode the duration is divided by 60 before formatting, so 1800 is passed to
     * Helper.formatTimeText as 30.
     */
    fun updateUI() {
        if (APIMemoryV2.curationRequestedDuration == -1) {
            timedLayout!!.visibility = View.GONE
        } else {
            try {
                TempMemory.shouldReloadUntimePlaylist = true
                toolbarTitle!!.text = getString(R.string.timed_playlists)
                timedLayout!!.visibility = View.VISIBLE
                mainTitle!!.text = getString(R.string.podcasts_curated_for) +" "+  Helper.formatTimeText(
                    APIMemoryV2.curationRequestedDuration / 60, this
                )

                viewPagerTab!!.visibility = View.GONE
            } catch (e: KotlinNullPointerException) {
                viewPager!!.adapter = null
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // The container instance must exist. The list is adopted only while allPlaylists is still
        // empty, so later resumes keep the first list.
        val instance = InterAppDataContainer.instance!!
        if (instance.hasExtra(KEY_PLAYLIST)) {
            if (allPlaylists.isEmpty()) {
                allPlaylists =
                    instance.getExtra(KEY_PLAYLIST) as ArrayList<Playlist>
            }
        }

        // The pager is built only on the first resume, and later resumes reuse the same adapter.
        if (fragmentAdapter == null) {
            fillViewPager()
        }

        // onPageScrolled fires repeatedly during a swipe. Each time, the previously bold tab gets
        // the regular font, the tab at position gets the bold one, and lastTabPosition is updated.
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                viewPagerTab!!.getTabAt(lastTabPosition).findViewById<TextView>(R.id.custom_tab_text).typeface =
                    Typeface.createFromAsset(resources.assets, "fonts/poppins.ttf")
                viewPagerTab!!.getTabAt(position).findViewById<TextView>(R.id.custom_tab_text).typeface =
                    Typeface.createFromAsset(resources.assets, "fonts/poppins_bold.ttf")
                lastTabPosition = position
            }
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {}
        })

        // Runs after the pager is built, so in timed mode the tab strip that fillViewPager set up
        // is hidden again.
        updateUI()

    }
}

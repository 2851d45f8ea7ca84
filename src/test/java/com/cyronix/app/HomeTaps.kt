package com.cyronix.app

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.SplashActivity
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.cyronix.app.CustomClasses.HomeViewDataType
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.CacheV2.Tables.Podcast
import io.realm.RealmList
import org.robolectric.RuntimeEnvironment

/** Reaching screens as a user does (home rows by title, tiles tapped with a real touch), and reading what the server keeps. */
object HomeTaps {
    /** Launches the app (signing a new user in first unless [user] is false) and follows it to the screen it settles on. */
    fun home(user: Boolean = true): Activity {
        if (user) AppRun.signIn()
        return AppRun.follow(AppRun.start(Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)), 3)
    }

    /** A finger down and up on the view (the home tiles act on touch, not on click). */
    fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** The home row whose title reads [title], scrolled into view. */
    fun row(home: Activity, title: String): View {
        val list = home.findViewById<RecyclerView>(R.id.homeFragmentRecyclerView)
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            AppRun.settle(1)
            for (c in 0 until list.childCount)
                list.getChildAt(c).takeIf { it.findViewById<TextView>(R.id.homeItemTitle)?.text == title }?.let { return it }
        }
        error("no home row '$title'")
    }

    /** Taps tile [index] of the home row [title] and starts the screen it asks for. */
    fun <T : Activity> openTile(home: Activity, title: String, index: Int = 0): T {
        tap(row(home, title).findViewById<RecyclerView>(R.id.homeItemRecyclerView).getChildAt(index))
        return AppRun.start(next())
    }

    /** The next screen the app asks for, waiting for it. */
    fun next(): Intent {
        var i: Intent? = null
        check(AppRun.settle { i = AppRun.nextStarted(); i != null }) { "nothing was started" }
        return i!!
    }

    /** The items of the home rows of one kind, as a fresh POST /curations returns them. */
    fun curated(type: HomeViewDataType): List<Any> {
        var rows: List<Pair<Any, Pair<*, *>>>? = null
        APICallsV2.Post.curateMainDataDynamically { _, _, _, data -> rows = data!!.map { it as Pair<Any, Pair<*, *>> } }
        AppRun.settle { rows != null }
        return rows!!.filter { it.second.second == type }.flatMap { it.first as List<*> }.map { it!! }
    }

    /** The episodes the server keeps for the user under [type] (favorites, downloads), as GET /users returns them. */
    fun onServer(type: DirectoryType): List<Int> {
        var got: List<Int>? = null
        APICallsV2.General.accessUserData(FuelCallMethod.Get) { _, _, _, parts ->
            got = parts!!.filter { it.second == type }.flatMap { (it.first as List<*>).map { e -> (e as Episode).episodeID } }
        }
        AppRun.settle { got != null }
        return got!!
    }

    /** Makes a custom playlist on the server, as the playlist builder does, and returns it as curated. */
    fun newPlaylist(name: String, vararg podcasts: Int): Playlist {
        val list = RealmList<Podcast>().apply { podcasts.forEach { add(Podcast(it, "", "", "", -1, RealmList(), RealmList())) } }
        var made = false
        APICallsV2.General.accessUserData(FuelCallMethod.Post, customPlaylist = Playlist(-1, name, "", 0, "", list, -1, "") to 0) { _, _, _, _ -> made = true }
        AppRun.settle { made }
        return curated(HomeViewDataType.customPlaylist).map { it as Playlist }.single { it.playlistTitle == name }
    }
}

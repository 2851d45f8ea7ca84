package com.cyronix.app

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.Acitivities.SplashActivity
import org.robolectric.RuntimeEnvironment

/** Reaching screens as a user does: home rows by their title, tiles tapped with a real touch. */
object HomeTaps {
    /** Signs a new user in and launches the app to HomeActivity (not waiting long on the last screen). */
    fun home(): Activity {
        AppRun.signIn()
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
        return AppRun.start(AppRun.nextStarted()!!)
    }

    /** The texts a list shows, row by row. */
    fun rows(list: RecyclerView, id: Int): List<String> =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
}

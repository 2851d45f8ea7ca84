package com.cyronix.app.Acitivities.HomePageActivities

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.cache.CacheV2.RealmManager
import org.junit.Assert.assertTrue
import server.StandInServer
import server.User

/** Shared steps of the home tests: reaching home signed in or as a guest, finding rows and items, tapping. */
internal object HomeKit {
    /** Signs in (or logs in as a guest, as OnboardingActivity does) and launches the app to a loaded home feed. */
    fun home(guest: Boolean = false): HomeActivity {
        if (guest) {
            var done = false
            APICallsV2.Post.loginUser { _, _, _, parts -> parts?.forEach { RealmManager.Public.setObject(it) }; done = true }
            AppRun.settle { done }
        } else AppRun.signIn()
        val home = AppRun.launch() as HomeActivity
        assertTrue(AppRun.settle { rows(home).adapter!!.itemCount > 2 })
        return home
    }

    fun rows(a: Activity): RecyclerView = a.findViewById(R.id.homeFragmentRecyclerView)

    /** The view of an adapter position of a list, scrolled into place. */
    fun at(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        AppRun.settle(2) { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The home row whose nested list has the given adapter type, and its nested list. */
    fun row(a: Activity, adapter: Class<*>): RecyclerView {
        val rows = rows(a)
        for (i in 0 until rows.adapter!!.itemCount) {
            val list = at(rows, i).findViewById<RecyclerView>(R.id.homeItemRecyclerView) ?: at(rows, i).findViewById(R.id.itemRecylerView)
            if (adapter.isInstance(list?.adapter)) return list
        }
        throw AssertionError("no row of " + adapter.simpleName)
    }

    /** A finger down and up on the view, as a tap delivers it. */
    fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        AppRun.settle(1)
    }

    /** The stand-in server's account for an email (the server keeps no public list). */
    fun account(email: String): User {
        @Suppress("UNCHECKED_CAST")
        val users = StandInServer::class.java.getDeclaredField("users").apply { isAccessible = true }.get(AppRun.server) as List<User>
        return synchronized(AppRun.server) { users.first { it.email == email } }
    }
}

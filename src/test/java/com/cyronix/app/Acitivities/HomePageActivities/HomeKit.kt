package com.cyronix.app.Acitivities.HomePageActivities

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyronix.app.AppRun
import com.cyronix.app.R
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import server.User
import java.net.HttpURLConnection
import java.net.URL

/** Shared steps of the home tests: reaching home signed in or as a guest, finding rows and items, tapping. */
internal object HomeKit {
    /** Signs in (or logs in as a guest, as OnboardingActivity does) and launches the app to a loaded home feed. */
    fun home(guest: Boolean = false): HomeActivity {
        if (guest) {
            var done = false
            APICallsV2.Post.loginUser { _, _, _, parts -> parts?.forEach { RealmManager.Public.setObject(it) }; done = true }
            AppRun.settle { done }
        } else if (Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst() == null) AppRun.signIn()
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

    /** The carousel of the home header. */
    fun header(a: Activity): RecyclerView = at(rows(a), 0).findViewById(R.id.itemRecylerView)

    /** The home row with this title. */
    fun row(a: Activity, title: String): View {
        val rows = rows(a)
        return (0 until rows.adapter!!.itemCount).asSequence().map { at(rows, it) }
            .firstOrNull { it.findViewById<TextView>(R.id.homeItemTitle)?.text?.toString() == title } ?: throw AssertionError("no row $title")
    }

    fun list(row: View): RecyclerView = row.findViewById(R.id.homeItemRecyclerView)

    /** A finger down and up on the view, as a tap delivers it. */
    fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The stand-in server's account for an email (the server keeps no public list). */
    fun account(email: String): User {
        @Suppress("UNCHECKED_CAST")
        val users = StandInServer::class.java.getDeclaredField("users").apply { isAccessible = true }.get(AppRun.server) as List<User>
        return synchronized(AppRun.server) { users.first { it.email == email } }
    }

    /** Tells the server that the stored user listened to these episodes (id to ratio played), in this order. */
    fun listened(vararg plays: Pair<Int, Double>) {
        val token = Realm.getDefaultInstance().where(UserInfoDB::class.java).findFirst()!!.accessToken
        val c = URL(AppRun.server.url + "/users/actions").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { o -> o.write(JSONObject().put("episodes", JSONArray(plays.map { JSONObject().put("episode_id", it.first).put("ratio_played", it.second) })).toString().toByteArray()) }
        assertTrue(c.responseCode == 200)
    }
}

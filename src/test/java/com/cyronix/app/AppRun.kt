package com.cyronix.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyronix.app.Acitivities.LimitedTimeActivity.Adapters.LimitedTimeAdapter
import com.cyronix.app.Acitivities.LimitedTimeActivity.LimitedTimeActivity
import com.cyronix.app.Acitivities.SplashActivity
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.facebook.FacebookSdk
import com.google.android.exoplayer2.SimpleExoPlayer
import com.cyronix.app.CustomClasses.Helper
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.StandInServer
import java.time.Duration

/**
 * Runs the app under Robolectric the way Android would: the stand-in server on a free loopback
 * port (the app reaches it through the cyronix.server setting), activities built from the intents
 * the app starts, and the main looper idled while the network answers.
 */
object AppRun {
    val server: StandInServer by lazy { StandInServer.start(0).also { System.setProperty("cyronix.server", it.url) } }

    init { server }

    private var accounts = 0

    /** Forgets what an earlier test left: the cache, the home session, link hand-offs and the timed choice in memory, the player. */
    fun reset() {
        val app = RuntimeEnvironment.getApplication()
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        APIMemoryV2.currentSessionData = ArrayList()
        APIMemoryV2.universalCuratedPlaylist = null
        APIMemoryV2.universalCuratedPodcastEpisodes = ArrayList()
        TempMemory.isGuest = false
        LimitedTimeActivity.chosenTime = 30
        LimitedTimeAdapter.currentChosenValue = ""
        // The engine is process-wide: what an earlier test left in it (its queue, and a player
        // built on that test's application, which the next load releases) is replaced as in a new
        // process (the engine is built on the context SplashActivity gives FacebookSdk).
        FacebookSdk.sdkInitialize(app)
        with(AudioPlayerV2Engine) {
            killAnalyticsTimer()
            // An earlier test's player left playing would keep its thread busy for the whole run,
            // and its events would reach this test's empty queue. Its release unregisters the
            // headphone receiver it registered with the earlier application, which Robolectric has
            // forgotten since, so the player is told it holds none.
            val impl = SimpleExoPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(theExoPlayer)
            val noisy = impl.javaClass.getDeclaredField("audioBecomingNoisyManager").apply { isAccessible = true }.get(impl)
            noisy.javaClass.getDeclaredField("receiverRegistered").apply { isAccessible = true }.setBoolean(noisy, false)
            theExoPlayer.release()
            theExoPlayer = SimpleExoPlayer.Builder(app).build()
            episodesToPlay = ArrayList()
            currentIndex = 0
            numberOfSkips = 0
            notificationGenerator = null
            isSleepTimeCancelled = true
        }
    }

    /** A new account on the stand-in server, signed up and stored the way RegisterActivity does it. */
    fun signIn(firstName: String = "Test", lastName: String = "User"): String {
        val email = "user${++accounts}.${System.nanoTime()}@example.com"
        var done = false
        APICallsV2.Post.registerUser(firstName, lastName, email, Helper.md5("Secret123"), Pair("token", "phone")) { ok, _, _, parts ->
            check(ok) { "sign-up refused" }
            parts!!.forEach { RealmManager.Public.setObject(it) }
            done = true
        }
        check(settle { done }) { "no answer to the sign-up" }
        return email
    }

    /** Launches the app as Android does and follows it to the screen it settles on. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): Activity =
        follow(start(intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)))

    /** Builds and shows the activity an intent names, as Android does for startActivity. */
    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Idles the main looper until the condition holds, or until both the given seconds have passed
     * and the looper's clock has advanced as far (50 ms a step), so a busy machine waits longer.
     */
    fun settle(seconds: Int = 30, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        var steps = 0
        while (System.currentTimeMillis() < end || steps < seconds * 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            steps++
            if (until()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** The next activity the app asked to start, if any (Robolectric records startActivity). */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Starts each activity the app asks for in turn until none follows; returns the last one. */
    fun follow(first: Activity, seconds: Int = 10, print: Boolean = false): Activity {
        var current = first
        while (true) {
            if (print) show(current)
            var next: Intent? = null
            settle(seconds) { next = nextStarted(); next != null }
            current = next?.takeIf { it.component != null }?.let { start<Activity>(it) } ?: return current
        }
    }

    /** The windows an activity shows: its own, then the dialog open over it, if any. */
    fun windows(activity: Activity): List<View> =
        listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    /** The texts an activity shows, in screen order. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        windows(activity).forEach { walk(it) }
        return out
    }

    fun show(activity: Activity) = println("== " + activity.javaClass.name + "\n   " + texts(activity).joinToString(" | "))
}

package com.cyronix.app

import android.app.Activity
import com.cyronix.app.CustomClasses.FuelCallMethod
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torvirel.apis.APIsV2.APICallsV2
import com.torvirel.cache.CacheV2.RealmManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** The signed-in user's data on the stand-in server, and the profile tab the app opens on. */
object UserRun {
    /** A call to the stand-in server as the signed-in user; returns its data. */
    fun api(method: String, path: String, body: JSONObject? = null): JSONObject {
        val c = URL(AppRun.server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + RealmManager.Get.UserPreferences.userCredentials.accessToken)
        c.setRequestProperty("Content-Type", "application/json")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(c.inputStream.readBytes().toString(Charsets.UTF_8)).getJSONObject("data")
    }

    /** The user listened to these episodes to these ratios, in this order. */
    fun listened(vararg plays: Pair<Int, Double>) = api("POST", "/users/actions", JSONObject().put("episodes",
        JSONArray(plays.map { JSONObject().put("episode_id", it.first).put("ratio_played", it.second) })))

    /** The episode ids in one of the user's lists as the server holds them (e.g. "downloads", "user_favorites"). */
    /** Marks the episodes as the user's favourites on the server. */
    fun favourite(vararg ids: Int) = ids.forEach { api("POST", "/users", JSONObject().put("favorite", it)) }

    fun ids(key: String) = api("GET", "/users").getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }

    /** The user data the app caches from GET /users. */
    fun sync() {
        var done = false
        APICallsV2.General.accessUserData(FuelCallMethod.Get) { _, _, _, parts -> parts!!.forEach { RealmManager.Public.setObject(it) }; done = true }
        AppRun.settle { done }
    }

    /** Starts the app and opens its profile tab. */
    fun profile(): Activity {
        val home = AppRun.launch()
        home.findViewById<BottomNavigationView>(R.id.tabBar).selectedItemId = R.id.tab_profile
        AppRun.settle(2)
        return home
    }
}

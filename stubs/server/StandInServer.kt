// Stand-in for the app's backend: the v2 API, the older /api calls, Google's Distance Matrix,
// episode audio, the image proxy and the Apple sign-in page, served in-process on a loopback port
// with the JDK's HttpServer. Accounts and user data live in memory for the server's lifetime.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class CustomPlaylist(val id: Int, var name: String, var description: String, val podcasts: ArrayList<Int>, val subscription: Int)

class User(val uid: Int, var email: String, var password: String, var firstName: String, var lastName: String, val guest: Boolean) {
    val platforms = HashMap<String, String>()
    val pushTokens = LinkedHashMap<String, String>()
    var photo: ByteArray? = null
    var verified = false
    var localContent = 0
    var notificationLevel = 1
    var localisation = 1
    var language = 0
    val interests = ArrayList<Int>()
    val favorites = LinkedHashSet<Int>()
    val downloads = LinkedHashSet<Int>()
    val presets = sortedMapOf<Int, JSONObject>()
    val playlists = ArrayList<CustomPlaylist>()
    /** Episode id to the ratio last played, the latest listen last. */
    val history = LinkedHashMap<Int, Double>()
    val skipped = HashSet<Int>()
    val liked = HashSet<Int>()
    var listened = 0.0
    var resetCode: String? = null
}

private class Fail(val code: Int, val error: String, message: String) : Exception(message)

private fun fail(error: String, message: String, code: Int = 200): Nothing = throw Fail(code, error, message)

private fun query(raw: String?) = (raw ?: "").split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

private class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path = ex.requestURI.rawPath.trimEnd('/')
    val lang = if (ex.requestHeaders.getFirst("fa-lang") == "ar") 1 else 0
    val page = ex.requestHeaders.getFirst("fa-page")?.toIntOrNull() ?: 1
    val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}")
    val query = query(ex.requestURI.rawQuery)
    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    val body: JSONObject = ex.requestBody.readBytes().toString(Charsets.UTF_8).let {
        if (it.isBlank()) JSONObject() else try { JSONObject(it) } catch (e: Exception) { fail("invalid_json", "The request body is not a JSON object", 400) }
    }
}

class StandInServer(port: Int = 0) {
    private val catalogue = Catalogue.load()
    private val root = catalogue.root
    private val users = ArrayList<User>()
    private val tokens = HashMap<String, User>()
    private val requests = HashMap<Int, Pair<User, List<Int>>>()
    private val appleCodes = HashMap<String, String>()
    private val random = SecureRandom()
    private val liveKey = token(8)
    private val liveSecret = token(16)
    private var nextUser = 1
    private var nextPlaylist = 1001
    private var nextPreset = 1
    private var nextRequest = 1
    private val pool = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { handle(it) }
        executor = pool
        start()
    }
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0) = StandInServer(port)

        @JvmStatic
        fun main(args: Array<String>) {
            println("Stand-in server listening at " + start(args.firstOrNull()?.toInt() ?: 8080).url)
        }
    }

    private fun token(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            when {
                path.startsWith("/audio/") -> audio(ex)
                path.startsWith("/images/") || path == "/proxy" -> image(ex)
                path == "/auth/apple" -> apple(ex)
                else -> {
                    val (code, json) = try {
                        Call(ex).let { c -> 200 to synchronized(this) { api(c) } }
                    } catch (f: Fail) {
                        f.code to obj("status" to 0, "error" to f.error, "message" to f.message, "data" to JSONObject())
                    }
                    send(ex, code, "application/json; charset=utf-8", json.toString().toByteArray())
                }
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "application/json; charset=utf-8", obj("status" to 0, "error" to "server_error", "message" to e.toString(), "data" to JSONObject()).toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun ok(data: JSONObject, message: String = "") = obj("status" to 1, "error" to "", "message" to message, "data" to data)

    private fun api(c: Call): JSONObject {
        val seg = c.path.split('/').drop(1)
        val route = if (seg.firstOrNull() == "search") "/search" else c.path
        return when ("${c.method} $route") {
            "POST /register" -> ok(register(c))
            "POST /login" -> ok(login(c))
            "POST /curations" -> ok(curations(c, auth(c)))
            "POST /curations/timeless" -> auth(c).let { u ->
                val list = source(c, u) ?: fail("invalid_request", "Nothing to curate: no request, playlist or podcast was given")
                ok(obj("episodes" to view(c, u).episodes(list.page(c.body.optInt("page", 1)))))
            }
            "POST /curations/timefull" -> ok(timefull(c, auth(c)))
            "GET /users", "POST /users", "PUT /users", "DELETE /users" -> users(c, auth(c))
            "POST /users/actions" -> ok(actions(c, auth(c)))
            "POST /change-password" -> changePassword(c, auth(c))
            "POST /reset-password" -> resetPassword(c)
            "GET /playlists" -> view(c, auth(c)).let { v -> ok(obj("playlists" to arr(catalogue.playlists.page(c.page).map { v.playlist(it) }))) }
            "GET /search" -> ok(search(c, auth(c), seg))
            "POST /episodes", "POST /shared-playlists", "POST /shared-podcasts" -> ok(shared(c, auth(c)))
            "POST /api/coupons" -> {
                if (c.body.optInt("user_id", -1) != idOf(auth(c))) fail("invalid_request", "The coupon is for another account")
                fail("invalid_coupon", "This coupon is not valid")
            }
            "POST /api/subscriptions/cancel" -> { auth(c); fail("no_subscription", "There is no active subscription to cancel") }
            "GET /maps/api/distancematrix/json" -> distance(c.query)
            else -> fail("not_found", "No such endpoint: ${c.method} ${c.path}", 404)
        }
    }

    private fun auth(c: Call) = tokens[c.token] ?: fail("unauthorized", "Your session has expired, please sign in again", 401)

    private fun view(c: Call, u: User) = View(catalogue, c.lang, c.base, u)

    private fun idOf(u: User) = if (u.guest) 0 else u.uid

    // ---- accounts ------------------------------------------------------------------------------

    /** A new account: one subscriptions playlist, and the language it signed up in as its podcast language. */
    private fun newUser(c: Call, email: String, password: String, first: String, last: String, guest: Boolean) =
        User(nextUser++, email, password, first, last, guest).also {
            it.playlists.add(CustomPlaylist(nextPlaylist++, "Subscriptions", "", ArrayList(), 1))
            it.language = objs(root.getJSONArray("languages")).firstOrNull { l -> l.getString("slug") == if (c.lang == 1) "ar" else "en" }?.getInt("id") ?: 0
            users.add(it)
        }

    private fun pushToken(u: User, o: JSONObject?) {
        if (o != null && o.optString("token").isNotEmpty()) u.pushTokens[o.optString("phone_id")] = o.optString("token")
    }

    /** Credentials, app cache and user cache: what login, register and GET /users read. */
    private fun account(c: Call, u: User, new: Boolean, accessToken: String = token(20).also { tokens[it] = u }): JSONObject {
        val v = view(c, u)
        val d = obj("id" to idOf(u), "first_name" to u.firstName, "last_name" to u.lastName, "email" to u.email,
            "access_token" to accessToken, "refresh_token" to token(20), "image_url" to if (u.photo != null) v.img("user", u.uid) else "",
            "verified" to u.verified, "new" to if (new) 1 else 0, "premium" to false, "renewal_date" to "", "ends_at" to "", "trial" to false)
        v.appCache(d)
        d.put("user_local_content", u.localContent).put("user_localisations", u.localisation).put("user_languages_id", u.language)
        d.put("user_history", history(v, u))
        d.put("user_favorites", v.episodes(u.favorites.mapNotNull { catalogue.eps[it] }))
        d.put("user_interests", arr(u.interests))
        d.put("user_presets", arr(u.presets.values))
        d.put("has_downloads", u.downloads.isNotEmpty())
        return d
    }

    private fun history(v: View, u: User) = obj("total_listened" to obj("s" to u.listened),
        "episodes" to v.episodes(u.history.keys.reversed().mapNotNull { catalogue.eps[it] }.take(30)))

    private fun register(c: Call): JSONObject {
        val b = c.body
        val email = b.optString("email").trim().lowercase()
        if ('@' !in email || b.optString("password").isEmpty()) fail("invalid_request", "An email address and a password are needed to register")
        if (users.any { it.email == email }) fail("email_taken", "An account with this email address already exists")
        val u = newUser(c, email, b.getString("password"), b.optString("first_name").trim(), b.optString("last_name").trim(), false)
        pushToken(u, b.optJSONObject("push_token"))
        return account(c, u, true)
    }

    private fun login(c: Call): JSONObject {
        val b = c.body
        val email = b.optString("email").trim().lowercase()
        if (b.has("password")) {
            val u = users.firstOrNull { email.isNotEmpty() && it.email == email } ?: fail("unknown_email", "No account uses this email address")
            if (u.password.isEmpty() || u.password != b.optString("password")) fail("wrong_password", "The password is not correct")
            return account(c, u, false)
        }
        if (b.has("platform")) {
            val platform = b.optString("platform")
            val pid = b.optString("platform_id")
            val accessToken = b.optString("access_token")
            if (platform !in listOf("fb", "g+", "apple") || pid.isEmpty()) fail("invalid_request", "Unknown sign-in platform")
            if (accessToken.isEmpty() || (platform == "apple" && appleCodes[accessToken] != pid)) fail("invalid_token", "The sign-in could not be verified")
            val found = users.firstOrNull { it.platforms[platform] == pid } ?: users.firstOrNull { email.isNotEmpty() && it.email == email }
            val u = found ?: newUser(c, email, "", b.optString("first_name").trim(), b.optString("last_name").trim(), false)
            u.platforms[platform] = pid
            u.verified = true
            return account(c, u, found == null)
        }
        if (b.has("app_id")) return account(c, newUser(c, "", "", "", "", true), true)
        fail("invalid_request", "Send an email and password, a social sign-in or the app's guest keys")
    }

    private fun changePassword(c: Call, u: User): JSONObject {
        val b = c.body
        if (!b.optString("email").trim().equals(u.email, true)) fail("wrong_email", "This email address does not belong to your account")
        if (u.password.isEmpty()) fail("no_password", "This account signs in through a social network and has no password")
        if (u.password != b.optString("old_password")) fail("wrong_password", "The current password is not correct")
        if (b.optString("password").isEmpty()) fail("invalid_password", "Choose a new password")
        if (b.optString("password") != b.optString("confirm_password")) fail("password_mismatch", "The new passwords do not match")
        u.password = b.getString("password")
        return ok(JSONObject(), "Your password was changed")
    }

    private fun resetPassword(c: Call): JSONObject {
        val email = c.body.optString("email").trim().lowercase()
        val u = users.firstOrNull { email.isNotEmpty() && it.email == email && it.password.isNotEmpty() } ?: fail("unknown_email", "No account with a password uses this email address")
        u.resetCode = token(4)
        return ok(JSONObject(), "Instructions to reset your password were sent to $email")
    }

    // ---- user data -----------------------------------------------------------------------------

    private fun users(c: Call, u: User): JSONObject {
        val v = view(c, u)
        if (c.method == "GET") {
            val d = account(c, u, false, c.token!!)
            d.put("notification_levels", arr(objs(root.getJSONArray("notification_levels")).map { obj("id" to it.getInt("id"), "label" to tx(it.opt("label"), c.lang)) }))
            d.put("user_notification_level", u.notificationLevel)
            d.put("downloads", v.episodes(u.downloads.mapNotNull { catalogue.eps[it] }))
            return ok(d)
        }
        val b = c.body
        val del = c.method == "DELETE"
        val d = JSONObject()
        val known = { key: String, id: Int -> objs(root.getJSONArray(key)).any { it.getInt("id") == id } }
        b.optJSONObject("push_token")?.let { if (del) u.pushTokens.remove(it.optString("phone_id")) else pushToken(u, it) }
        if (!del && b.has("first_name")) u.firstName = b.getString("first_name").trim()
        if (!del && b.has("last_name")) u.lastName = b.getString("last_name").trim()
        if (b.has("image")) u.photo = if (del) null else try { Base64.getMimeDecoder().decode(b.getString("image")) } catch (e: IllegalArgumentException) { fail("invalid_image", "The photo could not be read") }
        if (b.has("local_content")) u.localContent = b.getInt("local_content")
        if (b.has("notification_level")) {
            if (!known("notification_levels", b.getInt("notification_level"))) fail("invalid_level", "Unknown notification level")
            u.notificationLevel = b.getInt("notification_level")
        }
        b.optJSONObject("custom_playlist")?.let { d.put("custom_playlist", customPlaylist(v, u, it, del)) }
        b.optJSONObject("preset")?.let { p ->
            val cat = p.optInt("category")
            if (!known("presets", cat)) fail("invalid_preset", "Unknown kind of place")
            if (del) u.presets.remove(cat) else {
                val lat = p.optString("lat").replace(',', '.').toDoubleOrNull()
                val lng = p.optString("lng").replace(',', '.').toDoubleOrNull()
                if (lat == null || lng == null) fail("invalid_location", "The place has no valid coordinates")
                u.presets[cat] = obj("id" to (u.presets[cat]?.optInt("id") ?: nextPreset++), "preset_name" to p.optString("name"), "lat" to lat, "lng" to lng, "preset_category" to cat)
            }
        }
        if (b.has("favorite")) {
            val id = b.getInt("favorite")
            if (catalogue.eps[id] == null) fail("not_found", "This episode does not exist")
            if (del) u.favorites.remove(id) else u.favorites.add(id)
        }
        b.optJSONArray("interests")?.let { a ->
            val ids = ints(a)
            if (ids.any { id -> catalogue.cats.none { it.getInt("id") == id } && id !in catalogue.subParent }) fail("invalid_interest", "Unknown interest")
            if (!del) u.interests.clear()
            if (del) u.interests.removeAll(ids.toSet()) else u.interests.addAll(ids.distinct())
        }
        b.optJSONArray("downloads")?.let { a ->
            val ids = ints(a).filter { catalogue.eps.containsKey(it) }
            if (!del) u.downloads.clear()
            if (del) u.downloads.removeAll(ids.toSet()) else u.downloads.addAll(ids)
        }
        if (b.has("localisation")) {
            if (!known("localisations", b.getInt("localisation"))) fail("invalid_localisation", "Unknown region")
            u.localisation = b.getInt("localisation")
        }
        if (b.has("languages_id")) {
            if (!known("languages", b.getInt("languages_id"))) fail("invalid_language", "Unknown language")
            u.language = b.getInt("languages_id")
        }
        return ok(d)
    }

    /** Creates (id -1), edits or deletes a custom playlist. The subscriptions playlist is never made twice or removed. */
    private fun customPlaylist(v: View, u: User, o: JSONObject, del: Boolean): JSONObject {
        val id = o.optInt("id", -1)
        val pl = u.playlists.firstOrNull { it.id == id } ?: u.playlists.firstOrNull { it.subscription == 1 && o.optInt("subscription") == 1 }
        if (pl == null && (del || id != -1)) fail("not_found", "This playlist does not exist")
        val podcasts = ints(o.optJSONArray("podcasts")).filter { catalogue.pods.containsKey(it) }.distinct()
        if (del) {
            if (pl!!.subscription == 1) pl.podcasts.clear() else u.playlists.remove(pl)
            return obj("id" to pl.id, "subscription" to pl.subscription)
        }
        if (pl == null) {
            if (o.optString("name").isBlank()) fail("invalid_name", "Give the playlist a name")
            return custom(v, CustomPlaylist(nextPlaylist++, o.getString("name").trim(), o.optString("description"), ArrayList(podcasts), 0).also { u.playlists.add(it) })
        }
        if (o.optString("name").isNotBlank()) pl.name = o.getString("name").trim()
        if (o.has("description")) pl.description = o.optString("description")
        if (o.has("podcasts")) pl.podcasts.apply { clear(); addAll(podcasts) }
        return custom(v, pl)
    }

    private fun customEpisodes(pl: CustomPlaylist) = catalogue.interleave(pl.podcasts.mapNotNull { catalogue.pods[it] })

    private fun custom(v: View, pl: CustomPlaylist) = obj("id" to pl.id, "name" to pl.name, "description" to pl.description,
        "image_url" to v.img("userplaylist", pl.id), "duration" to customEpisodes(pl).take(30).sumOf { it.duration },
        "podcasts" to arr(pl.podcasts.mapNotNull { catalogue.pods[it] }.map { v.podcast(it) }), "subscription" to pl.subscription)

    /** Listening uploads become the user's history and listened seconds. */
    private fun actions(c: Call, u: User): JSONObject {
        for (o in objs(c.body.optJSONArray("episodes") ?: JSONArray())) {
            val e = catalogue.eps[o.optInt("episode_id")] ?: continue
            val ratio = o.optDouble("ratio_played", 0.0).coerceIn(0.0, 1.0)
            val before = u.history.remove(e.id) ?: 0.0
            u.history[e.id] = ratio
            u.listened += (if (ratio >= before) ratio - before else ratio) * e.duration
            if (o.optInt("user_skip") == 1) u.skipped.add(e.id)
            if (o.optInt("user_like") == 1) u.liked.add(e.pod.id)
        }
        return obj("user_history" to history(view(c, u), u))
    }

    // ---- curation ------------------------------------------------------------------------------

    private fun interestCats(u: User) = u.interests.map { catalogue.subParent[it] ?: it }.toSet()

    /** Episodes picked for this user: podcasts of their interests, liked ones, their language and region first. */
    private fun personal(u: User): List<Ep> {
        val cats = interestCats(u)
        val pods = catalogue.pods.values.filter { p -> cats.isEmpty() || p.cats.any { it in cats } }
            .sortedWith(compareByDescending<Pod> { it.id in u.liked }.thenByDescending { it.lang == u.language }
                .thenByDescending { u.localContent == 1 && it.loc == u.localisation }.thenByDescending { it.j.optInt("listens") })
        return catalogue.interleave(pods) { (u.history[it.id] ?: 0.0) >= 0.9 || it.id in u.skipped }.take(60)
    }

    private fun curations(c: Call, u: User): JSONObject {
        val v = view(c, u)
        val cats = interestCats(u)
        val orderedCats = catalogue.cats.sortedByDescending { it.getInt("id") in cats }
        if (c.body.has("page")) return obj("podcast_categories" to arr(orderedCats.map { v.category(it, c.body.optInt("page")) }))
        val picks = personal(u)
        val rid = nextRequest++
        requests[rid] = u to picks.map { it.id }
        val d = JSONObject()
        val schema = JSONArray()
        val section = { key: String, value: Any -> schema.put(key); d.put(key, value) }
        val flagged = catalogue.pods.values.filter { it.flags.isNotEmpty() || it.episodes.first().isNew }.map { it.episodes.first() }
        val shift = (c.body.optString("date").hashCode() and 0x7fffffff) % flagged.size
        section("featured_episodes", v.episodes((flagged.drop(shift) + flagged.take(shift)).take(6)))
        section("curated_playlists", obj("episodes" to v.episodes(picks.page(1)), "request_id" to rid,
            "playlists" to arr(catalogue.playlists.sortedByDescending { it.cat in cats }.page(1).map { v.playlist(it) })))
        if (u.history.isNotEmpty()) section("user_history", history(v, u))
        section("podcast_categories", arr(orderedCats.map { v.category(it, 1) }))
        section("live_episode", obj("episodes" to v.episodes(listOf(catalogue.live)), "live_episode" to obj("secret" to liveSecret, "key" to liveKey)))
        section("custom_playlists", arr(u.playlists.map { custom(v, it) }))
        if (u.guest) section("register_form", obj("register_form" to arr(objs(root.getJSONArray("register_form")).map { obj("key" to it.getString("key"), "label" to tx(it.opt("label"), c.lang)) })))
        else section("premium_form", obj("premium" to false, "trial" to false))
        return d.put("schema", schema)
    }

    /** The episodes a timeless or timefull body selects, or null when it selects none. */
    private fun source(c: Call, u: User): List<Ep>? {
        val b = c.body
        return when {
            b.has("request_id") -> requests[b.optInt("request_id")]?.takeIf { it.first == u }?.second?.mapNotNull { catalogue.eps[it] }
                ?: fail("unknown_request", "This selection has expired, please refresh the home screen")
            b.has("playlist_id") -> catalogue.playlists.firstOrNull { it.id == b.optInt("playlist_id") }?.let { catalogue.playlistEpisodes(it) }
                ?: fail("not_found", "This playlist does not exist")
            b.has("user_playlist_id") -> u.playlists.firstOrNull { it.id == b.optInt("user_playlist_id") }?.let { customEpisodes(it) }
                ?: fail("not_found", "This playlist does not exist")
            b.has("podcast_id") -> catalogue.pods[b.optInt("podcast_id")]?.episodes ?: fail("not_found", "This podcast does not exist")
            else -> null
        }
    }

    private fun timefull(c: Call, u: User): JSONObject {
        val v = view(c, u)
        val seconds = c.body.optInt("duration")
        if (seconds <= 0) fail("invalid_duration", "Choose a time longer than zero")
        val nothing = { fail("nothing_fits", "Nothing fits in ${seconds / 60} minutes, try a longer time") }
        source(c, u)?.let { list ->
            val fit = catalogue.fit(list, seconds).ifEmpty { nothing() }
            return obj("episodes" to v.episodes(fit), "duration" to fit.sumOf { it.duration })
        }
        val mine = catalogue.fit(personal(u), seconds)
        val lists = catalogue.playlists.map { it to catalogue.fit(catalogue.playlistEpisodes(it), seconds) }.filter { it.second.isNotEmpty() }
            .sortedByDescending { (_, eps) -> eps.sumOf { it.duration } }
        if (mine.isEmpty() && lists.isEmpty()) nothing()
        val d = obj("duration" to mine.sumOf { it.duration }, "playlists" to arr(lists.map { (pl, eps) -> v.playlist(pl).put("duration", eps.sumOf { it.duration }) }))
        if (mine.isNotEmpty()) d.put("podcasts", arr(mine.map { it.pod }.distinct().map { v.podcast(it) }))
        return d
    }

    private fun search(c: Call, u: User, seg: List<String>): JSONObject {
        val q = URLDecoder.decode(seg.getOrElse(1) { "" }.replace("+", "%2B"), "UTF-8").trim().lowercase()
        if (q.isEmpty()) fail("empty_search", "Type something to search for")
        val cat = seg.getOrNull(2)?.toIntOrNull()
        val v = view(c, u)
        val pods = catalogue.pods.values.filter { cat == null || cat in it.cats }
        val podHits = pods.filter { catalogue.matches(q, it.j.opt("name"), it.j.opt("about"), it.j.opt("author")) }
        val epHits = pods.flatMap { it.episodes }.sortedByDescending { it.posted }
            .filter { e -> (0..1).any { l -> catalogue.matches(q, catalogue.epText(e, "episode_name", l), catalogue.epText(e, "episode_description", l)) } }
        val plHits = catalogue.playlists.filter { pl -> (cat == null || pl.cat == cat || pl.pods.any { catalogue.pods[it]?.cats?.contains(cat) == true }) &&
            (catalogue.matches(q, pl.j.opt("name"), pl.j.opt("about")) || pl.pods.any { catalogue.matches(q, catalogue.pods[it]?.j?.opt("name")) }) }
        return obj("episodes" to v.episodes(epHits.page(c.page)), "podcasts" to arr(podHits.page(c.page).map { v.podcast(it) }),
            "playlists" to arr(plHits.page(c.page).map { v.playlist(it) }))
    }

    /** A shared link's path pairs, e.g. {"id":42,"type":1}, resolved to what it names. */
    private fun shared(c: Call, u: User): JSONObject {
        val v = view(c, u)
        val id = c.body.optInt("id", -1)
        return when (c.path) {
            "/episodes" -> obj("episodes" to v.episodes(listOf(catalogue.eps[id] ?: fail("not_found", "This episode is no longer available"))))
            "/shared-playlists" -> catalogue.playlists.firstOrNull { it.id == id }?.let { obj("playlists" to v.playlist(it), "episodes" to v.episodes(catalogue.playlistEpisodes(it).page(1))) }
                ?: users.flatMap { it.playlists }.firstOrNull { it.id == id && it.subscription == 0 }?.let { obj("playlists" to custom(v, it), "episodes" to v.episodes(customEpisodes(it).page(1))) }
                ?: fail("not_found", "This playlist is no longer available")
            else -> catalogue.pods[id]?.let { obj("episodes" to v.episodes(it.episodes.page(1)), "podcasts" to arr(listOf(v.podcast(it)))) }
                ?: fail("not_found", "This podcast is no longer available")
        }
    }

    // ---- Distance Matrix ------------------------------------------------------------------------

    /** Travel time from the straight-line distance (times 1.3 for roads) at a speed per mode; too far for the mode means no route. */
    private fun distance(q: Map<String, String>): JSONObject {
        val from = q["origins"].orEmpty().split(',').mapNotNull { it.trim().toDoubleOrNull() }
        val to = q["destinations"].orEmpty().split(',').mapNotNull { it.trim().toDoubleOrNull() }
        val mode = q["mode"] ?: "driving"
        val kmh = mapOf("driving" to 40.0, "transit" to 25.0, "bicycling" to 15.0, "walking" to 5.0)[mode]
        val reach = mapOf("driving" to 3000.0, "transit" to 300.0, "bicycling" to 150.0, "walking" to 40.0)[mode]
        // Anything but exactly two numbers on each side gives an element with status NOT_FOUND
        // under a top-level OK. Google's Distance Matrix instead reports a missing origins or
        // destinations parameter as INVALID_REQUEST for the whole response. Only one origin and
        // one destination, each a plain "lat,lng" pair, are read, where Google also takes several
        // pipe-separated places and addresses. No API key is read either, whereas Google rejects a
        // request that has none.
        val element = if (from.size != 2 || to.size != 2) obj("status" to "NOT_FOUND") else {
            val r = Math.toRadians(1.0)
            val h = Math.pow(Math.sin((to[0] - from[0]) * r / 2), 2.0) + Math.cos(from[0] * r) * Math.cos(to[0] * r) * Math.pow(Math.sin((to[1] - from[1]) * r / 2), 2.0)
            // This is the great-circle distance times 1.3, not a routed road distance as Google
            // returns. For example, two points 10 km apart give 13 km, which at the driving speed
            // of 40 km/h becomes 1170 s.
            val km = 2 * 6371.0 * Math.asin(Math.sqrt(h)) * 1.3
            // An unknown mode or a distance past the mode's reach gives ZERO_RESULTS here, whereas
            // Google answers an unsupported mode with INVALID_REQUEST.
            if (kmh == null || km > reach!!) obj("status" to "ZERO_RESULTS") else {
                val s = (km / kmh * 3600).roundToInt()
                // The text is always whole minutes rounded up, so 1170 s reads "20 mins" and 5400
                // s reads "90 mins". Google writes longer times with hours, such as "1 hour 30
                // mins".
                val span = { sec: Int -> obj("text" to "${(sec + 59) / 60} mins", "value" to sec) }
                obj("distance" to obj("text" to String.format(Locale.US, "%.1f km", km), "value" to (km * 1000).roundToInt()), "duration" to span(s), "status" to "OK").apply {
                    // Traffic is a fixed factor on the free-flow time, not Google's live or
                    // historical traffic; for example, 1170 s with best_guess becomes 1404 s. As
                    // with Google, duration_in_traffic appears only for driving with a
                    // departure_time, but here an unknown traffic_model just leaves the field out.
                    val traffic = mapOf("pessimistic" to 1.4, "best_guess" to 1.2, "optimistic" to 1.05)[q["traffic_model"] ?: "best_guess"]
                    if (mode == "driving" && q.containsKey("departure_time") && traffic != null) put("duration_in_traffic", span((s * traffic).roundToInt()))
                }
            }
        }
        // The address lists echo the raw query text, where Google returns formatted addresses
        // resolved from the inputs.
        return obj("destination_addresses" to arr(listOf(q["destinations"].orEmpty())), "origin_addresses" to arr(listOf(q["origins"].orEmpty())),
            "rows" to arr(listOf(obj("elements" to arr(listOf(element))))), "status" to "OK")
    }

    // ---- media, images, Apple sign-in -----------------------------------------------------------

    private fun send(ex: HttpExchange, code: Int, type: String, data: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else data.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.write(data)
    }

    /** Sends bytes honouring HEAD and a single Range. */
    private fun sendRange(ex: HttpExchange, type: String, data: ByteArray) {
        val h = ex.responseHeaders
        h.set("Accept-Ranges", "bytes")
        var from = 0
        var to = data.size - 1
        var code = 200
        Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range")?.trim() ?: "")?.let { m ->
            val (a, z) = m.destructured
            if (a.isEmpty()) from = maxOf(0, data.size - (z.toIntOrNull() ?: 0)) else {
                from = a.toInt()
                if (z.isNotEmpty()) to = minOf(z.toInt(), to)
            }
            if (from > to) {
                h.set("Content-Range", "bytes */${data.size}")
                return send(ex, 416, "application/json; charset=utf-8", obj("status" to 0, "error" to "bad_range", "message" to "The range is outside the file", "data" to JSONObject()).toString().toByteArray())
            }
            code = 206
            h.set("Content-Range", "bytes $from-$to/${data.size}")
        }
        h.set("Content-Length", (to - from + 1).toString())
        send(ex, code, type, data.copyOfRange(from, to + 1))
    }

    private fun audio(ex: HttpExchange) {
        val e = ex.requestURI.rawPath.removePrefix("/audio/").removeSuffix(".wav").toIntOrNull()?.let { catalogue.eps[it] }
            ?: return send(ex, 404, "application/json; charset=utf-8", obj("status" to 0, "error" to "not_found", "message" to "No such episode", "data" to JSONObject()).toString().toByteArray())
        sendRange(ex, "audio/wav", Media.wav(e.id))
    }

    /** /images/{type}/{id}?w=&h= or /proxy?url=<an image_url>&w=&h=: a user's uploaded photo, else a placeholder PNG. */
    private fun image(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val key = if (ex.requestURI.rawPath == "/proxy") q["url"].orEmpty().let { runCatching { URI(it).rawPath }.getOrNull()?.takeIf { p -> p.startsWith("/images/") } ?: it } else ex.requestURI.rawPath
        val parts = key.split('/')
        if (parts.getOrNull(2) == "user") synchronized(this) { users.firstOrNull { it.uid == parts.getOrNull(3)?.toIntOrNull() }?.photo }?.let {
            return sendRange(ex, if (it.size > 1 && it[0] == 0x89.toByte()) "image/png" else "image/jpeg", it)
        }
        val size = { v: String? -> (v?.toIntOrNull() ?: 300).coerceIn(1, 1024) }
        sendRange(ex, "image/png", Media.png(size(q["w"]), size(q["h"]), key))
    }

    /** Shows a sign-in form, then redirects to redirect_uri with code, state, platform_id, email, first_name and last_name. */
    private fun apple(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val redirect = q["redirect_uri"] ?: return send(ex, 400, "application/json; charset=utf-8", obj("status" to 0, "error" to "invalid_request", "message" to "redirect_uri is missing", "data" to JSONObject()).toString().toByteArray())
        val email = q["email"]?.trim()?.lowercase()
        val esc = { s: String -> s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") }
        if (email.isNullOrEmpty()) {
            // The client_id and nonce are only carried through the form and never checked. Apple,
            // by contrast, validates the client and its registered redirect URI before showing a
            // sign-in.
            val hidden = listOf("redirect_uri", "state", "client_id", "nonce").joinToString("") { "<input type=\"hidden\" name=\"$it\" value=\"${esc(q[it].orEmpty())}\">" }
            return send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><h3>Sign in with Apple</h3><form method=\"get\" action=\"/auth/apple\">$hidden" +
                "<p><input name=\"first_name\" placeholder=\"First name\"></p><p><input name=\"last_name\" placeholder=\"Last name\"></p>" +
                "<p><input name=\"email\" type=\"email\" placeholder=\"Email\" required></p><p><button type=\"submit\">Continue</button></p></form></body></html>").toByteArray())
        }
        // The platform id comes from the email alone, so the same email always yields the same id.
        // Apple instead issues its own stable user identifier for each app, independent of the
        // email typed.
        val pid = "apple." + MessageDigest.getInstance("MD5").digest(email.toByteArray()).joinToString("") { "%02x".format(it) }.take(20)
        val code = token(16)
        synchronized(this) { appleCodes[code] = pid }
        val params = listOf("code" to code, "state" to q["state"].orEmpty(), "platform_id" to pid, "email" to email,
            "first_name" to q["first_name"].orEmpty(), "last_name" to q["last_name"].orEmpty())
        // Every sign-in redirects with code, state, platform_id, email and names as query
        // parameters. Apple's redirect carries the code and state, and gives the user's name and
        // email only on the first authorization.
        ex.responseHeaders.set("Location", redirect + (if ('?' in redirect) "&" else "?") + params.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" })
        ex.sendResponseHeaders(302, -1)
    }
}

// Stand-in for the app's backend: the catalogue (languages, interests, categories, podcasts with
// generated episodes, static playlists, the live episode) read from catalogue.json, and the JSON
// shapes the app's parsers read.
package server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal fun ints(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getInt(it) }
internal fun strs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
internal fun objs(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
internal fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }
internal fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second ?: JSONObject.NULL) } }

/** A text of the catalogue: [English, Arabic] or one string for both. */
internal fun tx(v: Any?, lang: Int): String = when (v) {
    is JSONArray -> v.optString(lang, v.optString(0))
    null -> ""
    else -> v.toString()
}

class Pod(val j: JSONObject) {
    val id = j.getInt("id")
    val cats = ints(j.optJSONArray("cats"))
    val lang = j.optInt("lang", 1)
    val loc = j.optInt("loc", 1)
    val flags = strs(j.optJSONArray("flags"))
    val episodes = ArrayList<Ep>() // newest first
}

class Ep(val id: Int, val pod: Pod, val n: Int, val duration: Int, val posted: Long, val premium: Boolean, val live: JSONObject? = null) {
    val isNew get() = System.currentTimeMillis() - posted < 7 * DAY
}

class Pl(val j: JSONObject) {
    val id = j.getInt("id")
    val cat = j.getInt("cat")
    val pods = ints(j.optJSONArray("pods"))
}

const val DAY = 86_400_000L
const val PAGE = 10

fun <T> List<T>.page(p: Int): List<T> = drop((maxOf(p, 1) - 1) * PAGE).take(PAGE)

class Catalogue(val root: JSONObject) {
    val pods = LinkedHashMap<Int, Pod>()
    val eps = HashMap<Int, Ep>()
    val cats = objs(root.getJSONArray("categories"))
    /** Sub-interest id to its interest (category) id. */
    val subParent = HashMap<Int, Int>()
    val playlists = objs(root.getJSONArray("playlists")).map { Pl(it) }
    val live: Ep

    init {
        val a = root.getJSONArray("podcasts")
        val today = System.currentTimeMillis() / DAY * DAY + DAY / 4
        for (i in 0 until a.length()) {
            val p = Pod(a.getJSONObject(i))
            pods[p.id] = p
            val count = p.j.getInt("count")
            val len = ints(p.j.getJSONArray("len"))
            val premium = p.j.optInt("premium")
            for (n in count downTo 1) {
                val id = p.id * 1000 + n
                val duration = len[0] + ((id * 2654435761L) % (len[1] - len[0] + 1)).toInt()
                val posted = today - (p.j.optInt("start") + (count - n) * p.j.optInt("every", 1)) * DAY
                val e = Ep(id, p, n, duration, posted, premium > 0 && n % premium == 0)
                p.episodes.add(e); eps[id] = e
            }
        }
        for (c in cats) c.optJSONArray("subs")?.let { s -> for (i in 0 until s.length()) subParent[s.getJSONObject(i).getInt("id")] = c.getInt("id") }
        val l = root.getJSONObject("live")
        live = Ep(l.getInt("id"), pods.getValue(l.getInt("podcast")), 0, l.getInt("duration"), System.currentTimeMillis(), false, l)
        eps[live.id] = live
    }

    fun catPods(cat: Int) = pods.values.filter { cat in it.cats }.sortedByDescending { it.j.optInt("listens") }

    /** Newest first, taking one episode from each podcast in turn. */
    fun interleave(ps: List<Pod>, skip: (Ep) -> Boolean = { false }): List<Ep> {
        val out = ArrayList<Ep>()
        val max = ps.maxOfOrNull { it.episodes.size } ?: 0
        for (i in 0 until max) for (p in ps) p.episodes.getOrNull(i)?.let { if (!skip(it)) out.add(it) }
        return out
    }

    fun playlistEpisodes(pl: Pl) = interleave(pl.pods.mapNotNull { pods[it] }).take(30)

    /** Episodes that fit in the given seconds, in the order given, premium ones left out for unpaid users. */
    fun fit(list: List<Ep>, seconds: Int): List<Ep> {
        var left = seconds
        return list.filter { !it.premium && it.live == null && it.duration <= left && run { left -= it.duration; true } }
    }

    /** An episode's name or description, from the templates or, for the live episode, its own texts. */
    fun epText(e: Ep, key: String, lang: Int): String {
        e.live?.let { return tx(it.opt(if (key == "episode_name") "name" else "about"), lang) }
        val p = e.pod
        val topics = root.getJSONArray("topics")
        return tx(root.opt(key), lang).replace("{p}", tx(p.j.opt("name"), lang)).replace("{n}", e.n.toString())
            .replace("{t}", tx(topics.get((p.id * 7 + e.n * 5) % topics.length()), lang)).replace("{a}", tx(p.j.opt("about"), lang))
    }

    fun matches(q: String, vararg texts: Any?) = texts.any { t -> (0..1).any { tx(t, it).lowercase().contains(q) } }

    companion object {
        fun load(): Catalogue {
            val path = System.getProperty("cyronix.server.catalogue", "stubs/server/catalogue.json")
            return Catalogue(JSONObject(File(path).readText()))
        }
    }
}

/** Renders catalogue items in the request's language, with the asking user's own flags. */
class View(val c: Catalogue, val lang: Int, val base: String, val user: User) {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun img(type: String, id: Any) = "$base/images/$type/$id"

    fun podcast(p: Pod): JSONObject {
        val has = ArrayList<String>()
        if (p.episodes.any { it.premium }) has.add("premium")
        if (p.episodes.any { it.isNew }) has.add("new")
        val isList = ArrayList<String>(p.flags)
        if (p.episodes.all { it.premium }) isList.add("premium")
        if (System.currentTimeMillis() - p.episodes.last().posted < 30 * DAY) isList.add("new")
        return obj("id" to p.id, "name" to tx(p.j.opt("name"), lang), "description" to tx(p.j.opt("about"), lang),
            "author" to tx(p.j.opt("author"), lang), "image_url" to img("podcast", p.id), "listens" to p.j.optInt("listens"),
            "is" to arr(isList), "has" to arr(has))
    }

    fun episode(e: Ep): JSONObject {
        val p = e.pod
        val isList = ArrayList<String>(p.flags)
        if (e.premium) isList.add("premium")
        if (e.isNew) isList.add("new")
        if (e.id in user.favorites) isList.add("favorite")
        if (e.id in user.downloads) isList.add("download")
        val podJson = podcast(p)
        return obj("id" to e.id, "name" to c.epText(e, "episode_name", lang),
            "mp3_url" to "$base/audio/${e.id}.wav", "author" to tx(p.j.opt("author"), lang), "duration" to e.duration,
            "image_url" to img("episode", e.id), "date_posted" to dateFormat.format(e.posted),
            "description" to c.epText(e, "episode_description", lang),
            "ratio_played" to (user.history[e.id] ?: 0.0), "is" to arr(isList), "has" to podJson.getJSONArray("has"),
            "podcast" to podJson, "linked_podcasts" to arr(c.pods.values.filter { it != p && it.cats.first() in p.cats }.take(3).map { podcast(it) }))
    }

    fun episodes(list: List<Ep>) = arr(list.map { episode(it) })

    fun playlist(pl: Pl): JSONObject {
        val cat = c.cats.first { it.getInt("id") == pl.cat }
        return obj("id" to pl.id, "name" to tx(pl.j.opt("name"), lang), "description" to tx(pl.j.opt("about"), lang),
            "image_url" to img("playlist", pl.id), "duration" to c.playlistEpisodes(pl).sumOf { it.duration },
            "parent_category" to obj("id" to pl.cat, "name" to tx(cat.opt("name"), lang)),
            "podcasts" to arr(pl.pods.mapNotNull { c.pods[it] }.map { podcast(it) }))
    }

    fun category(cat: JSONObject, page: Int): JSONObject {
        val colors = cat.getJSONArray("colors")
        return obj("id" to cat.getInt("id"), "name" to tx(cat.opt("name"), lang), "color_selected" to colors.getString(0),
            "color_unselected" to colors.getString(1), "image_url" to img("interest", cat.getInt("id")),
            "podcasts" to arr(c.catPods(cat.getInt("id")).page(page).map { podcast(it) }))
    }

    /** The app-cache part of login, register and GET /users. */
    fun appCache(d: JSONObject) {
        val named = { key: String, type: String? -> arr(objs(c.root.getJSONArray(key)).map { o ->
            obj("id" to o.getInt("id"), "name" to tx(o.opt("name"), lang)).apply {
                o.optString("slug").takeIf { it.isNotEmpty() }?.let { put("slug", it) }
                type?.let { put("image_url", img(it, o.getInt("id"))) }
            } }) }
        d.put("localisations", named("localisations", null))
        d.put("languages", named("languages", null))
        d.put("presets", named("presets", "preset"))
        d.put("interests", arr(c.cats.map { cat ->
            val colors = cat.getJSONArray("colors")
            val look = { o: JSONObject, type: String -> obj("id" to o.getInt("id"), "name" to tx(o.opt("name"), lang), "image_url" to img(type, o.getInt("id")),
                "color_selected" to colors.getString(0), "color_unselected" to colors.getString(1)) }
            look(cat, "interest").put("subcategories", arr(objs(cat.getJSONArray("subs")).map { look(it, "subinterest") }))
        }))
    }
}

/*
 * Defines a Realm-stored, Parcelable podcast record that can be built from a JSON object, copied
 * from another Podcast with playlist or episode context added, or read back from a Parcel. Every
 * secondary constructor delegates to the primary one, then the init block sets defaults, and then
 * the constructor body overwrites fields. The is and has lists hold string tags that the boolean
 * accessors scan.
 */
package com.torvirel.cache.CacheV2.Tables

import android.os.Parcel
import android.os.Parcelable

import com.torvirel.cache.CacheV2.CacheHelper
import com.torvirel.cache.Parcelers.RealmStringRealmListParceler
import com.torvirel.cache.RealmPrimitives.RealmInt
import com.torvirel.cache.RealmPrimitives.RealmString

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.RealmClass

import org.json.JSONException
import org.json.JSONObject

@RealmClass
open class Podcast(
        var podcastID: Int,
        var podcastName: String,
        var podcastImageURl: String,
        var podcastDescription: String,
        var totalListens: Int? = -1,
        var isAttributes: RealmList<RealmString>,
        var hasAttributes: RealmList<RealmString>
) : RealmModel, Parcelable {

    var episodeIDArray: RealmList<RealmInt>
    var parentPlaylistID: Int

    var isForCategory: Boolean
    var directoryType = 0

    /**
     * Runs for every instance, secondary constructors included, so these defaults hold until a
     * constructor body overwrites them.
     */
    init {
        parentPlaylistID = -1

        episodeIDArray =  RealmList<RealmInt>()

        parentPlaylistID = -1
        isForCategory = false
    }

    companion object{

        @JvmField
        val CREATOR = object : Parcelable.Creator<Podcast>{
            override fun createFromParcel(parcel: Parcel): Podcast {
                // Reads in the order writeToParcel writes: ID, three strings, a listens presence
                // flag with optional value, then the is and has lists. Episode IDs, parent
                // playlist, isForCategory and directoryType are not in the parcel, so they keep
                // the init defaults.
                return Podcast(
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        // a 0 flag marks a missing totalListens
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        RealmStringRealmListParceler.create(parcel)!!,
                        RealmStringRealmListParceler.create(parcel)!!
                )
            }

            override fun newArray(size: Int): Array<Podcast?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * No-argument form, as Realm needs for model classes.
     */
    constructor(): this(-1, "", "", "", -1, RealmList<RealmString>(), RealmList<RealmString>())

    /**
     * Missing keys fall back through opt calls, so totalListens becomes -1, not null, when listens
     * is absent.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject): this(-1, "", "", "", -1, RealmList<RealmString>(), RealmList<RealmString>()) {
        podcastID = json.optInt("id", -1)
        podcastName = json.optString("name", "")
        podcastDescription = json.optString("description", "")
        podcastImageURl = json.optString("image_url", "")
        totalListens = json.optInt("listens", -1)

        // Size is 0 when is is absent, so the lambda never runs; with "is": ["premium", "new"] the
        // list gets two entries and isPremium and isNew return true.
        val isAttributes = Array(json.optJSONArray("is")?.length() ?: 0) { json.optJSONArray("is").getString(it) }
        this.isAttributes = CacheHelper.convertArrayToRealmStringList(isAttributes)

        val hasAttributes = Array(json.optJSONArray("has")?.length() ?: 0) { json.optJSONArray("has").getString(it) }
        this.hasAttributes = CacheHelper.convertArrayToRealmStringList(hasAttributes)
    }

    /**
     * The attribute lists are assigned by reference, so both objects share them; episodeIDArray
     * stays the empty list from init.
     */
    constructor(podcast: Podcast, parentPlaylistID: Int, isForCategory: Boolean): this(-1, "", "", "", -1, RealmList<RealmString>(), RealmList<RealmString>()) {
        podcastID = podcast.podcastID
        podcastName = podcast.podcastName
        podcastImageURl = podcast.podcastImageURl
        podcastDescription = podcast.podcastDescription
        totalListens = podcast.totalListens
        isAttributes = podcast.isAttributes
        hasAttributes = podcast.hasAttributes

        this.parentPlaylistID = parentPlaylistID

        this.isForCategory = isForCategory
    }

    /**
     * parentPlaylistID stays -1 and isForCategory false from init.
     */
    constructor(podcast: Podcast, episodeIDArray: RealmList<RealmInt>): this(-1, "", "", "", -1, RealmList<RealmString>(), RealmList<RealmString>()) {
        podcastID = podcast.podcastID
        podcastName = podcast.podcastName
        podcastImageURl = podcast.podcastImageURl
        podcastDescription = podcast.podcastDescription
        totalListens = podcast.totalListens
        isAttributes = podcast.isAttributes
        hasAttributes = podcast.hasAttributes

        this.episodeIDArray = episodeIDArray
    }

    /**
     * Returns true at the first element whose realmString equals the tag, and false for an empty
     * list; the other tag checks work the same way.
     */
    val isPremium: Boolean get() {
        for (attribute in isAttributes)
            if (attribute.realmString.equals("premium"))
                return true
        return false
    }

    val isNew: Boolean get() {
        for (attribute in isAttributes)
            if (attribute.realmString.equals("new"))
                return true
        return false
    }

    val isExclusive: Boolean get() {
        for (attribute in isAttributes)
            if (attribute.realmString.equals("exclusive"))
                return true
        return false
    }

    val isOriginal: Boolean get() {
        for (attribute in isAttributes)
            if (attribute.realmString.equals("original"))
                return true
        return false
    }


    fun hasPremium(): Boolean {
        for (attribute in hasAttributes)
            if (attribute.realmString.equals("premium"))
                return true
        return false
    }

    val hasNew: Boolean get() {
        for (attribute in hasAttributes)
            if (attribute.realmString.equals("new"))
                return true
        return false
    }

    /**
     * Compares only the two arguments' IDs and ignores the receiver, so podcasts with ID 7 but
     * different names count as equal.
     */
    fun episodesAreEqual(lhs: Podcast, rhs: Podcast): Boolean {
        return lhs.podcastID == rhs.podcastID
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any reordering of these writes would misalign every later read in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(podcastID)
        parcel.writeString(podcastName)
        parcel.writeString(podcastImageURl)
        parcel.writeString(podcastDescription)
        // presence flag followed by the value
        val listens = totalListens
        if(listens == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(listens)
        }
        // The is list goes before the has list, matching the two create calls in CREATOR.
        with(RealmStringRealmListParceler) { isAttributes.write(parcel, flags) }
        with(RealmStringRealmListParceler) { hasAttributes.write(parcel, flags) }
    }
}

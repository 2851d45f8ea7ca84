/*
 * Holds one podcast episode as a Realm model that can also be passed between Android components as
 * a Parcelable. An episode is built from a server JSON object, from explicit field values, or by
 * copying another episode while replacing only its user-interaction, listened-date or download
 * fields. The attribute checks scan the two string lists filled from the JSON "is" and "has"
 * arrays, and two of them also ask RealmManager. Parceling writes a fixed subset of fields in a
 * fixed order, and CREATOR reads them back in that same order.
 */
package com.torvirel.cache.CacheV2.Tables

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.torvirel.cache.CacheV2.CacheHelper
import com.torvirel.cache.CacheV2.DirectoryType
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.Parcelers.PodcastRealmListParceler
import com.torvirel.cache.Parcelers.RealmStringRealmListParceler
import com.torvirel.cache.RealmPrimitives.RealmString

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.RealmClass

import org.json.JSONArray
import org.json.JSONObject

/**
 * The class and its properties are open and there is a no-argument primary constructor so Realm
 * can subclass and instantiate it; every secondary constructor delegates to it, so any field a
 * constructor does not set keeps the default declared below.
 */
@RealmClass
open class Episode() : RealmModel, Parcelable {
    /**
     * A value of -1 means no ID was given; this ID is the only key used by episodesAreEqual and by
     * the RealmManager favorite and download lookups.
     */
    open var episodeID : Int = -1

    open var episodeName : String = ""
    open var episodeMP3Url : String = ""
    open var episodeAuthor : String = ""
    open var episodeDuration : Int = -1
    open var episodeImageUrl : String = ""
    open var episodePostDate : String = ""
    open var episodeDescription : String = ""
    open var episodePlayRatio : Double = 0.0
    /**
     * Filled from the JSON "is" array and read by isFavorite, isDownloaded and the isX checks.
     */
    open var isAttributes : RealmList<RealmString> = RealmList()
    /**
     * Filled from the JSON "has" array and read only by hasPremium and hasNew.
     */
    open var hasAttributes : RealmList<RealmString> = RealmList()
    open var episodePodcast : Podcast? = null
    open var recommendedPodcasts : RealmList<Podcast>? = null
    /**
     * Stores DirectoryType.ordinal, so reordering that enum changes the meaning of stored values;
     * it stays -1 unless the JSON constructor ran.
     */
    open var directoryType: Int = -1
    open var episodePlayBackSpeed: Double = 1.0
    open var episodeDateListened: String? = ""
    open var downloadID: Int? = null
    open var downloadFileName: String? = ""
    open var episodeUserLike: Int = 0
    open var episodeUserShare: Int = 0
    open var episodeUserSkip: Int = 0
    open var episodeEndTrip: Int = 0
    open var episodeCurationID: Int = 0


    /**
     * Used by createFromParcel; the statements after the parameter copies reset the remaining
     * fields to the same values as their declared defaults, and downloadID and episodeUserSkip are
     * left at null and 0.
     */
    constructor(
            episodeID : Int,
            episodeName : String,
            episodeMP3Url : String,
            episodeAuthor: String,
            episodeDuration : Int,
            episodeImageUrl : String,
            episodePostDate : String,
            episodeDescription : String,
            isAttributes : RealmList<RealmString> = RealmList(),
            hasAttributes : RealmList<RealmString> = RealmList(),
            episodePodcast : Podcast?,
            recommendedPodcasts : RealmList<Podcast>?
    ) : this() {

        this.episodeID = episodeID
        this.episodeName = episodeName
        this.episodeMP3Url = episodeMP3Url
        this.episodeAuthor =  episodeAuthor
        this.episodeDuration = episodeDuration
        this.episodeImageUrl = episodeImageUrl
        this.episodePostDate = episodePostDate
        this.episodeDescription = episodeDescription
        this.isAttributes = isAttributes
        this.hasAttributes = hasAttributes
        this.episodePodcast = episodePodcast
        this.recommendedPodcasts = recommendedPodcasts
        this.directoryType = -1
        this.episodePlayBackSpeed = 1.0
        this.episodeDateListened = ""
        this.downloadFileName = ""
        this.episodeUserLike = 0
        this.episodeUserShare = 0
        this.episodePlayRatio = 0.0
        this.episodePlayBackSpeed = 1.0
        this.episodeEndTrip = 0
        this.episodeCurationID = 0
    }

    /**
     * Missing keys fall back to -1, "" or 0.0, so malformed input yields default fields rather
     * than failing on absent values.
     */
    constructor(json: JSONObject, directoryType: DirectoryType) : this() {

        this.directoryType = directoryType.ordinal
        this.episodeID = json.optInt("id", -1)
        this.episodeName = json.optString("name", "")
        this.episodeMP3Url = json.optString("mp3_url", "")
        this.episodeAuthor =  json.optString("author", "")
        this.episodeDuration = json.optInt("duration", -1)
        this.episodeImageUrl = json.optString("image_url", "")
        this.episodePostDate = json.optString("date_posted", "")
        this.episodeDescription = json.optString("description", "")
        this.episodePlayRatio = json.optDouble("ratio_played", 0.0)
        // When "is" is missing or not an array the size is 0 and the lambda never runs, giving an
        // empty list; otherwise element i is read with getString(i).
        this.isAttributes = CacheHelper.convertArrayToRealmStringList(Array(json.optJSONArray("is")?.length() ?: 0) { json.optJSONArray("is").getString(it) } )

        this.hasAttributes = CacheHelper.convertArrayToRealmStringList(Array(json.optJSONArray("has")?.length() ?: 0) { json.optJSONArray("has").getString(it) } )

        // optJSONObject returns null when "podcast" is missing or not an object, and that null is
        // passed straight to the Podcast constructor.
        this.episodePodcast = Podcast(json.optJSONObject("podcast"))
        // A missing "linked_podcasts" key becomes an empty array, so recommendedPodcasts ends as
        // an empty list, never null, on this path.
        val recommendedPodcastsArray = json.optJSONArray("linked_podcasts") ?: JSONArray()

        this.recommendedPodcasts = RealmList<Podcast>()

        for( rJSON in 0 until recommendedPodcastsArray.length() ) {
            recommendedPodcasts?.add( Podcast( recommendedPodcastsArray.getJSONObject(rJSON) ) )
        }

        if( recommendedPodcasts?.isEmpty() == true ){

            for( rJSON in 0 until recommendedPodcastsArray.length() ) {
                recommendedPodcasts?.add( Podcast( recommendedPodcastsArray.getJSONObject(rJSON) ) )
            }

        }

    }

    /**
     * Copies identity, text fields and the two podcast references, and takes the interaction
     * values from the arguments; isAttributes, hasAttributes, directoryType, episodeDateListened
     * and the download fields are not copied and fall back to their defaults, so for example
     * isPremium() on the copy returns false.
     */
    constructor( episode: Episode, episodeUserSkip: Int, episodeUserLike: Int, episodeUserShare: Int, episodePlayRatio : Double, episodePlayBackSpeed : Double, episodeEndTrip: Int, episodeCurationID : Int ) : this() {

        this.episodeID = episode.episodeID
        this.episodeName = episode.episodeName
        this.episodeMP3Url = episode.episodeMP3Url
        this.episodeImageUrl = episode.episodeImageUrl
        this.episodePostDate = episode.episodePostDate
        this.episodeAuthor = episode.episodeAuthor
        this.episodeDuration = episode.episodeDuration
        this.episodeDescription = episode.episodeDescription
        this.recommendedPodcasts = episode.recommendedPodcasts
        this.episodePodcast = episode.episodePodcast
        this.episodeUserSkip = episodeUserSkip
        this.episodeUserLike = episodeUserLike
        this.episodeUserShare = episodeUserShare
        this.episodePlayRatio = episodePlayRatio
        this.episodePlayBackSpeed = episodePlayBackSpeed
        this.episodeEndTrip = episodeEndTrip
        this.episodeCurationID = episodeCurationID

    }

    /**
     * Also carries over the source's interaction values and replaces only the listened date;
     * attributes, directoryType and download fields still revert to their defaults.
     */
    constructor(episode: Episode, episodeDateListened : String?) : this() {

        this.episodeID = episode.episodeID
        this.episodeName = episode.episodeName
        this.episodeMP3Url = episode.episodeMP3Url
        this.episodeImageUrl = episode.episodeImageUrl
        this.episodePostDate = episode.episodePostDate
        this.episodeAuthor = episode.episodeAuthor
        this.episodeDuration = episode.episodeDuration
        this.episodeDescription = episode.episodeDescription
        this.recommendedPodcasts = episode.recommendedPodcasts
        this.episodePodcast = episode.episodePodcast
        this.episodeUserSkip = episode.episodeUserSkip
        this.episodeUserLike = episode.episodeUserLike
        this.episodeUserShare = episode.episodeUserShare
        this.episodePlayRatio = episode.episodePlayRatio
        this.episodePlayBackSpeed = episode.episodePlayBackSpeed
        this.episodeEndTrip = episode.episodeEndTrip
        this.episodeCurationID = episode.episodeCurationID

        this.episodeDateListened = episodeDateListened

    }

    /**
     * Interaction values are not copied here, so the result has likes, shares, skips and end trip
     * at 0, play ratio 0.0, speed 1.0 and listened date "".
     */
    constructor(episode: Episode, downloadID : Int?, downloadFileName: String?) : this() {

        this.episodeID = episode.episodeID
        this.episodeName = episode.episodeName
        this.episodeMP3Url = episode.episodeMP3Url
        this.episodeImageUrl = episode.episodeImageUrl
        this.episodePostDate = episode.episodePostDate
        this.episodeAuthor = episode.episodeAuthor
        this.episodeDuration = episode.episodeDuration
        this.episodeDescription = episode.episodeDescription
        this.recommendedPodcasts = episode.recommendedPodcasts
        this.episodePodcast = episode.episodePodcast
        this.downloadID = downloadID
        this.downloadFileName = downloadFileName
    }

    /**
     * The RealmManager lookup by episodeID runs first, so a favorite recorded there counts even
     * when the "is" list lacks "favorite".
     */
    fun isFavorite() : Boolean {

        if( RealmManager.SpecialOperations.getIfFavorited(episodeID) )
            return true

        for( attribute in isAttributes ) {
            if( attribute.realmString == "favorite" )
                return true
        }

        return false
    }

    /**
     * Checks the local "download" attribute first and only then asks RealmManager by episodeID.
     */
    fun isDownloaded() : Boolean {

        if( isAttributes.iterator().hasNext() ) {

            for( attribute in isAttributes )
                if (attribute.realmString == "download") return true
        }

        if( RealmManager.SpecialOperations.getIfDownloaded(episodeID) )
            return true

        return false

    }
    /**
     * Each isX check is an exact, case-sensitive match on one string in isAttributes, so "Premium"
     * would not match.
     */
    fun isPremium() : Boolean {
        if( isAttributes.iterator().hasNext() )
            for( attribute in isAttributes )
                if( attribute.realmString == "premium" ) return true

        return false
    }
    fun isNew() : Boolean {
        if( isAttributes.iterator().hasNext() )
            for( attribute in isAttributes )
                if( attribute.realmString == "new" ) return true

        return false
    }
    fun isExclusive() : Boolean {
        if( isAttributes.iterator().hasNext() )
            for( attribute in isAttributes )
                if( attribute.realmString == "exclusive" ) return true

        return false
    }
    fun isOriginal() : Boolean {
        if( isAttributes.iterator().hasNext() )
            for( attribute in isAttributes )
                if( attribute.realmString == "original" ) return true

        return false
    }

    /**
     * Same match as isPremium, but against the separate "has" list.
     */
    fun hasPremium() : Boolean {
        if( hasAttributes.iterator().hasNext() )
            for( attribute in hasAttributes )
                if( attribute.realmString == "premium" ) return true

        return false
    }
    fun hasNew() : Boolean {
        if( hasAttributes.iterator().hasNext() )
            for( attribute in hasAttributes )
                if( attribute.realmString == "new" ) return true

        return false
    }

    /**
     * Only the IDs are compared; the receiver is not used, and two episodes both at the default -1
     * compare equal.
     */
    fun episodesAreEqual( lhs : Episode, rhs: Episode): Boolean{
        return lhs.episodeID == rhs.episodeID
    }

    /**
     * Round-trips through Gson so nested lists and podcasts are rebuilt as new objects; changing a
     * list on the copy leaves the original untouched.
     */
    fun deepCopy() : Episode {
        val serialized = Gson().toJson(this)
        return Gson().fromJson(serialized, Episode::class.java)
    }
    /**
     * Reads must follow writeToParcel exactly in type and order; a mismatch shifts every later
     * read. Only those fields travel, so an unparcelled episode has default directoryType,
     * interaction, listened-date and download values.
     */
    companion object CREATOR : Parcelable.Creator<Episode> {

        override fun createFromParcel(parcel: Parcel): Episode {
            return Episode(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    RealmStringRealmListParceler.create(parcel)!!,
                    RealmStringRealmListParceler.create(parcel)!!,
                    parcel.readParcelable<Podcast>(Episode::class.java.classLoader),
                    PodcastRealmListParceler.create(parcel)
            )
        }

        /**
         * Required by Parcelable.Creator for typed arrays; the slots start as null.
         */
        override fun newArray(size: Int): Array<Episode?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero signals the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(episodeID)
        parcel.writeString(episodeName)
        parcel.writeString(episodeMP3Url)
        parcel.writeString(episodeAuthor)
        parcel.writeInt(episodeDuration)
        parcel.writeString(episodeImageUrl)
        parcel.writeString(episodePostDate)
        parcel.writeString(episodeDescription)
        // with brings the parceler's write extension into scope for the RealmList.
        with(RealmStringRealmListParceler) { isAttributes.write(parcel, flags) }
        with(RealmStringRealmListParceler) { hasAttributes.write(parcel, flags) }
        parcel.writeParcelable(episodePodcast, flags)
        // The list may be null here, matching the nullable result of
        // PodcastRealmListParceler.create in CREATOR.
        with(PodcastRealmListParceler) { recommendedPodcasts.write(parcel, flags) }
    }

}

package com.torvirel.cache.CacheV2.Tables

import android.os.Parcel
import android.os.Parcelable

import com.torvirel.cache.Parcelers.PodcastRealmListParceler

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.RealmClass

import org.json.JSONArray
import org.json.JSONObject

/**
 * This class represents the layout of the cached playlist objects.
 */
@RealmClass
open class Playlist : RealmModel, Parcelable {

    /**
     * Defaults to -1 through the delegated empty constructors, but the JSON constructor stores 0
     * when "id" is missing, because optInt falls back to 0.
     */
    var playlistID: Int

    var playlistTitle: String

    var playlistDescription: String

    var playlistDuration: Int

    var playlistImageURL: String

    /**
     * Nullable only in type: every constructor here sets it to a list, and the JSON constructor
     * depends on that with its non-null assertion when adding podcasts.
     */
    var playlistPodcasts: RealmList<Podcast>?

    var playlistParentCategoryID: Int

    var playlistParentCategoryName: String

    /**
     * Not set by any constructor, not copied by the copy constructor and not parceled, so it stays
     * 0 unless assigned after construction.
     */
    var directoryType: Int = 0

    /**
     * Stored as an Int flag; the full constructor resets it to 0, and it is not written to the
     * parcel, so a parcel round trip returns 0.
     */
    var isSubscription: Int

    /**
     * Like isSubscription, it is reset to false by the full constructor and lost in a parcel round
     * trip.
     */
    var isCustomPlaylist: Boolean


    /**
     * Creates an empty playlist with default values.
     */
    constructor() : this(-1, "", "", -1, "", RealmList<Podcast>(), -1, "")

    /**
     * Copies the given playlist, setting its subscription and custom playlist flags.
     */
    constructor(playlist: Playlist, isSubscription: Int, isCustomPlaylist: Boolean) : this(-1, "", "", -1, "", RealmList<Podcast>(),-1,"") {
        // Fields are assigned one by one, so the podcast list is the same RealmList reference as
        // the source's, not a new list. directoryType is not copied.
        this.playlistID = playlist.playlistID
        this.playlistTitle = playlist.playlistTitle
        this.playlistDescription = playlist.playlistDescription
        this.playlistDuration = playlist.playlistDuration
        this.playlistImageURL = playlist.playlistImageURL
        this.playlistPodcasts = playlist.playlistPodcasts
        this.playlistParentCategoryID = playlist.playlistParentCategoryID
        this.playlistParentCategoryName = playlist.playlistParentCategoryName
        this.isSubscription = isSubscription
        this.isCustomPlaylist = isCustomPlaylist
    }

    /**
     * Full constructor that the others delegate to; it always clears both flags, so callers that
     * need them must set them afterwards.
     */
    constructor(playlistID: Int, playlistTitle: String, playlistDescription: String, playlistDuration: Int, playlistImageURL: String, playlistPodcasts: RealmList<Podcast>?, playlistParentCategoryID: Int, playlistParentCategoryName: String) {
        this.playlistID = playlistID
        this.playlistTitle = playlistTitle
        this.playlistDescription = playlistDescription
        this.playlistDuration = playlistDuration
        this.playlistImageURL = playlistImageURL
        this.playlistPodcasts = playlistPodcasts
        this.playlistParentCategoryID = playlistParentCategoryID
        this.playlistParentCategoryName = playlistParentCategoryName
        this.isSubscription = 0
        this.isCustomPlaylist = false

    }

    /**
     * Contructor used to create Realm playlist objects from a JSONObject.
     */
    constructor(json: JSONObject) : this(-1, "", "", -1, "", RealmList<Podcast>(),-1,"") {
        // A missing "name" becomes the empty string through optString.
        this.playlistID = json.optInt("id")
        this.playlistTitle = json.optString("name")

        // Parse values from JSON
        if (json.has("description")) {
            this.playlistDescription = json.optString("description")
        } else if(json.has("description").not()){
            this.playlistDescription = ""
        }
        if (json.has("image_url")) {
            // Only spaces are encoded, so "my image.png" becomes "my%20image.png"; other
            // characters are kept as they are.
            this.playlistImageURL = json.optString("image_url").replace(" ", "%20")
        }
        else if(json.has("image_url").not()){
            this.playlistImageURL = ""
        }
        if (json.has("duration")) {
            // A missing duration keeps the -1 sentinel used by the empty constructor.
            this.playlistDuration = json.optInt("duration")
        }
        else if(json.has("duration").not()){
            this.playlistDuration = -1
        }
        if(json.has("parent_category")) {
            // The name is read before the id. If the object has no "id" key, the id is set to -1.
            this.playlistParentCategoryName = json.optJSONObject("parent_category").optString("name")
            if(json.optJSONObject("parent_category").has("id")){
                this.playlistParentCategoryID = json.optJSONObject("parent_category").optInt("id")
            }
            else if(json.optJSONObject("parent_category").has("id").not()){
                this.playlistParentCategoryID = -1
            }
        }
        else if(json.has("parent_category").not()){
            // Without a parent category the name is emptied and the id keeps the -1 set by the
            // delegated constructor.
            this.playlistParentCategoryName = ""
        }

        // parse podcasts if available
        val podcasts: JSONArray? = json.optJSONArray("podcasts")
        // optJSONArray gives null when the key is missing or not an array, and then the playlist
        // keeps its empty podcast list.
        if(podcasts!=null){
            val max = podcasts.length()

            if(max > 0) {
                // The range is inclusive, so 0..max-1 visits each index once, for example 0, 1 and
                // 2 when max is 3.
                for(i in 0..max-1){
                    val currentPlaylistProviderJSON = podcasts.optJSONObject(i)
                    this.playlistPodcasts!!.add(Podcast(currentPlaylistProviderJSON))
                }
            }
        }
    }

    /**
     * Describe contents.
     */
    override public fun describeContents(): Int {
        return 0
    }

    /**
     * Write a parcel object from a single playlist object.
     */
    override public fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel exactly. directoryType and
        // both flags are not written.
        dest.writeInt(playlistID)
        dest.writeString(playlistTitle)
        dest.writeString(playlistDescription)
        dest.writeInt(playlistDuration)
        dest.writeString(playlistImageURL)
        with(PodcastRealmListParceler) { playlistPodcasts.write(dest, flags) }
        dest.writeInt(playlistParentCategoryID)
        dest.writeString(playlistParentCategoryName)
    }

    /***** COMPANION OBJECT--USED FOR GENERATING INSTANCES FROM PARCELS *****/
    companion object {

        /**
         * This factory re-creates a single Realm playlist object from a parcel.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Playlist> {
            override fun createFromParcel(source: Parcel): Playlist {
                // Kotlin evaluates the arguments left to right, so each read follows the order of
                // writeToParcel. The non-null assertions expect the written strings to be
                // non-null.
                return Playlist(source.readInt(), source.readString()!!, source.readString()!!, source.readInt(), source.readString()!!,
                        PodcastRealmListParceler.create(source), source.readInt(), source.readString()!!)
            }

            override fun newArray(size: Int): Array<Playlist?> {
                return arrayOfNulls(size)
            }
        }
    }

}// end Playlist

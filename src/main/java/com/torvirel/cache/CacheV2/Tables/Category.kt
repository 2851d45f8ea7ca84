/*
 * Describes a podcast category as a Realm model that can also be passed between Android components
 * as a Parcelable. It is built from field values, from a JSON object whose podcasts array becomes
 * Podcast entries, or from a parcel through CREATOR, with PodcastRealmListParceler carrying the
 * podcast list.
 */
package com.torvirel.cache.CacheV2.Tables

import android.os.Parcel
import android.os.Parcelable

import com.torvirel.cache.Parcelers.PodcastRealmListParceler

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.RealmClass

import org.json.JSONException
import org.json.JSONObject

@RealmClass
open class Category constructor(
    categoryID: Int,
    categoryName: String,
    colorSelected: String,
    colorUnselected: String,
    categoryPodcasts: RealmList<Podcast>
) : RealmModel, Parcelable {
    var categoryID: Int
    var categoryName: String
    var colorSelected: String
    var colorUnselected: String

    var categoryPodcasts: RealmList<Podcast>

    /**
     * Set to -1 by init in every constructor and never written to the parcel, so a copy rebuilt by
     * CREATOR always has -1.
     */
    var directoryType: Int

    /**
     * Realm creates model instances through a no-argument constructor; this one gives an id of -1,
     * empty strings and an empty podcast list.
     */
    @Suppress("UNUSED")
    constructor() : this(-1, "", "", "", RealmList<Podcast>())

    init {
        var id = categoryID
        this.categoryID = id
        var name = categoryName
        this.categoryName = name
        var selectedColor = colorSelected
        this.colorSelected = selectedColor
        var unselectedColor = colorUnselected
        this.colorUnselected = unselectedColor
        var categoryList = categoryPodcasts
        this.categoryPodcasts = categoryList
        directoryType = -1
    }

    @Suppress("UNUSED")
    @Throws(JSONException::class)
    constructor(json: JSONObject): this(-1, "", "", "", RealmList<Podcast>()){
        // A missing key falls back to optInt's 0 or optString's empty string, replacing the -1 and
        // empty defaults.
        categoryID = json.optInt("id")
        categoryName = json.optString("name")
        colorSelected = json.optString("color_selected")
        colorUnselected = json.optString("color_unselected")
        val podcastsJSONArray = json.optJSONArray("podcasts")
        var i = 0
        // An absent podcasts array gives a count of 0 and leaves the list empty; with a count of 3
        // the loop adds entries for indexes 0, 1 and 2, then stops.
        val count = podcastsJSONArray?.length() ?: 0
        if(count > 0){
            while (true){
                val podcastJSON = podcastsJSONArray.optJSONObject(i)
                categoryPodcasts.add(Podcast(podcastJSON))
                i++
                if(i >= count){
                    break
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel reads the values back in this same order: the id, the three strings, then
     * the podcast list.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(categoryID)
        dest.writeString(categoryName)
        dest.writeString(colorSelected)
        dest.writeString(colorUnselected)
        with(PodcastRealmListParceler) { categoryPodcasts.write(dest, flags) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Category> = object : Parcelable.Creator<Category> {

            override fun createFromParcel(source: Parcel): Category {
                return Category(source.readInt(), source.readString()!!, source.readString()!!,
                    source.readString()!!,
                    PodcastRealmListParceler.create(source)!!
                )
            }

            override fun newArray(size: Int): Array<Category?> {
                return arrayOfNulls(size)
            }
        }
    }
}

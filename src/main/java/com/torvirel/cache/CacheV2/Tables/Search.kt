/*
 * Realm-stored, Parcelable search record with a type, result ID and term; parceling carries none
 * of these three fields.
 */
package com.torvirel.cache.CacheV2.Tables

import android.os.Parcel
import android.os.Parcelable

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class Search : RealmModel, Parcelable {

    var searchType: String = ""
    var searchResultID: Int = -1
    var searchTerm: String? = ""

    companion object{

        @JvmField
        val CREATOR = object : Parcelable.Creator<Search> {
            override fun createFromParcel(parcel: Parcel): Search {
                // Consumes the single int that writeToParcel writes, then returns a Search with
                // its declared field defaults.
                parcel.readInt()
                return Search()
            }

            override fun newArray(size: Int): Array<Search?> {
                return arrayOfNulls(size)
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

}

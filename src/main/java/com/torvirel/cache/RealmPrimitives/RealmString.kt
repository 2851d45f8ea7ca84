/*
 * Wraps a single String as a Realm object that can also cross Parcels, writing and reading only
 * that one field, in matching order.
 */
package com.torvirel.cache.RealmPrimitives

import android.os.Parcel
import android.os.Parcelable

import io.realm.RealmObject

open class RealmString(): RealmObject(), Parcelable {
    var realmString: String = ""

    constructor(parcel: Parcel) : this() {
        // toString() turns a null read into the text "null" instead of failing.
        realmString = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(realmString)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field that Android looks up when
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<RealmString> {
        override fun createFromParcel(parcel: Parcel): RealmString {
            return RealmString(parcel)
        }

        override fun newArray(size: Int): Array<RealmString?> {
            return arrayOfNulls(size)
        }
    }
}

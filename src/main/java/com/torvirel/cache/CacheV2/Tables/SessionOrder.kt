/*
 * Realm-stored entry giving an item's position, type and ID; it can pass through a Parcel, but
 * since only a marker int travels, CREATOR always rebuilds it with itemIndex -1, itemType empty
 * and itemID -1.
 */
package com.torvirel.cache.CacheV2.Tables

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class SessionOrder:RealmModel, Parcelable {

    var itemIndex:Int = -1

    var itemType:String = ""

    var itemID:Int = -1

    // Only a marker value is written; the fields themselves are not parcelled.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<SessionOrder> {
            override fun createFromParcel(parcel: Parcel): SessionOrder {
                // Consumes the marker so this read matches the single int that writeToParcel
                // wrote.
                parcel.readInt()
                return SessionOrder()
            }

            override fun newArray(size: Int): Array<SessionOrder?> {
                return arrayOfNulls(size)
            }
        }
    }
}

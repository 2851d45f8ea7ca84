/*
 * Parcels nullable RealmLists of Parcelable Realm models. The interface plugs into the kotlinx
 * Parceler using clazz, and the two extension functions define the wire format, which create and
 * write must mirror exactly.
 */
package com.torvirel.cache.Parcelers

import android.os.Parcel
import android.os.Parcelable

import io.realm.RealmList
import io.realm.RealmModel

import kotlinx.android.parcel.Parceler

interface RealmListParceler <T: RealmModel> : Parceler<RealmList<T>?> where T: Parcelable {
    val clazz: Class<T>

    override fun create(parcel: Parcel): RealmList<T>? = parcel.readRealmList(clazz)

    override fun RealmList<T>?.write(parcel: Parcel, flags: Int) = parcel.writeRealmList(this, clazz)
}

fun <T: RealmModel> Parcel.readRealmList(clazz: Class<T>): RealmList<T>? where T: Parcelable {
    // A leading flag of 0 means null. Any positive flag means a count follows, then the elements,
    // e.g. [1, 2, a, b].
    if (this.readInt() > 0) {
        return RealmList<T>().also { realmList ->
            repeat(this.readInt()) {
                // The class loader from clazz lets readParcelable locate the element type's
                // CREATOR.
                realmList.add(this.readParcelable<T>(clazz.classLoader))
            }
        }
    }
    return null
}
fun <T: RealmModel> Parcel.writeRealmList(realmList: RealmList<T>?, clazz: Class<T>) where T: Parcelable {
    // Writes flag 1 and then the size, so an empty list becomes [1, 0] and reads back as empty,
    // not null.
    this.writeInt(if (realmList == null) 0 else 1)
    realmList?.let { list ->
        this.writeInt(list.size)
        list.forEach {
            this.writeParcelable(it, 0)
        }
    }
}

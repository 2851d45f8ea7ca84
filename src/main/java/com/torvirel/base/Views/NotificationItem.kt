/*
 * Pairs a numeric item ID with its label and parcels them as an int followed by a string.
 */
package com.torvirel.base.Views

import android.os.Parcel
import android.os.Parcelable

data class NotificationItem(val itemID: Int, val itemLabel: String): Parcelable{
    override fun describeContents(): Int  = 0


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.itemID)
        parcel.writeString(this.itemLabel)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<NotificationItem> {

            override fun createFromParcel(source: Parcel): NotificationItem =  NotificationItem(source)

            override fun newArray(size: Int): Array<NotificationItem?>  = arrayOfNulls(size)
        }
    }
    /**
     * Order must match writeToParcel: the int first, then the label; a null label in the Parcel
     * throws at the !! assertion.
     */
    private constructor(source: Parcel) : this (
            source.readInt(),
            source.readString()!!
    )

}

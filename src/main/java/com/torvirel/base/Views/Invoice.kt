/*
 * Holds an invoice's ID, date and amount, all kept as strings, and moves them through a Parcel as
 * three strings in field order.
 */
package com.torvirel.base.Views

import android.os.Parcel
import android.os.Parcelable

data class Invoice(val invoiceID: String, val invoiceDate: String, val invoiceAmount: String): Parcelable{
    override fun describeContents(): Int  = 0


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.invoiceID)
        parcel.writeString(this.invoiceDate)
        parcel.writeString(this.invoiceAmount)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Invoice> {

            override fun createFromParcel(source: Parcel): Invoice =  Invoice(source)

            override fun newArray(size: Int): Array<Invoice?>  = arrayOfNulls(size)
        }
    }
    /**
     * Each readString() result is forced non-null with !!, so a Parcel with a null string in any
     * slot throws NullPointerException here.
     */
    private constructor(source: Parcel) : this (
            source.readString()!!,
            source.readString()!!,
            source.readString()!!
    )

}

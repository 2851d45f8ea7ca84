/*
 * Carries one category ID and one podcast ID as an immutable value that can be written to a Parcel
 * and rebuilt from it.
 */
package com.torvirel.base.Views

import android.os.Parcel
import android.os.Parcelable

data class CategoryPodcast(val categoryID: Int, val podcastID: Int): Parcelable{
    override fun describeContents(): Int  = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.categoryID)
        parcel.writeInt(this.podcastID)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<CategoryPodcast> {

            override fun createFromParcel(source: Parcel): CategoryPodcast =  CategoryPodcast(source)

            override fun newArray(size: Int): Array<CategoryPodcast?>  = arrayOfNulls(size)
        }
    }

    /**
     * Reads the two ints in the order writeToParcel wrote them; swapping the reads would silently
     * exchange categoryID and podcastID.
     */
    private constructor(source: Parcel) : this (
            source.readInt(),
            source.readInt()

    )

}

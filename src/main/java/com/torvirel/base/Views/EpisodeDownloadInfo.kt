/*
 * Records a download's episode ID, request ID and progress percentage in mutable fields, packed
 * into a Parcel as int, long and double and restored in that same order.
 */
package com.torvirel.base.Views

import android.os.Parcel
import android.os.Parcelable

data class EpisodeDownloadInfo(var episodeID: Int, var requestID: Long, var percentageDownloaded: Double): Parcelable{
    override fun describeContents(): Int  = 0


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.episodeID)
        parcel.writeLong(this.requestID)
        parcel.writeDouble(this.percentageDownloaded)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<EpisodeDownloadInfo> {

            override fun createFromParcel(source: Parcel): EpisodeDownloadInfo =  EpisodeDownloadInfo(source)

            override fun newArray(size: Int): Array<EpisodeDownloadInfo?>  = arrayOfNulls(size)
        }
    }
    private constructor(source: Parcel) : this (
            source.readInt(),
            source.readLong(),
            source.readDouble()
    )

}

/*
 * Holds the twelve fields describing one episode and flattens them into a Parcel in declaration
 * order; CREATOR rebuilds it through the private constructor, which reads the same sequence back.
 */
package com.torvirel.base.Views

import android.os.Parcel
import android.os.Parcelable

/**
 * Declared as a plain class rather than a data class, so equals and hashCode compare identity, not
 * field values, and no copy() is generated.
 */
class ProviderEpisode (val episodeID: Int, val episodeName: String, val episodeNumber: Int, val episodeDescription: String, val episodeMP3Url: String, val episodeAuthor: String, val episodeDuration: Int, val episodeImageUrl: String, val episodePostDate: String, val episodeTags: String, val episodeSubCategory: String, val episodeWebsite: String): Parcelable {
    /**
     * Returning 0 declares that the flattened form contains no file descriptors or other special
     * objects.
     */
    override fun describeContents(): Int  = 0


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.episodeID)
        parcel.writeString(this.episodeName)
        parcel.writeInt(this.episodeNumber)
        parcel.writeString(this.episodeDescription)
        parcel.writeString(this.episodeMP3Url)
        parcel.writeString(this.episodeAuthor)
        parcel.writeInt(this.episodeDuration)
        parcel.writeString(this.episodeImageUrl)
        parcel.writeString(this.episodePostDate)
        parcel.writeString(this.episodeTags)
        parcel.writeString(this.episodeSubCategory)
        parcel.writeString(this.episodeWebsite)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ProviderEpisode> {

            override fun createFromParcel(source: Parcel): ProviderEpisode =  ProviderEpisode(source)

            override fun newArray(size: Int): Array<ProviderEpisode?>  = arrayOfNulls(size)
        }
    }
    /**
     * Each read must match the write at the same position: ints at positions one, three and seven,
     * strings elsewhere; any null string throws at its !! assertion.
     */
    private constructor(source: Parcel) : this (
            source.readInt(),
            source.readString()!!,
            source.readInt(),
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readInt(),
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!
    )

}

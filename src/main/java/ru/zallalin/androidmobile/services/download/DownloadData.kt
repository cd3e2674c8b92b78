/*
 * Describes one media download, with its id, type, title, uid and URL, as a Parcelable so that it
 * can be stored as a byte array. The notification helper reads that array back from a download
 * request's data. The secondary constructor and writeToParcel must handle the five strings in the
 * same order. The companion serves as the parcel CREATOR and also decodes byte arrays.
 */
package ru.zallalin.androidmobile.services.download

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import ru.zallalin.androidmobile.utils.ParcelableUtil

@Suppress("ArrayInDataClass")
@SuppressLint("ParcelCreator")
data class DownloadData(val id: String?,
                        val type: String?,
                        val title: String?,
                        val uid: String?,
                        val url: String?
)  : Parcelable
{
    // Reads the fields in exactly the order writeToParcel writes them. Reordering either side
    // would silently swap values.
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString())

    fun getUri(): Uri
    {
        return Uri.parse(url)
    }

    // Marshals through writeToParcel. fromByteArray reverses it through the same CREATOR.
    fun toByteArray(): ByteArray
    {
        return ParcelableUtil.marshall(this)
    }

    // The companion is named CREATOR so that Android's Parcelable machinery can find it by that
    // name.
    companion object CREATOR : Parcelable.Creator<DownloadData>
    {

        fun fromByteArray(data: ByteArray): DownloadData
        {
            return ParcelableUtil.unmarshall(data, CREATOR)
        }

        override fun createFromParcel(parcel: Parcel): DownloadData
        {
            return DownloadData(parcel)
        }

        override fun newArray(size: Int): Array<DownloadData?>
        {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int
    {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.apply()
        {
            writeString(id)
            writeString(type)
            writeString(title)
            writeString(uid)
            writeString(url)
        }
    }
}

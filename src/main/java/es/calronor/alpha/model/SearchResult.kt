/*
 * Search result that implements Parcelable, so it can be passed in an Intent or Bundle. The Parcel
 * constructor must read the fields in the same order that writeToParcel writes them.
 */
package es.calronor.alpha.model

import android.os.Parcel
import android.os.Parcelable

class SearchResult(
    var id: Int,
    var title: String = "",
    var url: String = "",
    var type: String = "",
    var subtype: String = ""
) : Parcelable {

    /**
     * A null string read from the parcel becomes an empty string, so the fields stay non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * If this order is changed without changing the constructor, every field after the change is
     * read wrongly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(type)
        parcel.writeString(subtype)
    }

    override fun describeContents() = 0

    override fun toString(): String {
        // Leaves out url and type.
        return "SearchResult(id=$id, subtype='$subtype', title='$title')"
    }

    companion object CREATOR : Parcelable.Creator<SearchResult> {
        override fun createFromParcel(parcel: Parcel) = SearchResult(parcel)
        override fun newArray(size: Int) = arrayOfNulls<SearchResult?>(size)
    }
}

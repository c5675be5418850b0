/*
 * Makes an author Parcelable, so it can travel inside an Article or on its own. The Parcel
 * constructor reads the id and then the four strings in exactly the order writeToParcel writes
 * them, and a null string comes back empty.
 */
package es.calronor.alpha.model

import android.os.Parcel
import android.os.Parcelable

class Author(
    var id: Int,
    var name: String = "",
    var description: String = "",
    var link: String = "",
    var avatar: String = ""
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(link)
        parcel.writeString(avatar)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Author> {
        override fun createFromParcel(parcel: Parcel) = Author(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Author?>(size)
    }
}

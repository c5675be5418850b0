/*
 * Makes a category or tag Parcelable. The Parcel constructor reads the id and three strings in the
 * order writeToParcel writes them, turning a null string into an empty one. Article rebuilds its
 * category and tag lists through this CREATOR.
 */
package es.calronor.alpha.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A WordPress category or tag; both decode into this model.
 */
class Category(
    var id: Int,
    var name: String = "",
    var description: String = "",
    var link: String = ""
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(link)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel) = Category(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Category?>(size)
    }
}

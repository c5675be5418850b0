/*
 * Carries an article between screens as a Parcelable. writeToParcel writes the fields in a fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order,
 * so a field added or moved must change in both places. When a read gives null, the constructor
 * falls back to an empty string, an Author with id -1, or an empty list.
 */
package es.calronor.alpha.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * A WordPress post or page. isPage is null while it is not known which of the two it is.
 */
class Article(
    var id: Int,
    var title: String,
    var date: Date,
    var summary: String,
    var content: String,
    var link: String,
    var featuredMedia: String,
    var isPage: Boolean?,
    var author: Author,
    var categories: List<Category>,
    var tags: List<Category>
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them; the lists come back as ArrayLists.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        Date(parcel.readLong()),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
        parcel.readParcelable<Author>(Author::class.java.classLoader) ?: Author(-1),
        parcel.createTypedArrayList(Category.CREATOR) ?: arrayListOf(),
        parcel.createTypedArrayList(Category.CREATOR) ?: arrayListOf()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        // The date crosses as epoch milliseconds, and the constructor rebuilds it with Date(long).
        parcel.writeLong(date.time)
        parcel.writeString(summary)
        parcel.writeString(content)
        parcel.writeString(link)
        parcel.writeString(featuredMedia)
        // writeValue tags the value's type, so a null isPage comes back as null rather than false.
        parcel.writeValue(isPage)
        parcel.writeParcelable(author, flags)
        // Each category and tag is written by its own writeToParcel and read back through
        // Category.CREATOR.
        parcel.writeTypedList(categories)
        parcel.writeTypedList(tags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Article> {
        override fun createFromParcel(parcel: Parcel) = Article(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Article?>(size)
    }
}

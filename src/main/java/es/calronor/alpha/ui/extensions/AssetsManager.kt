/*
 * Looks up bundled app content by name. Resource identifiers are resolved against the app's own
 * package, and an unknown name gives a fallback instead of an exception.
 */
package es.calronor.alpha.ui.extensions

import android.content.Context

import java.io.IOException

class AssetsManager {
    companion object {
        fun getJsonDataFromAsset(context: Context, fileName: String): String? {
            return try {
                // The use block closes the reader even if readText fails, and any IOException,
                // such as a missing asset, yields null.
                context.assets.open(fileName).bufferedReader().use { it.readText() }
            } catch (ioException: IOException) {
                ioException.printStackTrace()
                null
            }
        }

        fun getStringFromName(context: Context, name: String): String {
            val stringId: Int = context.resources.getIdentifier(name, "string", context.packageName)
            // getIdentifier returns 0 when no string resource has that name, so the name itself
            // comes back: "title_x" with no such resource returns "title_x".
            return if (stringId != 0) {
                context.resources.getString(stringId)
            } else {
                name
            }
        }

        fun getDrawableId(context: Context, name: String): Int? {
            val id: Int = context.resources.getIdentifier(name, "drawable", context.packageName)
            return if (id != 0) {
                id
            } else null
        }
    }

}

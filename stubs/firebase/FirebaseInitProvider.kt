// Stand-in for Firebase's start-up ContentProvider, declared in the manifest: it keeps the application
// context for the Firebase stand-ins (remote config reads its in-app defaults through it). No network.
package com.google.firebase.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

class FirebaseInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        applicationContext = context?.applicationContext
        return false
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        @Volatile
        private var applicationContext: Context? = null

        /**
         * The running application first: under Robolectric manifest providers are made only when first
         * used, and one JVM runs many applications in turn.
         */
        fun context(): Context = runCatching {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        }.getOrNull() ?: applicationContext ?: error("FirebaseInitProvider has not started")
    }
}

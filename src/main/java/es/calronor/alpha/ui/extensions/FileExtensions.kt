/*
 * Measures and empties the app's cache areas: the internal cache, each external cache volume and
 * the code cache.
 */
package es.calronor.alpha.ui.extensions

import android.content.Context

import java.io.File

/**
 * walkBottomUp also visits the root, so calling this on a plain file returns that file's own
 * length.
 */
fun File.calculateSizeRecursively(): Long = walkBottomUp().fold(0L) { acc, file -> acc + file.length() }

fun Context.cacheSize(): Long {
    var size = 0L
    size += cacheDir.calculateSizeRecursively()
    externalCacheDirs.forEach { directory ->
        // An unmounted volume has a null entry
        size += directory?.calculateSizeRecursively() ?: 0
    }
    size += codeCacheDir.calculateSizeRecursively()
    return size
}

fun Context.deleteCache() {
    // deleteRecursively removes the cache directories themselves as well as their contents.
    cacheDir.deleteRecursively()
    externalCacheDirs.forEach { it?.deleteRecursively() }
    codeCacheDir.deleteRecursively()
}

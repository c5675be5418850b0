/*
 * Looks up a page by slug through getPages and hands one result, flagged isPage, to the callback
 * on the UI thread. Errors yield null, and network failures call the optional handler.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Article

fun ApiManager.getPage(slug: String, path: String, onResponse: (Article?) -> Unit, onNetworkError: (() -> Unit)?) {
    this.getPages(slug = slug, response = { pages ->
        ThreadManager.uiThread {
            // Prefer the page whose link ends with the path, otherwise fall back to the first result
            pages.firstOrNull { it.link.endsWith(path) || it.link.endsWith("$path/") }?.apply {
                isPage = true
            }?.run {
                onResponse(this)
            } ?: pages.firstOrNull()?.apply { isPage = true }.run {
                onResponse(this)
            }
        }
    }, onError = {
        ThreadManager.uiThread {
            onResponse(null)
        }
    }, onNetworkError = {
        ThreadManager.uiThread {
            onNetworkError?.invoke()
        }
    })
}

package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Category

/**
 * Get target tag with given slug
 *
 * @param slug The slug of the searched tag
 * @param response Callback with the first matching tag, or null if none was found or the request failed
 * @param onNetworkError Callback
 */
fun ApiManager.getTag(
    slug: String,
    response: (Category?) -> Unit,
    onNetworkError: (() -> Unit)? = null
) {
    // Every outcome is passed back through ThreadManager.uiThread. An empty result or a non-network
    // error gives null, and a network error without onNetworkError calls nothing.
    ThreadManager.doAsync {
        // Page and the remaining flag keep getTags' defaults
        getTags(slug = slug, response = { categories ->
            ThreadManager.uiThread { response.invoke(categories.firstOrNull()) }
        }, onError = {
            ThreadManager.uiThread { response.invoke(null) }
        }, onNetworkError = {
            ThreadManager.uiThread { onNetworkError?.invoke() }
        })
    }
}

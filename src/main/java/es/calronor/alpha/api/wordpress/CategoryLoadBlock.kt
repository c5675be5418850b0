/*
 * Finds a category by slug through getCategories and passes each outcome to the caller's callbacks
 * on the UI thread.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Category

internal class CategoryLoadBlock(
    private val apiManager: ApiManager,
    private val slug: String,
    private val onResponse: (Category?) -> Unit,
    private val onNetworkError: (() -> Unit)?
) {

    fun run() {
        apiManager.getCategories(
            slug = slug,
            response = { categories -> ThreadManager.uiThread { onResponse(categories.firstOrNull()) } },
            onError = { ThreadManager.uiThread { onResponse(null) } },
            onNetworkError = { ThreadManager.uiThread { onNetworkError?.invoke() } },
        )
    }

}

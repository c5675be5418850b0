/*
 * Fetches one page of categories with a blocking Retrofit call, so invoke holds the calling thread
 * until the request ends, then posts one outcome through ThreadManager.uiThread. A thrown
 * exception leads to onNetworkError, a non-2xx status to onError, and a 2xx status to onResponse
 * with the categories as a list.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Category
import java.net.UnknownHostException
import retrofit2.Response

class GetCategoriesAsync(
        private val apiManager: ApiManager,
        private val page: Int,
        private val slug: String,
        private val all: Boolean,
        private val onNetworkError: (() -> Unit)? = null,
        private val onError: (() -> Unit)? = null,
        private val onResponse: (List<Category>) -> Unit
) {
    operator fun invoke() {
        val parameters = mutableMapOf("page" to page.toString(),
                "_embed" to "true")
        if (slug.isNotBlank()) parameters["slug"] = slug
        // With all set, the page size is raised to 50; otherwise no per_page is sent.
        if (all) parameters["per_page"] = 50.toString()
        val call = apiManager.service.categories(parameters)

        // Stays null when execute throws, which skips the result handling below.
        var response: Response<Array<Category>>? = null
        try {
            response = call.execute()
        } catch (e: UnknownHostException) {
            ThreadManager.uiThread { onNetworkError?.invoke() }
        } catch (e: Exception) {
            apiManager.logException(e)
            // Any other failure is also reported as a network error
            ThreadManager.uiThread { onNetworkError?.invoke() }
        }
        if (response != null) {
            if (response.isSuccessful) {
                val body = response.body()
                // A successful response with a null body is answered as no categories.
                ThreadManager.uiThread { onResponse(body?.toList() ?: emptyList()) }
            } else ThreadManager.uiThread { onError?.invoke() }
        }
    }
}

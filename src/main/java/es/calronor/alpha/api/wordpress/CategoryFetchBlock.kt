/*
 * Fetches one category by id with a blocking call and hands the outcome to the UI thread as
 * GetCategory objects built with this block and invoked at once. run calls callIO first, which
 * schedules its own error handling and returns null on failure. Only a response that arrived
 * reaches processResponse.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Category
import retrofit2.Response
import java.net.UnknownHostException

internal class CategoryFetchBlock(
    private val apiManager: ApiManager,
    private val id: Int,
    internal val onNetworkError: (() -> Unit)? = null,
    internal val onResponse: (Category?) -> Unit
) {

    private fun callIO(): Response<Category>? {
        var response: Response<Category>? = null
        // The _embed query parameter asks the service to include linked resources in the reply.
        val call = apiManager.service.category(id, mapOf("_embed" to "true"))

        try {
            // execute blocks the calling thread, so run must not be called on the UI thread.
            response = call.execute()
        } catch (e: UnknownHostException) {
            // An unknown host counts as a network error and is not logged, unlike every other
            // exception below.
            ThreadManager.uiThread { GetCategoryNetworkError(this)() }
        } catch (e: Exception) {
            apiManager.logException(e)
            ThreadManager.uiThread { GetCategoryException(this)() }
        }

        return response
    }

    private fun processResponse(response: Response<Category>) {
        if (response.isSuccessful) {
            val category = response.body()
            ThreadManager.uiThread {
                // A successful reply with a null body takes the same path as an HTTP error.
                if (category != null) GetCategoryBody(category, this)() else GetCategoryNotSuccessful(this)()
            }
        } else {
            ThreadManager.uiThread { GetCategoryNotSuccessful(this)() }
        }
    }

    fun run() {
        // Null means callIO has already scheduled an error handler, so nothing more is done.
        val response = callIO() ?: return
        processResponse(response)
    }

}

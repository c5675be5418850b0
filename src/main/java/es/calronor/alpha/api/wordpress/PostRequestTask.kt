/*
 * Fetches one post by id with embedded data and blocks on the call. It then reports the outcome on
 * the main dispatcher. A network failure triggers onNetworkError and also onResponse(null), so
 * onResponse runs once on every path.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.model.Article
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Response

class PostRequestTask(
        private val apiManager: ApiManager,
        private val id: Int,
        private val onNetworkError: (() -> Unit)?,
        private val onResponse: (Article?) -> Unit
) {
    /**
     * Blocks on execute(), so call this off the main thread; every callback is posted to it.
     */
    fun run() {
        val requestCall = apiManager.service.post(id, mapOf("_embed" to "true"))
        // Stays null when execute throws, which sends control to the last branch.
        var response: Response<Article>? = null
        try {
            response = requestCall.execute()
        } catch (e: UnknownHostException) {
            // An unknown host, as when the device is offline, is not logged, unlike the other
            // exceptions below.
            GlobalScope.launch(Dispatchers.Main) { onNetworkError?.invoke() }
        } catch (e: Exception) {
            apiManager.logException(e)
            GlobalScope.launch(Dispatchers.Main) { onNetworkError?.invoke() }
        }

        // A non-2xx reply still produces onResponse(null), and a successful reply may carry a null
        // body.
        if (response?.isSuccessful == true) {
            val article = response.body()
            GlobalScope.launch(Dispatchers.Main) { onResponse(article) }
        } else if (response != null) {
            GlobalScope.launch(Dispatchers.Main) { onResponse(null) }
        } else {
            // No response at all: reported after the network error
            GlobalScope.launch(Dispatchers.Main) { onResponse(null) }
        }
    }
}

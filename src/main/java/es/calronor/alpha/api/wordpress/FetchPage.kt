/*
 * Fetches one page by numeric id through a blocking call and reports the outcome on the UI thread.
 * The outcome is either a network-error callback or the article.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Article
import java.net.UnknownHostException
import retrofit2.Response

fun ApiManager.getPage(id: Int, onNetworkError: () -> Unit, onResponse: (Article?) -> Unit) {
    // The "_embed" parameter asks the WordPress REST API to include embedded related resources in
    // the response.
    val call = service.page(id, mapOf("_embed" to "true"))
    var response: Response<Article>? = null
    try {
        // execute() blocks the calling thread; callbacks go through ThreadManager.uiThread.
        response = call.execute()
    } catch (e: UnknownHostException) {
        ThreadManager.uiThread {
            onNetworkError()
        }
    } catch (e: Exception) {
        logException(e)
        ThreadManager.uiThread {
            onNetworkError()
        }
    }
    // If execute() threw, response stays null, so only onNetworkError runs and onResponse is
    // skipped.
    response?.run {
        if (isSuccessful) {
            val article = body()
            ThreadManager.uiThread {
                onResponse(article)
            }
        } else {
            // An HTTP error status reports a null article rather than a network error.
            ThreadManager.uiThread {
                onResponse(null)
            }
        }
    }
}

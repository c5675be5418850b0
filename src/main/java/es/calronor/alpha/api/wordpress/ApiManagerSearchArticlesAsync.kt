/*
 * Runs a blocking search for posts and pages, then loads the matching articles and hands them back
 * in the order the search ranked them. The search result ids are split by subtype, and each group
 * is fetched with getArticlesNoAsync. Exactly one callback, or none when the reply has no body, is
 * posted through ThreadManager.uiThread.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.SearchResult
import java.net.UnknownHostException
import retrofit2.Response

fun ApiManager.searchArticlesAsync(
        page: Int,
        text: String,
        onNetworkError: (()->Unit)? = null,
        onResponse: (List<Article>)-> Unit,
        onError: (()->Unit)? = null,
) {
    val params = mutableMapOf(
            "page" to page.toString(),
            "search" to text,
            "subtype" to "post, page")

    val call = service.search(params)

    var response: Response<Array<SearchResult>>? = null
    try {
        // This blocks until the search answers; callbacks are run through ThreadManager.uiThread.
        response = call.execute()
    } catch (e: UnknownHostException) {
        ThreadManager.uiThread { onNetworkError?.invoke() }
        return
    } catch (e: Exception) {
        logException(e)
        ThreadManager.uiThread { onNetworkError?.invoke() }
        return
    }

    // A non-2xx reply goes to onError, while a successful reply whose body is null ends here
    // without calling any callback.
    if (response?.isSuccessful == true) {
        val searchResults = response.body()
        if (searchResults != null) {
            val searchResultsList = searchResults.toList()
            val allIds = searchResultsList.map { it.id }
            // Results whose subtype is neither "post" nor "page" stay in allIds but are never
            // fetched, so they drop out of the result.
            val postIds = searchResultsList.filter { it.subtype == "post" }.map { it.id }
            val pageIds = searchResultsList.filter { it.subtype == "page" }.map { it.id }

            val articles = mutableListOf<Article>()

            if (postIds.isNotEmpty())
                articles.addAll(getArticlesNoAsync(ids = postIds, type = "post"))
            if (pageIds.isNotEmpty())
                articles.addAll(getArticlesNoAsync(ids = pageIds, type = "page"))

            // Ids with no loaded article are skipped by mapNotNull. For example, search ids [7, 3,
            // 9] with only articles 3 and 7 loaded yield [7, 3].
            val map = articles.associateBy { it.id }

            // Restore the order in which the search returned the results
            val result = allIds.mapNotNull { map[it] }

            ThreadManager.uiThread { onResponse(result) }
        }
        return
    }

    ThreadManager.uiThread { onError?.invoke() }
}

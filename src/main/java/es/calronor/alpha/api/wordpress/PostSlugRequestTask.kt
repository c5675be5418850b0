/*
 * Searches posts by slug through apiManager.getPosts. It picks the one whose link ends with the
 * given path and otherwise falls back to the first result. Every outcome is delivered on the main
 * dispatcher: the chosen post, or null if the list is empty, goes through onResponse. A
 * non-network error becomes onResponse(null), and a network failure goes to onNetworkError.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.model.Article
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PostSlugRequestTask(
        private val apiManager: ApiManager,
        private val slug: String,
        private val path: String,
        private val onResponse: (Article?) -> Unit,
        private val onNetworkError: (() -> Unit)?
) {
    fun run() {
        apiManager.getPosts(
                slug = slug,
                response = { postsList ->
                    GlobalScope.launch(Dispatchers.Main) {
                        // Prefer the post whose link matches the requested path
                        val found = postsList.find {
                            // Accepts either form of the link, so path "/news/x" matches a link
                            // ending in "/news/x/".
                            it.link.endsWith(path) || it.link.endsWith("$path/")
                        }
                        // isPage is set to false on whichever post is returned.
                        if (found != null) {
                            found.isPage = false
                            onResponse(found)
                        } else {
                            // An empty list yields null here, and the null-safe call skips the
                            // flag.
                            val article = postsList.firstOrNull()
                            article?.isPage = false
                            onResponse(article)
                        }
                    }
                },
                onError = { GlobalScope.launch(Dispatchers.Main) { onResponse(null) } },
                onNetworkError = { GlobalScope.launch(Dispatchers.Main) { onNetworkError?.invoke() } })
    }
}

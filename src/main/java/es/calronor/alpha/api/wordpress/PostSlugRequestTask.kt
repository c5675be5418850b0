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
                onResponse = { postsList ->
                    GlobalScope.launch(Dispatchers.Main) {
                        // Prefer the post whose link matches the requested path
                        val found = postsList.find {
                            // A trailing slash is tolerated: path "/a/b" matches links ending
                            // "/a/b" or "/a/b/".
                            it.link.endsWith(path) || it.link.endsWith("$path/")
                        }
                        // page is set to false on whichever post is returned.
                        if (found != null) {
                            found.page = false
                            onResponse(found)
                        } else {
                            // Without a link match the first post is used; an empty list gives
                            // onResponse(null).
                            val article = postsList.firstOrNull()
                            article?.page = false
                            onResponse(article)
                        }
                    }
                },
                onNotFound = { GlobalScope.launch(Dispatchers.Main) { onResponse(null) } },
                onNetworkError = { GlobalScope.launch(Dispatchers.Main) { onNetworkError?.invoke() } })
    }
}

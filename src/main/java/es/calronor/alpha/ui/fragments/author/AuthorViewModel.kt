/*
 * Holds the author being viewed, the articles loaded so far and the next page number, and fetches
 * that author's posts one page at a time through ApiManager. The fragment sets the author once
 * from its arguments and then calls getPosts, which reports back only through the callbacks it is
 * given.
 */
package es.calronor.alpha.ui.fragments.author

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import es.calronor.alpha.api.wordpress.ApiManager
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author

class AuthorViewModel : ViewModel() {

    private val _author = MutableLiveData<Author?>()
    val author: LiveData<Author?> = _author
    internal val articles = arrayListOf<Article>()
    /**
     * Next page to request; it advances on a first reply and on an error reply, but not on a
     * network failure.
     */
    private var page = 1

    init {
        _author.value = null
    }

    internal fun processArguments(arguments: Bundle) {
        val argAuthor: Author? = arguments.getParcelable<Author>("author")
        if (argAuthor != null) {
            _author.value = argAuthor
        }
    }


    internal fun getPosts(
        response: (List<Article>) -> Unit,
        onLastPage: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        val authorId: Int = author.value?.id ?: -1
        // Without an author, paging ends at once through onLastPage and no request is made.
        if (authorId == -1) {
            onLastPage?.let { it() }
            return
        }
        // A view recreated while its first page is in flight asks for that page again; the reply
        // that comes second is shown but not stored or counted again.
        val requestedPage = page
        ApiManager().getPosts(
            page = requestedPage,
            authors = listOf(authorId),
            response = {
                if (requestedPage == page) {
                    page += 1
                    articles.addAll(it)
                }
                response(it)
            },
            onError = {
                page += 1
                onLastPage?.let { it() }
            },
            onNetworkError = {
                onNetworkError?.let { it() }
            }
        )
    }
}

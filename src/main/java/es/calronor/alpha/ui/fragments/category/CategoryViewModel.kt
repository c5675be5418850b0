/*
 * Holds the state behind the category screen: the category or tag being shown, published as
 * LiveData, the articles loaded so far and the next page to request. processArguments reads a
 * parcelled category or tag and fetches its full record. That record fills the filter used by
 * getPosts and is published to observers. getPosts requests the current page with that filter,
 * appends the results and advances the page counter. It passes results, errors and network
 * failures to the caller's callbacks.
 */
package es.calronor.alpha.ui.fragments.category

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import es.calronor.alpha.api.wordpress.ApiManager
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Category

class CategoryViewModel : ViewModel() {
    private val _category = MutableLiveData<Category>()
    val category: LiveData<Category> = _category

    internal val articles = ArrayList<Article>()
    private var page = 1

    private var mCategory: Category? = null
    private var mTag: Category? = null

    /**
     * Observers first receive null, which tells them no category has loaded yet.
     */
    init {
        _category.value = null
    }

    internal fun processArguments(arguments: Bundle) {
        // Both keys are read; if both are present, both requests run and whichever reply comes
        // last is the published value.
        arguments.getParcelable<Category>("category")?.let {
            getDescription(it)
        }

        arguments.getParcelable<Category>("tag")?.let {
            getDescription(tag = it)
        }
    }

    internal fun getPosts(
        response: (articles: List<Article>) -> Unit,
        onLastPage: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        // These lists stay empty when no category or tag record has loaded yet.
        val tags = ArrayList<Int>()
        val categories = ArrayList<Int>()
        mTag?.let { tags.add(it.id) }
        mCategory?.let { categories.add(it.id) }

        // A view recreated while its first page is in flight asks for that page again; the reply
        // that comes second is shown but not stored or counted again.
        val requestedPage = page
        // A new ApiManager is made per call; an API error is passed on as the last page and still
        // advances the counter, while a network failure leaves the counter unchanged.
        ApiManager().getPosts(
            page = requestedPage,
            categories = categories,
            tags = tags,
            response = {
                if (requestedPage == page) {
                    // Example: two requests both capture page 1; the first reply moves page to 2
                    // and stores its articles, so the second compares 1 against 2 and is only
                    // passed on.
                    page++
                    this.articles += it
                }
                response(it)
            },
            onError = {
                page++
                onLastPage?.invoke()
            },
            onNetworkError = { onNetworkError?.invoke() }
        )
    }

    /**
     * Category takes priority when both are given; the fetched record becomes the filter for later
     * getPosts calls and is published.
     */
    private fun getDescription(category: Category? = null, tag: Category? = null) {
        val apiManager = ApiManager()
        if (category != null) {
            apiManager.getCategory(category.id, {
                mCategory = it
                _category.value = mCategory
            })
        } else if (tag != null) {
            apiManager.getTag(tag.id, {
                mTag = it
                _category.value = mTag
            })
        }
    }
}

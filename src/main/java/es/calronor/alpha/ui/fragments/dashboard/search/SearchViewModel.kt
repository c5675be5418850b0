/*
 * Runs paged searches of remote content and keeps every page received so far in one list. search
 * reads the content type, sort direction, sort field and author and category filters from the
 * default shared preferences. It then picks one of three ApiManager calls by type and appends each
 * delivered page to articles before handing that page to the caller. A call for the same page
 * within 1.5 seconds of the previous call is dropped. resetSearch should run before a new query so
 * that old results are cleared.
 */
package es.calronor.alpha.ui.fragments.dashboard.search

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import es.calronor.alpha.api.wordpress.ApiManager
import es.calronor.alpha.model.Article
import java.util.Date
import kotlin.math.abs

class SearchViewModel : ViewModel() {
    var showFilter = false

    /**
     * Grows with each page delivered by search until resetSearch clears it, so it holds every page
     * loaded for the current query.
     */
    internal val articles = arrayListOf<Article>()
    private var page = 1

    var lastSearchedText = ""
        private set
    /**
     * -1 matches no real page, so the first search after creation or a reset is never dropped as a
     * repeat.
     */
    var lastSearchedPage = -1
        private set

    private var lastSearchDate = Date()


    fun resetSearch() {
        page = 1
        lastSearchedPage = -1
        articles.clear()
    }

    fun search(
        text: String,
        page: Int = 1,
        context: Context,
        response: (list: List<Article>) -> Unit,
        onLastPage: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        // Some way to avoid double execution of this function
        val now = Date()
        // The stamp is updated even when the call is skipped, so rapid repeats keep extending the
        // window. For example, page 1 at 0 ms then page 1 at 1000 ms returns early, while page 2
        // at 1000 ms runs.
        val dif = abs(now.time - lastSearchDate.time)
        lastSearchDate = now
        if (dif < 1500 && lastSearchedPage == page) {
            return
        }

        lastSearchedText = text
        lastSearchedPage = page
        this.page = page

        // Get preferences
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val contentType = sharedPreferences.getString("searchObjectsTypes", "post")
        val order =
            if (sharedPreferences.getBoolean("switchOrder", false)) "asc" else "desc"
        val orderBy = sharedPreferences.getString("listOrderTypes", "date") ?: "date"
        // Multi-select preferences hold the ids as strings
        val includeAuthors = sharedPreferences.getStringSet("authorsPicker", emptySet())
        val includeCategories = sharedPreferences.getStringSet("categoriesPicker", emptySet())

        Log.i("TAG", "search: $contentType")
        val apiManager = ApiManager()
        // A type other than post, page or article matches no branch, so nothing is requested and
        // no callback fires. In every branch an error callback advances page and is reported to
        // the caller as reaching the last page.
        when (contentType) {
            "post" -> {
                apiManager.getPosts(
                    page,
                    text,
                    order,
                    orderBy,
                    includeAuthors?.map {
                        it.toInt()
                    } ?: emptyList(),
                    categories = includeCategories?.map {
                        it.toInt()
                    } ?: emptyList(),
                    response = { posts ->
                        Log.i("Viewmodel", "search: ${posts.size}")
                        articles.addAll(posts)
                        response.invoke(posts)
                    },
                    onError = { this.page++; onLastPage?.invoke() },
                    onNetworkError = { onNetworkError?.invoke() })
            }
            "page" -> {
                apiManager.getPages(
                    page,
                    text,
                    order,
                    orderBy,
                    includeAuthors?.map { it.toInt() } ?: emptyList(),
                    response = { pages ->
                        articles.addAll(pages)
                        response.invoke(pages)
                    },
                    onError = { this.page++; onLastPage?.invoke() },
                    onNetworkError = { onNetworkError?.invoke() })
            }
            "article" -> {
                apiManager.searchArticles(
                    page,
                    text,
                    { posts ->
                        articles.addAll(posts)
                        response.invoke(posts)
                    },
                    { this.page++; onLastPage?.invoke() },
                    { onNetworkError?.invoke() })
            }
        }
    }
}

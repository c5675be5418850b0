/*
 * Holds the loaded articles and the next page number across fragment views, fetches one page at a
 * time from the API manager, and reads or toggles the stored article layout. Successful pages are
 * appended to articles before the fragment's callback sees them, so adapter positions match
 * indexes in this list.
 */
package es.calronor.alpha.ui.fragments.home

import android.content.Context
import android.view.MenuItem
import androidx.lifecycle.ViewModel
import es.calronor.alpha.R
import es.calronor.alpha.api.wordpress.ApiManager
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.preferences.AlphaPreferencesManager
import es.calronor.alpha.model.preferences.ArticleLayout

class HomeViewModel: ViewModel(){

    /**
     * Pages are appended in the order they arrive; the fragment reads items by adapter position.
     */
    internal val articles = ArrayList<Article>()
    /**
     * This is the next page to request; it starts at 1 and goes back to 1 only in resetSearch.
     */
    private var page = 1 //Default initial

    fun resetSearch() {
        page = 1
        articles.clear()
    }

    /**
     * Each call requests the current page. On success the page counts as consumed: after pages 1
     * and 2 load, page is 3. An error response also advances page. A network error leaves page
     * unchanged, so the same page is asked for again. When a null callback is passed, that outcome
     * is simply not reported.
     */
    internal fun getPosts(   response: (List<Article>) -> Unit,
                    onLastPage: (() -> Unit)? = null,
                    onNetworkError: (() -> Unit)? = null) {

        // Only the page is given; the other filters keep their defaults
        ApiManager().getPosts(  page,
                            response = { newArticles ->
                                page++
                                articles.addAll(newArticles)
                                response(newArticles)
                            },
                            onError = { //Last page exceeded
                                page++
                                onLastPage?.invoke()
                            },
                            onNetworkError = { onNetworkError?.invoke() })
    }

    internal fun getLayoutType(context: Context): ArticleLayout {
        return AlphaPreferencesManager(context).getArticleLayoutType()
    }

    internal fun changeLayoutType(item: MenuItem, context: Context): ArticleLayout {
        val apm = AlphaPreferencesManager(context)
        // The layout toggles: LIST becomes GRID and anything else becomes LIST, and the new value
        // is saved before it is returned.
        val newLayout = if (apm.getArticleLayoutType() == ArticleLayout.LIST) ArticleLayout.GRID else ArticleLayout.LIST
        apm.setArticleLayoutType(newLayout)
        return newLayout
    }

    /**
     * LIST gets the list icon, and every other layout gets the three-rows icon.
     */
    internal fun getDrawableForLayout(type: ArticleLayout): Int = if (type == ArticleLayout.LIST) R.drawable.ic_list else R.drawable.ic_three_rows
    /**
     * This overload reads the stored layout from preferences first.
     */
    internal fun getDrawableForLayout(context: Context): Int = getDrawableForLayout(AlphaPreferencesManager(context).getArticleLayoutType())

}

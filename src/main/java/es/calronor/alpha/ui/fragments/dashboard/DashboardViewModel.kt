/*
 * Keeps the dashboard's state for its fragment: a list of options parsed from a bundled JSON asset
 * and a list of promoted articles fetched through the API. Each list is exposed as read-only
 * LiveData backed by a private mutable holder that starts out empty. getOptions fills the options
 * once, and getPromoted stores the promoted articles, their wide positions and a loaded flag
 * before forwarding the result to its caller. onItemClick maps a flat list position onto the
 * promoted articles first and then onto the options. It opens the matching screen through
 * MainActivity.
 */
package es.calronor.alpha.ui.fragments.dashboard

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import es.calronor.alpha.api.alpha.AlphaApiManager
import es.calronor.alpha.model.PromotedArticle
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.extensions.AssetsManager

class DashboardViewModel : ViewModel() {

    private val _options = MutableLiveData<List<DashboardOptions>>().apply { value = emptyList() }
    val options: LiveData<List<DashboardOptions>> = _options

    private val _promotedArticles = MutableLiveData<List<PromotedArticle>>().apply { value = emptyList() }
    val promotedArticles: LiveData<List<PromotedArticle>> = _promotedArticles

    var promotedLoaded = false
    var widePromotedPositions = emptyList<Int>()

    internal fun getOptions(context: Context) {
        // Parses only while the list is empty, so repeated calls reuse the loaded options. If the
        // asset yields null, the list stays empty and the next call tries again.
        if ((options.value?.size ?: 0) == 0) {
            // Create Gson instance
            val gson = Gson()
            // Read the content of a JSON asset file and format as string
            val jsonData = AssetsManager.getJsonDataFromAsset(context, "dashboard.json")
            jsonData?.let {
                // Get object (array)
                _options.value = gson.fromJson(it, Array<DashboardOptions>::class.java).toList()
            }
        }
    }

    internal fun getPromoted(
        response: ((options: List<PromotedArticle>) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        AlphaApiManager().getPromotedArticles(
            { promoted ->
                widePromotedPositions = promoted.options.widePositions
                // The flag is set before the list is published, so observers reacting to the new
                // value already see it as true.
                promotedLoaded = true
                _promotedArticles.value = promoted.articles
                response?.invoke(promoted.articles)
            }, {
                onError?.invoke()
            }, {
                onNetworkError?.invoke()
            }
        )
    }

    internal fun onItemClick(
        position: Int,
        withFragment: Fragment,
    ) {
        // Before promoted articles load, one leading position is skipped. Afterwards the skip
        // equals the promoted count: with 3 loaded, position 5 maps to options[2].
        val offset = if (!promotedLoaded) 1 else promotedArticles.value?.size ?: 0
        // Positions inside the promoted range open that article, and all later positions fall
        // through to the options.
        if (promotedArticles.value?.isNotEmpty() == true && position in promotedArticles.value!!.indices) {
            promotedArticles.value?.get(position)?.let {
                (withFragment.activity as? MainActivity)?.openArticle(it.articleId)
            }
        } else {
            // getOrNull makes positions outside the options, such as -1 from position 0 before
            // loading, do nothing.
            options.value?.getOrNull(position - offset)?.let { item ->
                item.articleId?.let {
                    (withFragment.activity as? MainActivity)?.openArticle(it)
                }
                // A special page is chosen only when the item has no articleId, so an article id
                // always wins.
                if (item.articleId == null && item.specialPage == "favorites") {
                    (withFragment.activity as? MainActivity)?.openFavorites()
                }
                if (item.articleId == null && item.specialPage == "combats") {
                    (withFragment.activity as? MainActivity)?.openCombats()
                }
                if (item.articleId == null && item.specialPage == "other") {
                    (withFragment.activity as? MainActivity)?.openOtherPage()
                }

            }

        }
    }

    internal fun openSearch(withFragment: Fragment) {
        (withFragment.activity as? MainActivity)?.openSearch()
    }
}

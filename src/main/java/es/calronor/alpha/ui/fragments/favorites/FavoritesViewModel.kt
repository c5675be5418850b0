/*
 * Reads the favorite articles from the database inside ThreadManager.doAsync, stores them in
 * articles and passes the same list to a callback on the main dispatcher.
 */
package es.calronor.alpha.ui.fragments.favorites

import androidx.lifecycle.ViewModel
import es.calronor.alpha.ThreadManager
import es.calronor.alpha.database.AlphaDatabaseManager
import es.calronor.alpha.model.Article
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FavoritesViewModel : ViewModel() {
    /**
     * Each getFavorites call replaces its contents with the latest result.
     */
    internal val articles: ArrayList<Article> = arrayListOf()

    internal fun getFavorites(response: (List<Article>) -> Unit, onLastPage: (() -> Unit)? = null) {
        ThreadManager.doAsync {
            val favorites = AlphaDatabaseManager.getFavoritesList()
            // Clearing first stops repeated loads from stacking up, so loading 3 favorites twice
            // leaves 3 entries, not 6.
            articles.clear()
            articles.addAll(favorites)

            // Hand the result back on the main thread
            GlobalScope.launch(Dispatchers.Main) {
                response(favorites)
            }
        }
    }
}

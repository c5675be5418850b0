/*
 * Shows the user's favourite articles in a single-column list and opens one when it is tapped.
 * onCreateView sets up the view model, toolbar and adapter, and then loadFavorites asks the view
 * model for the favourites. The response toggles an empty-list warning and is passed to the
 * adapter, which also hides the progress bar. Taps come back through onItemClick, which looks up
 * the article by position in the view model's articles and navigates to the article screen with
 * that article in a bundle.
 */
package es.calronor.alpha.ui.fragments.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.GridLayoutManager
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentFavoritesBinding
import es.calronor.alpha.model.Article
import es.calronor.alpha.ui.adapters.ArticleListAdapter

class FavoritesFragment : Fragment(), ArticleListAdapter.OnItemClickListener {

    private lateinit var binding: FragmentFavoritesBinding
    private lateinit var viewModel: FavoritesViewModel

    private lateinit var adapter: ArticleListAdapter



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Scoped to this fragment, so the view model is tied to the fragment's lifetime rather
        // than the activity's.
        viewModel = ViewModelProvider(this).get(FavoritesViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_favorites, container, false)
        binding = FragmentFavoritesBinding.bind(view)

        binding.apply {
            // Set the toolbar
            fragmentToolbar.setNavigationOnClickListener {
                activity?.onBackPressed()
            }
            fragmentToolbar.title = resources.getString(R.string.dashboard_section_favorites)
        }

        // Create the adapter
        adapter = ArticleListAdapter()
        adapter.onItemClickListener = this
        adapter.useCards = ArticleListAdapter.shouldUseCards(context)

        binding.list.adapter = adapter
        // A span count of 1 gives a single column.
        val gridLayoutManager = GridLayoutManager(context, 1)
        binding.list.layoutManager = gridLayoutManager

        loadFavorites()

        return view
    }

    private fun loadFavorites() {
        viewModel.getFavorites({
            // On response

            if (it.isEmpty()) {
                binding.noFavoritesWarning.visibility = View.VISIBLE
            } else {
                binding.noFavoritesWarning.visibility = View.GONE
            }

            addArticles(it)
        }, {
            // On Error

        })
    }

    private fun addArticles(articles: List<Article>) {
        adapter.addArticles(articles)
        hideLoading()
    }

    private fun showLoading() {
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.progressBar.visibility = View.GONE
    }

    /**
     * The position from the adapter is used as an index into viewModel.articles, so both must list
     * the articles in the same order.
     */
    override fun onItemClick(position: Int) {
        val bundle = bundleOf(
            "article" to viewModel.articles[position]
        )
        NavHostFragment.findNavController(this).navigate(
            R.id.action_favoritesFragment_to_articleFragment,
            bundle
        )
    }

}

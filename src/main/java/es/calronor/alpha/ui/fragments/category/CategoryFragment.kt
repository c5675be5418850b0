/*
 * Shows a paged list of articles for one category or tag, in a list whose adapter is wrapped by a
 * header/footer adapter that adds one header row and a loading footer. The article data and the
 * category come from CategoryViewModel, which outlives view recreation. The fragment hands its
 * arguments to the view model only while no articles are cached. It then waits for the category
 * LiveData before fetching page one or replaying the cached articles. Scrolling near the end asks
 * for more posts, and each load ends in a callback that hides the progress indicators or shows a
 * network warning.
 */
package es.calronor.alpha.ui.fragments.category

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentCategoryBinding
import es.calronor.alpha.model.Article
import es.calronor.alpha.ui.adapters.ArticleListAdapter
import es.calronor.alpha.ui.adapters.CategoryHeaderFooterAdapter
import es.calronor.alpha.ui.extensions.InfiniteScrollListener

/**
 * A simple [Fragment] subclass.
 */
class CategoryFragment : Fragment(), ArticleListAdapter.OnItemClickListener {

    /**
     * Rows the header/footer adapter places before the articles; list positions are offset by this
     * count when mapped back to articles.
     */
    private val headerSize = 1

    private lateinit var binding: FragmentCategoryBinding
    private lateinit var viewModel: CategoryViewModel
    private lateinit var adapter: ArticleListAdapter
    private lateinit var headerFooterAdapter: CategoryHeaderFooterAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so the cached articles and the page counter survive view
        // recreation.
        viewModel = ViewModelProvider(this).get(CategoryViewModel::class.java)

        val rootView = inflater.inflate(R.layout.fragment_category, container, false)
        binding = FragmentCategoryBinding.bind(rootView)

        binding.fragmentToolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        binding.fragmentToolbar.setOnMenuItemClickListener {
            optionsItemSelected(it)
        }
        // Placeholder until the category arrives and the observer below replaces it with its name.
        binding.fragmentToolbar.title = resources.getString(R.string.title_bar_loading)

        binding.progressBar.visibility = View.VISIBLE
        binding.progressBar.isIndeterminate = true

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.list)

        adapter = ArticleListAdapter()
        adapter.onItemClickListener = this
        adapter.useCards = ArticleListAdapter.shouldUseCards(context)

        headerFooterAdapter = CategoryHeaderFooterAdapter(adapter)

        recyclerView.adapter = headerFooterAdapter

        val layoutManager = GridLayoutManager(context, 1)
        recyclerView.layoutManager = layoutManager

        // The page number from the listener only decides whether the footer spinner shows; the
        // view model tracks which page to request itself.
        binding.list.addOnScrollListener(object : InfiniteScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                getPosts(page)
            }
        })

        // The category is fetched only when nothing is cached; on a recreated view the existing
        // category value is delivered to the observer again instead.
        if (viewModel.articles.isEmpty()) {
            arguments?.let { viewModel.processArguments(it) }
        }

        // Also fires with null before the category loads, which is skipped.
        viewModel.category.observe(viewLifecycleOwner, Observer {
            it?.let {
                binding.fragmentToolbar.title = it.name
                headerFooterAdapter.category = it

                // The first arrival loads page 1; a later delivery, such as after the view is
                // rebuilt, refills the new adapter from the cache without a request.
                if (viewModel.articles.isEmpty()) {
                    getPosts(1)
                } else {
                    adapter.addArticles(viewModel.articles)
                    hideLoading()
                }
            }
        })

        return rootView
    }

    /**
     * Shares the category link through a chooser; the item counts as handled even when no category
     * has loaded yet.
     */
    private fun optionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share_button -> {
                viewModel.category.value?.let {
                    val shareIntent = ShareCompat.IntentBuilder.from(requireActivity())
                        .setType("text/plain").intent
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(Intent.EXTRA_TEXT, it.link)
                    shareIntent.putExtra(Intent.EXTRA_TITLE, it.name)
                    startActivity(
                        Intent.createChooser(
                            shareIntent,
                            getString(R.string.share_link_text)
                        )
                    )
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onItemClick(position: Int) {
        val bundle = Bundle()
        // Adapter positions include the header, so position 1 maps to articles[0].
        bundle.putParcelable("article", viewModel.articles[position - headerSize])
        NavHostFragment.findNavController(this).navigate(R.id.action_categoryFragment_to_articleFragment, bundle)
    }


    fun getPosts(page: Int) {
        showLoading()
        // Page 1 relies on the full-screen progress bar; later pages show the footer spinner at
        // the end of the list.
        if (page != 1) headerFooterAdapter.showLoading = true
        // The second callback runs when the view model reports no further page, the third on a
        // network failure.
        viewModel.getPosts({ addArticles(it) },
            {
                hideLoading()
                headerFooterAdapter.showLoading = false
            },
            {
                onNetworkError()
            })
    }

    private fun addArticles(articles: List<Article>) {
        adapter.addArticles(articles)
        // The footer shows only while a page loads (a short last page never asks for the next).
        headerFooterAdapter.showLoading = false
        hideLoading()
    }

    private fun showLoading() {
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.progressBar.visibility = View.GONE
    }

    private fun onNetworkError() {
        hideLoading()
        headerFooterAdapter.showLoading = false
        binding.networkErrorWarning.visibility = View.VISIBLE
        // Without a link there is nothing to share, so the toolbar menu is removed.
        if (viewModel.category.value?.link.isNullOrBlank()) binding.fragmentToolbar.menu.clear()
    }

}

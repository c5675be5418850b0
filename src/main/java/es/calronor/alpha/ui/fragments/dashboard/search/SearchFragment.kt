/*
 * Runs a paged article search screen: the search view submits queries to SearchViewModel, and
 * results go into ArticleListAdapter, which is wrapped by LoadingFooterAdapter so the list can
 * show a loading footer. Each submit resets the view model, the adapter and the scroll listener
 * before fetching the first page. After that, the infinite scroll listener calls loadMore, which
 * appends further pages. A page with fewer than 10 articles counts as the last one and turns the
 * footer off. The toolbar button switches between the filter panel and the list, and small helpers
 * keep the warning, tips and progress bar visibility consistent with the view model's articles and
 * showFilter state.
 */
package es.calronor.alpha.ui.fragments.dashboard.search

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentSearchBinding
import es.calronor.alpha.ui.adapters.ArticleListAdapter
import es.calronor.alpha.ui.adapters.LoadingFooterAdapter
import es.calronor.alpha.ui.extensions.InfiniteScrollListener
import es.calronor.alpha.ui.extensions.toArrayList

class SearchFragment : Fragment(), Toolbar.OnMenuItemClickListener,
    SearchView.OnQueryTextListener, ArticleListAdapter.OnItemClickListener {

    /**
     * Created in onCreateView and reset on every submit, so that page counting starts over for
     * each new query.
     */
    private lateinit var infiniteScrollListener: InfiniteScrollListener
    /**
     * Nullable; holds the first toolbar menu item, whose icon switches between filter and
     * clear-all.
     */
    private var filterButton: MenuItem? = null
    private lateinit var adapter: ArticleListAdapter
    private lateinit var loadingFooterAdapter: LoadingFooterAdapter

    private lateinit var viewModel: SearchViewModel
    private lateinit var binding: FragmentSearchBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so articles, showFilter and the last searched text outlive a
        // rebuilt view and are read back below.
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_search, container, false)
        binding = FragmentSearchBinding.bind(root)
        binding.fragmentToolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        binding.fragmentToolbar.setOnMenuItemClickListener(this)

        // get filter button
        filterButton = binding.fragmentToolbar.menu.getItem(0)

        // set up search view event listeners
        binding.searchView.setOnCloseListener { true }
        binding.searchView.setOnQueryTextListener(this)
        // The close listener returns true, which consumes the close event; together with not
        // iconifying by default, this keeps the query field expanded.
        binding.searchView.setIconifiedByDefault(false)
        binding.searchView.requestFocus()

        // custom styling for the search view
        val editText = binding.searchView.findViewById<EditText>(R.id.search_src_text)
        editText.setHintTextColor(resources.getColor(R.color.query_hint))
        editText.setTextColor(resources.getColor(R.color.white))

        // set up recycler view
        val list = binding.list
        adapter = ArticleListAdapter()
        adapter.onItemClickListener = this
        adapter.useCards = ArticleListAdapter.shouldUseCards(context)
        // The footer adapter wraps the article adapter and is what the RecyclerView actually
        // displays.
        loadingFooterAdapter = LoadingFooterAdapter(adapter)
        list.adapter = loadingFooterAdapter
        adapter.articles = viewModel.articles // re-apply the view model's current results

        // A span count of 1 gives a single-column grid.
        val lm = GridLayoutManager(context, 1)
        list.layoutManager = lm

        // endless scrolling
        infiniteScrollListener = object : InfiniteScrollListener(lm) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The page number is passed straight to loadMore, which does nothing until a query
                // has been searched.
                loadMore(page)
            }
        }

        // set up infinite scroll util
        binding.list.addOnScrollListener(infiniteScrollListener)

        setFilterButton(viewModel.showFilter)

        if (viewModel.articles.isEmpty()) {
            showTips()
        } else {
            hideTips()
        }

        return root
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Every menu item click toggles the filter, because the item itself is never checked;
        // returning true marks the click as handled.
        viewModel.showFilter = !viewModel.showFilter
        setFilterButton(viewModel.showFilter)

        return true
    }

    private fun setFilterButton(showFilter: Boolean) {
        // The filter panel and the list swap places, and INVISIBLE keeps their layout space. Any
        // shown warning is hidden on every toggle.
        binding.fragmentView.visibility = if (showFilter) View.VISIBLE else View.INVISIBLE
        binding.list.visibility = if (showFilter) View.INVISIBLE else View.VISIBLE
        binding.errorWarning.visibility = View.GONE

        // if the filter is shown then the icon button is set to "clear all"
        filterButton?.icon = if (showFilter)
            ResourcesCompat.getDrawable(resources, R.drawable.ic_clear_all, null)
        else
            ResourcesCompat.getDrawable(resources, R.drawable.ic_filter_list, null)

        // hide tips when showing filter
        if (viewModel.articles.isEmpty() && !showFilter) {
            showTips()
        } else {
            hideTips()
        }
    }

    /**
     * Steps run in this order so that a new query starts clean: close the filter, clear the old
     * results and paging state, and hide warnings and tips, all before the request is made.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        Log.i("TAG", "onQueryTextSubmit: ${query}")
        viewModel.showFilter = false
        setFilterButton(false) // close filter

        binding.progressBar.visibility = View.VISIBLE
        binding.searchView.clearFocus()
        viewModel.resetSearch()
        adapter.clearArticles()
        infiniteScrollListener.reset()
        hideWarnings()
        hideTips()

        val context = context
        // If the query is null or the fragment has no context, nothing is fetched and the spinner
        // is hidden again.
        if (query != null && context != null) {
            showLoading()
            // The footer stays off until the first page is known to be full.
            loadingFooterAdapter.showLoading = false

            // The first page replaces the adapter contents. Both the onLastPage and onNetworkError
            // callbacks show the error warning.
            viewModel.search(query, context = context, response = { articles ->
                adapter.articles = articles.toArrayList()

                if (articles.size < 10) { // disable loading
                    // For example, 7 articles ends paging with the footer off; 0 articles also
                    // shows the no-results warning and the tips; 10 turns the footer on.
                    onLastPage()

                    if (articles.isEmpty()) {
                        showNoResults()
                    }
                } else {
                    loadingFooterAdapter.showLoading = true
                }

                hideLoading()

            }, onLastPage = { showSearchError() }, onNetworkError = { showSearchError() })

        } else {
            hideLoading()
        }

        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        return false
    }

    private fun loadMore(page: Int) {
        Log.i("TAG", "loadMore: ${page}")

        val context = context
        if (context != null) {
            // Paging only follows a submitted query; blank text means no request is made.
            if (!viewModel.lastSearchedText.isBlank()) {
                if (page != 1) {
                    // The footer is forced on for every page other than 1.
                    loadingFooterAdapter.showLoading = true
                }
                // The callbacks are passed by position: response, then onLastPage, then
                // onNetworkError. Each failure path ends paging without showing the error view.
                viewModel.search(viewModel.lastSearchedText, page, context, { articles ->
                    Log.i("TAG", "response ${articles.size}")
                    if (articles.isEmpty()) { // stop get if we have no more results
                        onLastPage()

                    } else { // display the elements and continue if more are loading
                        adapter.addArticles(articles)
                        hideLoading()

                        // For example, 10 results keep paging going, while 4 are appended and then
                        // paging stops.
                        if (articles.size < 10) {
                            onLastPage()
                        }
                    }

                }, {
                    onLastPage()

                }, {
                    onLastPage()
                    Log.i("TAG", "onNetworkError")
                })
            }
        }
    }

    /**
     * Hides both the spinner and the footer; it does not touch the scroll listener.
     */
    private fun onLastPage() {
        hideLoading()
        loadingFooterAdapter.showLoading = false
        Log.i("TAG", "onLastPage")
    }

    private fun showNoResults() {
        binding.errorWarning.title = getString(R.string.no_results_title)
        binding.errorWarning.subtitle = getString(R.string.no_results_subtitle)

        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_research, null)
        // The image is only replaced when the drawable resolves to a non-null value.
        if (drawable != null) binding.errorWarning.image = drawable

        binding.errorWarning.visibility = View.VISIBLE
        showTips()
    }

    private fun showSearchError() {
        // Stops the spinner and the footer before showing the app's error message.
        onLastPage()
        binding.errorWarning.setAppErrorMessage()
        binding.errorWarning.visibility = View.VISIBLE
    }

    private fun hideWarnings() {
        binding.errorWarning.visibility = View.GONE
    }

    override fun onItemClick(position: Int) {
        // go to the article reader fragment
        val bundle = Bundle()
        // Relies on the adapter position matching the index in viewModel.articles.
        bundle.putParcelable("article", viewModel.articles[position])

        NavHostFragment.findNavController(this).navigate(
            R.id.action_searchFragment_to_articleFragment,
            bundle
        )
    }

    private fun showLoading() {
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.progressBar.visibility = View.GONE
    }

    private fun showTips() {
        // All four tip views are always shown or hidden together.
        binding.helpFilterImage.visibility = View.VISIBLE
        binding.helpFilterText.visibility = View.VISIBLE
        binding.helpSearchImage.visibility = View.VISIBLE
        binding.helpSearchText.visibility = View.VISIBLE
    }

    private fun hideTips() {
        binding.helpFilterImage.visibility = View.GONE
        binding.helpFilterText.visibility = View.GONE
        binding.helpSearchImage.visibility = View.GONE
        binding.helpSearchText.visibility = View.GONE
    }
}

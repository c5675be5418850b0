/*
 * Shows a paged list of articles with pull-to-refresh, infinite scrolling, a layout toggle in the
 * options menu and a network error warning. onCreateView wraps the article adapter in a footer
 * adapter and asks the shared view model for pages. The view model answers through addArticles,
 * the last-page callback or onNetworkError, and each of these clears the spinners. Because the
 * view model is scoped to the navigation graph, its articles outlive this fragment's view and are
 * put into a fresh adapter instead of being fetched again.
 */
package es.calronor.alpha.ui.fragments.home

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentHomeBinding
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.preferences.ArticleLayout
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.adapters.ArticleListAdapter
import es.calronor.alpha.ui.adapters.LoadingFooterAdapter
import es.calronor.alpha.ui.extensions.InfiniteScrollListener

class HomeFragment : Fragment(), ArticleListAdapter.OnItemClickListener {

    private lateinit var binding: FragmentHomeBinding
    /**
     * Scoped to the mobile_navigation graph, so the article list and page counter survive while
     * this fragment's view is destroyed and rebuilt within that graph.
     */
    private val viewModel: HomeViewModel by navGraphViewModels(R.id.mobile_navigation)

    private lateinit var adapter : ArticleListAdapter
    private lateinit var loadingFooterAdapter : LoadingFooterAdapter
    private lateinit var infiniteScrollListener : InfiniteScrollListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_home, container, false)
        binding = FragmentHomeBinding.bind(v)

        // Options menu, for example, layout changing button
        setHasOptionsMenu(true)

        //Swipe to refresh settings
        binding.swipeRefresh.setColorSchemeResources(R.color.purple_200)
        binding.swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.background)
        binding.swipeRefresh.setDistanceToTriggerSync(400)
        binding.swipeRefresh.setOnRefreshListener { resetArticles() }

        // Recycler view (main content list)
        val recyclerView = v.findViewById<RecyclerView>(R.id.list)
        adapter = ArticleListAdapter()
        adapter.onItemClickListener = this
        adapter.useCards = ArticleListAdapter.shouldUseCards(context)
        loadingFooterAdapter = LoadingFooterAdapter(adapter)
        // The list gets the footer adapter, not the article adapter: rows are added through
        // adapter, and the loading row is toggled through loadingFooterAdapter.
        recyclerView.adapter = loadingFooterAdapter
        // A span count of 1 gives a single column.
        val glm = GridLayoutManager(context, 1)
        recyclerView.layoutManager = glm

        // Infinite scroll listener
        infiniteScrollListener = object : InfiniteScrollListener(glm) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The page number only decides whether the footer row shows; the page actually
                // fetched comes from the view model's own counter.
                getPosts(page)
            }
        }
        binding.list.addOnScrollListener(infiniteScrollListener)

        // First load, or restore the articles kept in the view model
        if (viewModel.articles.isEmpty()) {
            getPosts(1)
        } else {
            // Restoring makes no request, so the view model's counter still points at the next
            // page to fetch.
            adapter.addArticles(viewModel.articles)
            hideLoading()
        }

        return v
    }


    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.articles_list_menu, menu)
        context?.let {
            menu.findItem(R.id.layout_change_button).icon = ResourcesCompat.getDrawable(resources, viewModel.getDrawableForLayout(it), null)
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item is disabled while the stored layout is toggled and its icon swapped, then
        // enabled again; returning true marks the event handled.
        item.isEnabled = false
        context?.let {
            val newLayout = viewModel.changeLayoutType(item, it)
            item.icon = ResourcesCompat.getDrawable(resources, viewModel.getDrawableForLayout(newLayout), null)
            // Cards are used only in the grid layout; for example, toggling from LIST gives GRID,
            // so useCards becomes true.
            adapter.useCards = newLayout == ArticleLayout.GRID
        }
        item.isEnabled = true
        return true
    }

    // Click listener set in onCreateView()
    override fun onItemClick(position: Int) {

        // The activity opens the selected article; nothing happens outside MainActivity
        (activity as? MainActivity)?.openArticle(viewModel.articles[position])

    }

    /**
     * The progress bar shows for every request; page 1 needs no footer because the list is empty
     * at that point.
     */
    private fun getPosts(page : Int) {
        showLoading()
        if (page != 1) loadingFooterAdapter.showLoading = true //Only show loading footer when needed for additional pages
        // Every one of the three callbacks ends the loading state, so the progress bar and footer
        // do not stay visible however the request ends.
        viewModel.getPosts(   {addArticles(it)},  // Response callback
                                    {
                                        // On last page
                                        hideLoading()
                                        loadingFooterAdapter.showLoading = false
                                    },
                                    { onNetworkError() }             // On network error
        )
    }

    /**
     * onItemClick indexes viewModel.articles by adapter position, so the view model list and the
     * adapter are cleared together; the scroll listener is reset so its paging starts over with
     * the data.
     */
    private fun resetArticles() {
        // Reset & clear current structures
        viewModel.resetSearch()
        adapter.clearArticles()
        infiniteScrollListener.reset()

        // A warning left by an earlier failure is hidden before retrying.
        binding.networkErrorWarning.visibility = View.GONE

        // New data download
        getPosts(1)
    }

    private fun addArticles(articles: List<Article>) {
        adapter.addArticles(articles)
        // The footer shows only while a page loads: a short last page adds too few rows for the
        // scroll listener to ask for the next one, so the footer would otherwise stay.
        loadingFooterAdapter.showLoading = false
        hideLoading()
    }

    private fun onNetworkError() {
        hideLoading()
        loadingFooterAdapter.showLoading = false
        // Only resetArticles hides this again, so the warning stays until the next
        // pull-to-refresh.
        binding.networkErrorWarning.visibility = View.VISIBLE
    }

    private fun showLoading() {
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        // This also stops the swipe spinner that the refresh gesture turned on.
        binding.swipeRefresh.isRefreshing = false
        binding.progressBar.visibility = View.GONE
    }

}

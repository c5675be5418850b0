/*
 * Shows promoted articles and option entries in a two-column grid. Data cached in a
 * navigation-graph-scoped view model is reused, and is requested only when the cache is empty. The
 * option list adapter is wrapped by a header/footer adapter, and the grid's span lookup lets
 * chosen positions fill the full width. Loading ends when cached data is applied, when the
 * promoted request responds, or when it fails, and a failure leaves an empty promoted list. Item
 * clicks and the menu are forwarded to the view model.
 */
package es.calronor.alpha.ui.fragments.dashboard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentDashboardBinding
import es.calronor.alpha.model.PromotedArticle
import es.calronor.alpha.ui.adapters.DashboardHeaderFooterAdapter
import es.calronor.alpha.ui.adapters.DashboardListAdapter

class DashboardFragment : Fragment(), DashboardListAdapter.OnItemClickListener,
    DashboardHeaderFooterAdapter.OnItemClickListener {

    /**
     * Scoped to the mobile_navigation graph, so cached lists survive this view while that graph
     * stays on the back stack.
     */
    private val viewModel: DashboardViewModel by navGraphViewModels(R.id.mobile_navigation)
    private lateinit var adapter: DashboardListAdapter
    private lateinit var headerFooterAdapter: DashboardHeaderFooterAdapter
    private lateinit var binding: FragmentDashboardBinding
    private lateinit var grid: GridLayoutManager
    private val columns = 2

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)
        binding = FragmentDashboardBinding.bind(view)

        setHasOptionsMenu(true)

        grid = GridLayoutManager(view.context, columns, RecyclerView.VERTICAL, false)
        binding.list.layoutManager = grid

        adapter = DashboardListAdapter()
        adapter.onItemClickListener = this

        headerFooterAdapter = DashboardHeaderFooterAdapter(adapter)
        headerFooterAdapter.onItemClickListener = this
        // Until promoted articles arrive, only position 0 spans both columns; setPromotedArticles
        // later replaces this lookup.
        grid.spanSizeLookup = CustomSize(listOf(0), columns)

        val data = viewModel.promotedArticles.value
        if (data.isNullOrEmpty()) {
            // Skipped when the fragment is detached, even though the request itself takes no
            // Context.
            if (context != null) requestPromotedData()
        } else {
            setPromotedArticles(data)
        }
        val options = viewModel.options.value
        if (options.isNullOrEmpty()) {
            context?.let { requestOptionsData(it) }
        } else {
            // The cast requires the stored list to be an ArrayList at runtime.
            setOptions(options as ArrayList<DashboardOptions>)
        }

        binding.list.adapter = headerFooterAdapter

        return view
    }

    private fun requestOptionsData(context: Context) {
        viewModel.getOptions(context)
        // Bound to the view's lifecycle so it stops with the view; empty emissions are ignored,
        // keeping earlier options.
        viewModel.options.observe(viewLifecycleOwner) { options ->
            if (options.isNotEmpty()) setOptions(options as ArrayList<DashboardOptions>)
        }
    }

    private fun setOptions(options: ArrayList<DashboardOptions>) {
        adapter.options = options
    }

    private fun requestPromotedData() {
        // The response callback only clears loading; articles arrive through the observer below,
        // and both failure callbacks share networkError.
        viewModel.getPromoted(
                response = {
                    headerFooterAdapter.isLoading = false
                },
                onNetworkError = {
                    networkError()
                },
                onError = {
                    networkError()
                }
        )
        viewModel.promotedArticles.observe(viewLifecycleOwner) { promotedArticles ->
            if (promotedArticles.isNotEmpty()) {
                setPromotedArticles(promotedArticles)
            }
        }
    }

    private fun setPromotedArticles(promotedArticles: List<PromotedArticle>) {
        // Rebuilt on each set so wide spans follow the view model's current positions; unlisted
        // positions take one column.
        grid.spanSizeLookup = CustomSize(viewModel.widePromotedPositions, columns)
        headerFooterAdapter.isLoading = false
        headerFooterAdapter.promotedArticles = promotedArticles
    }

    override fun onItemClick(position: Int) {
        viewModel.onItemClick(position, this)
    }

    class CustomSize(
        private val promotedPositions: List<Int>,
        private val columns: Int
    ) : GridLayoutManager.SpanSizeLookup() {

        /**
         * With promotedPositions [0, 3] and 2 columns, positions 0 and 3 get span 2 and every
         * other position gets 1.
         */
        override fun getSpanSize(position: Int): Int {

            if (promotedPositions.contains(position))
                return columns
            return 1
        }

    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_icon_menu, menu)
    }

    /**
     * Any selected item opens search and is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        viewModel.openSearch(this)
        return true
    }

    private fun networkError() {
        // An empty list after loading makes the header's single row show the network error.
        headerFooterAdapter.isLoading = false
        headerFooterAdapter.promotedArticles = emptyList()
    }
}

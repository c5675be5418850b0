/*
 * Shows one author's posts in a single-column list under a header row, fetching pages through
 * AuthorViewModel as the user scrolls. The view model holds the author and every loaded article,
 * so a recreated view replays the cached list instead of fetching again. Setting the author from
 * the fragment arguments wakes the author observer, which fills the toolbar and header and then
 * either requests page one or re-adds the cached articles. Each fetch reports back through
 * callbacks that add articles, end paging or show the network warning, and each of them clears the
 * spinners.
 */
package es.calronor.alpha.ui.fragments.author

import android.os.Bundle
import android.content.Intent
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
import es.calronor.alpha.databinding.FragmentAuthorBinding
import es.calronor.alpha.model.Article
import es.calronor.alpha.ui.adapters.ArticleListAdapter
import es.calronor.alpha.ui.adapters.AuthorHeaderFooterAdapter
import es.calronor.alpha.ui.extensions.InfiniteScrollListener
import es.calronor.alpha.ui.extensions.load

class AuthorFragment : Fragment(), ArticleListAdapter.OnItemClickListener {

    private lateinit var binding: FragmentAuthorBinding
    private lateinit var viewModel: AuthorViewModel
    /**
     * Number of rows the header adapter places before the first article; list positions subtract
     * it to index into the articles.
     */
    private val headerSize = 1
    private lateinit var adapter: ArticleListAdapter
    private lateinit var headerFooterAdapter: AuthorHeaderFooterAdapter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = ViewModelProvider(this).get(AuthorViewModel::class.java)
        val v = inflater.inflate(R.layout.fragment_author, container, false)
        binding = FragmentAuthorBinding.bind(v)

        binding.fragmentToolbar.setNavigationOnClickListener { this.activity?.onBackPressed() }
        binding.fragmentToolbar.setOnMenuItemClickListener { optionsItemSelected(it) }

        // The progress bar stays visible until the first page arrives, the cached list is restored
        // or a callback ends loading.
        binding.progressBar.visibility = View.VISIBLE
        binding.progressBar.isIndeterminate = true

        val list = v.findViewById<RecyclerView>(R.id.list)
        adapter = ArticleListAdapter()
        adapter.onItemClickListener = this
        adapter.useCards = ArticleListAdapter.shouldUseCards(context)
        // The list shows the wrapping adapter, which puts the author header and a loading footer
        // around the article rows.
        headerFooterAdapter = AuthorHeaderFooterAdapter(adapter)
        list.adapter = headerFooterAdapter
        val layoutManager = GridLayoutManager(context, 1)
        list.layoutManager = layoutManager
        // The page number passed in only decides whether the footer spinner shows; the view model
        // keeps its own count of which page to request.
        binding.list.addOnScrollListener(object : InfiniteScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                getPosts(page)
            }
        })
        // Arguments are applied only while nothing is cached, so a recreated view keeps the author
        // the view model already holds.
        if(viewModel.articles.isEmpty()) {
            arguments?.let { viewModel.processArguments(it) }
        }
        // LiveData hands its current value to a new observer, so this also runs when the view is
        // recreated with an author already set.
        viewModel.author.observe(viewLifecycleOwner, Observer { author ->
            author?.let {
                binding.fragmentToolbar.title = author.name
                binding.authorPhoto.load(author.avatar, autoCrop = false)
                headerFooterAdapter.author = author
                if(viewModel.articles.isEmpty()){
                    getPosts(1)
                }else{
                    adapter.addArticles(viewModel.articles)
                    hideLoading()
                }
            }
        })


        return v
    }

    private fun optionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share_button -> {
                // With no author loaded nothing is shared, but the click is still reported as
                // handled.
                viewModel.author.value?.let {
                    val shareIntent = ShareCompat.IntentBuilder.from(requireActivity())
                        .setType("text/plain")
                        .intent
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(Intent.EXTRA_TEXT, it.link)
                    shareIntent.putExtra(Intent.EXTRA_TITLE, it.name)
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_link_text)))
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onItemClick(position: Int) {
        // List positions are offset by the header row
        val bundle = Bundle().apply {
            // Example: the first article row is position 1, which reads articles[0].
            putParcelable("article", viewModel.articles[position - headerSize])
        }
        NavHostFragment.findNavController(this).navigate(R.id.action_authorFragment_to_articleFragment, bundle)
    }

    fun getPosts(page: Int) {
        showLoading()
        // Page one relies on the top progress bar; later pages also show the footer spinner at the
        // end of the list.
        if(page != 1){
            headerFooterAdapter.showLoading = true
        }
        viewModel.getPosts(::addArticles, {
            hideLoading()
            headerFooterAdapter.showLoading = false
        }, { onNetworkError() })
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

    private fun onNetworkError(){
        hideLoading()
        headerFooterAdapter.showLoading = false
        binding.networkErrorWarning.visibility = View.VISIBLE
        // The toolbar menu is cleared when the author has no link for the share action to send.
        if(viewModel.author.value?.link.isNullOrBlank()){ binding.fragmentToolbar.menu.clear() }
    }
}

/*
 * Shows one article in a fragment. The view model holds the article and a page-or-post flag in
 * LiveData, and the fragment draws the title, author, date, category list and tag list from them.
 * The HTML body is handed back to the view model to load into the WebView. The view model reports
 * errors, loading states and scroll requests through a delegate object. Taps on links inside the
 * WebView either scroll the outer scroll view or go to the view model. Favorite state is read and
 * toggled inside ThreadManager.doAsync blocks and then applied to the menu item on the UI thread.
 */
package es.calronor.alpha.ui.fragments.article

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import es.calronor.alpha.R
import es.calronor.alpha.ThreadManager
import es.calronor.alpha.databinding.FragmentArticleBinding
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Category
import es.calronor.alpha.ui.adapters.CategoryListAdapter

class ArticleFragment : Fragment() {

    private lateinit var binding: FragmentArticleBinding
    private lateinit var viewModel: ArticleViewModel
    // The view model holds its delegate weakly, so the fragment keeps the one it hands over.
    private var viewModelDelegate: ArticleViewModelDelegate? = null
    /**
     * Started at the end of onCreateView and cancelled in onDestroyView. After four seconds it
     * re-runs processArguments if the WebView has reported no progress.
     */
    private var retryTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view model is scoped to this fragment and outlives configuration changes. Because of
        // that, a recreated view can find the article already loaded, which is what the null check
        // on the article further down relies on.
        viewModel = ViewModelProvider(this, SavedStateViewModelFactory(activity?.application, this)).get(
            ArticleViewModel::class.java
        )
        // Each callback forwards to the fragment method of the same name. scrollToY forwards with
        // smooth = false, so scrolls asked for by the view model jump instead of animating.
        viewModelDelegate = object : ArticleViewModelDelegate {
            override fun showAppError(message: String) {
                this@ArticleFragment.showAppError(message)
            }

            override fun showLoadingTitle() {
                this@ArticleFragment.showLoadingTitle()
            }

            override fun showNetworkError() {
                this@ArticleFragment.showNetworkError()
            }

            override fun showIndeterminateLoading() {
                this@ArticleFragment.showIndeterminateLoading()
            }

            override fun hideIndeterminateLoading() {
                this@ArticleFragment.hideIndeterminateLoading()
            }

            override fun scrollToY(y: Int) {
                this@ArticleFragment.scrollToY(y, smooth = false)
            }
        }
        // The delegate is set before the arguments are processed below, so any callbacks the view
        // model makes while processing them reach this fragment.
        viewModel.delegate = viewModelDelegate
        val rootView = inflater.inflate(R.layout.fragment_article, container, false)
        binding = FragmentArticleBinding.bind(rootView)

        binding.fragmentToolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        binding.fragmentToolbar.setOnMenuItemClickListener { optionsItemSelected(it) }

        // The article is loading, too early to allow favoriting yet.
        val favoriteButton = binding.fragmentToolbar.menu.findItem(R.id.favorite_button)
        // It is enabled later by setFavoriteState, once processArticle runs and isFavorite returns
        // a non-null value.
        favoriteButton.isEnabled = false

        // Clear the default toolbar title
        if (binding.fragmentToolbar.title == "Article") binding.fragmentToolbar.title = ""

        // WebView initial configuration
        val myWebView = binding.webView
        val settings = myWebView.settings
        val userAgent = settings.userAgentString // default userAgent
        Log.i("TAG", "userAgent: $userAgent")

        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.javaScriptCanOpenWindowsAutomatically = false

        // Transparent, so the fragment background shows through.
        myWebView.setBackgroundColor(Color.TRANSPARENT)

        // Follow the system night mode in the WebView when supported
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // The night bits are masked out of uiMode. Any value not listed here leaves the
            // WebView's force-dark setting as it was.
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    WebSettingsCompat.setForceDark(myWebView.settings, WebSettingsCompat.FORCE_DARK_ON)
                }
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    WebSettingsCompat.setForceDark(myWebView.settings, WebSettingsCompat.FORCE_DARK_OFF)
                }
            }
        }

        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Links tapped inside the article are handled by the view model
        myWebView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from navigating itself: an anchor in this article
            // (its link or the about:blank history URL, plus #name) scrolls, other links go
            // through processUrl.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // A link is treated as internal only if it has a #fragment and the part before #
                // is about:blank or the article's own link. For example, if the article link is L,
                // then L#notes passes "#notes" to processInternalUrl. L with no fragment, or
                // another page with a fragment, goes to processUrl.
                if (request.url.fragment != null && url.substringBefore('#').let { it == "about:blank" || it == viewModel.article.value?.link }) {
                    // The callback calls the fragment's scrollToY with its default smooth = true,
                    // so in-article anchor jumps animate.
                    viewModel.processInternalUrl(view, url.substring(url.indexOf('#'))) { scrollToY(it) }
                } else processUrl(request.url)
                return true
            }
        }

        // The closure captures this flag, so onFinishLoading runs only at the first progress
        // report of 100 for this view. Later loads that also reach 100 only update the bar.
        var firstLoad = true // used to prevent executing action several times in onProgressChanged
        myWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                binding.progressBar.progress = progress
                if (progress == 100 && firstLoad) {
                    binding.progressBar.visibility = View.INVISIBLE
                    firstLoad = false
                    viewModel.onFinishLoading()
                }
            }
        }

        // Process arguments only if the viewModel is empty
        if (viewModel.article.value == null && arguments != null) {
            viewModel.processArguments(arguments!!)
        }
        // An observer tied to viewLifecycleOwner receives the current value when it starts, so
        // every new view runs processArticle for an existing article.
        viewModel.article.observe(
            viewLifecycleOwner,
            { article ->
                if (article != null) processArticle(article)
            }
        )
        // A null isPage value falls to the else branch and shows the post layout.
        viewModel.isPage.observe(
            viewLifecycleOwner,
            { isPage ->
                if (isPage == true) {
                    setPageStyle()
                } else {
                    setPostStyle()
                }
            }
        )

        // Workaround for main page loading fail. If in 4 seconds load has not started, try again.
        retryTimer = object : CountDownTimer(4000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // not used
            }

            override fun onFinish() {
                val progress = binding.progressBar.progress
                // progress stays 0 until the WebChromeClient reports something, so below 1 means
                // loading never started. The retry is skipped when there are no arguments.
                if (progress < 1 && arguments != null) {
                    viewModel.processArguments(arguments!!)
                }
            }
        }.start()

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The retry belongs to this view; a recreated view starts its own.
        retryTimer?.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val webViewBundle = Bundle()
        // The WebView state goes both into a separate bundle kept by the view model and straight
        // into outState.
        binding.webView.saveState(webViewBundle)
        binding.webView.saveState(outState)
        viewModel.saveWebViewState(webViewBundle)
        // This saved position is read back through viewModel.scrollPosition in
        // onViewStateRestored.
        viewModel.saveScrollPosition(binding.mainScrollView.scrollY)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // On rotation
        val position = viewModel.scrollPosition
        // scrollPosition is null when nothing was saved. post delays the scroll until the main
        // thread's queue reaches it, after the view state restore has returned.
        if (position != null) {
            binding.mainScrollView.post { binding.mainScrollView.scrollTo(0, position) }
        }
    }

    /**
     * Share and favorite consume the event and return true. Any other item goes to
     * Fragment.onOptionsItemSelected.
     */
    private fun optionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share_button -> shareButtonPressed()
            R.id.favorite_button -> favoriteButtonPressed(item)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun shareButtonPressed() {
        // Get the Article Link
        val article = viewModel.article.value
        if (article != null) {
            // The builder's intent is given ACTION_SEND, with the link as text and the title as
            // EXTRA_TITLE, and then wrapped in a chooser. Nothing happens while the article is
            // still null.
            val intent = ShareCompat.IntentBuilder.from(requireActivity())
                .setType("text/plain")
                .intent.apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, article.link)
                    putExtra(Intent.EXTRA_TITLE, article.title)
                }
            startActivity(Intent.createChooser(intent, getString(R.string.share_link_text)))
        }
    }

    private fun favoriteButtonPressed(item: MenuItem) {
        // The item stays disabled while the toggle runs, so repeated taps cannot start overlapping
        // changes. setFavoriteState enables it again unless the new state reads as null.
        item.isEnabled = false

        ThreadManager.doAsync {
            // Marks the article as favorite or purges it
            viewModel.changeFavoriteState()

            // Called after changeFavoriteState in the same block, so it reads the state after the
            // change.
            this@ArticleFragment.setFavoriteState(item)
        }
    }

    private fun processArticle(article: Article) {
        // Show Article Title
        setTitle(article.title)

        binding.articleDetailBar.setAuthor(article.author)
        binding.articleDetailBar.setDate(article.date)

        // Set initial favorite button state
        val favoriteMenuItem = binding.fragmentToolbar.menu.findItem(R.id.favorite_button)
        // The item can be missing once showNetworkError has cleared the menu.
        if (favoriteMenuItem != null) setFavoriteState(favoriteMenuItem)

        // Show Article Categories
        val catListAdapter = CategoryListAdapter()
        // The click handler indexes article.categories by the adapter position, so the adapter
        // list and the article list must stay the same list.
        catListAdapter.categories = article.categories as ArrayList<Category>
        catListAdapter.onItemClickListener = (
            object : CategoryListAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) = viewModel.goToCategory(article.categories[position], this@ArticleFragment)
            }
        )
        binding.categoryList.adapter = catListAdapter

        // Show Article Tags
        val tagListAdapter = CategoryListAdapter()
        tagListAdapter.showAsTags = true
        tagListAdapter.categories = article.tags as ArrayList<Category>
        tagListAdapter.onItemClickListener = (
            object : CategoryListAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) = viewModel.goToTag(article.tags[position], this@ArticleFragment)
            }
        )
        binding.tagList.adapter = tagListAdapter

        // Switches the bar from the indeterminate mode set by showLoadingTitle to determinate, so
        // the WebView's 0–100 progress can be shown.
        binding.progressBar.isIndeterminate = false

        val myWebView = binding.webView
        viewModel.loadContentHtml(myWebView, article.content)

        // Tap on the detailBar goes to the Author page
        binding.articleDetailBar.setOnClickListener { viewModel.goToAuthor(article.author, this@ArticleFragment) }
    }

    private fun showAppError(message: String) {
        binding.progressBar.visibility = View.GONE

        binding.networkErrorWarning.visibility = View.VISIBLE
        binding.networkErrorWarning.setAppErrorMessage(message)
    }

    /**
     * The scroll is posted to the scroll view's queue, so it is safe to call before layout has
     * finished. Smooth scrolling is the default.
     */
    fun scrollToY(y: Int, smooth: Boolean = true) {
        binding.mainScrollView.post {
            if (smooth) binding.mainScrollView.smoothScrollTo(0, y)
            else binding.mainScrollView.scrollTo(0, y)
        }
    }

    fun processUrl(url: Uri) {
        viewModel.pressedUrl(url, this)
    }

    /**
     * isFavorite has three results: null disables the item, true shows the filled star and "is
     * favorite" title, false shows the outline star. If the fragment has no activity when the
     * result arrives, the item is left unchanged.
     */
    fun setFavoriteState(item: MenuItem) {
        ThreadManager.doAsync {
            // looks if the article is favorite and returns current favorite status in UI
            val isFavorite = viewModel.isFavorite()
            activity?.runOnUiThread {
                if (isFavorite == null) {
                    item.isEnabled = false
                } else if (isFavorite) {
                    item.isEnabled = true
                    item.setIcon(R.drawable.ic_baseline_star_24)
                    item.setTitle(R.string.is_fav_button_text)
                } else {
                    item.isEnabled = true
                    item.setIcon(R.drawable.ic_outline_star_outline_24)
                    item.setTitle(R.string.is_not_fav_button_text)
                }
            }
        }
    }

    private fun setPageStyle() {
        // Pages don't show the detail bar, tag list or category list
        binding.articleDetailBar.visibility = View.GONE
        binding.tagList.visibility = View.GONE
        binding.categoryList.visibility = View.GONE
    }

    private fun setPostStyle() {
        // Make sure the views are visible again
        binding.articleDetailBar.visibility = View.VISIBLE
        binding.tagList.visibility = View.VISIBLE
        binding.categoryList.visibility = View.VISIBLE
    }

    private fun showNetworkError() {
        val errorMessage = resources.getString(R.string.no_connection)
        setTitle(errorMessage)

        binding.progressBar.visibility = View.GONE
        binding.networkErrorWarning.visibility = View.VISIBLE

        // Remove the toolbar actions
        binding.fragmentToolbar.menu.clear()
    }

    private fun showIndeterminateLoading() {
        // Posting runs the change on the UI thread, so the view model can call this from any
        // thread through the delegate.
        binding.progressBar.post {
            binding.progressBar.isIndeterminate = true
            binding.progressBar.visibility = View.VISIBLE
        }
    }

    private fun hideIndeterminateLoading() {
        binding.progressBar.post {
            binding.progressBar.isIndeterminate = false
            binding.progressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * The same text goes to the expanded title view, the collapsing layout and the toolbar, so the
     * title matches whether the bar is expanded or collapsed.
     */
    private fun setTitle(title: String) {
        binding.expandedTitleToolbar.text = title
        binding.collapsingToolbarLayout.title = title
        binding.fragmentToolbar.title = title
    }

    private fun showLoadingTitle() {
        val title = resources.getString(R.string.title_bar_loading)
        setTitle(title)

        // The bar stays indeterminate until processArticle switches it back to determinate for the
        // WebView's progress.
        binding.progressBar.isIndeterminate = true
    }
}

/*
 * Drives the article screen. It takes the article to show from navigation arguments, or fetches it
 * by id, and exposes it and whether it is a page through LiveData. It renders the article's HTML
 * into a WebView from an asset template. A weakly held delegate receives loading, error and scroll
 * callbacks, so the screen should set it before loading starts. Scroll position and WebView state
 * live in the SavedStateHandle: loadContentHtml restores saved state instead of re-rendering, and
 * onFinishLoading scrolls back. Link taps open externally or, for the site's own host, resolve
 * through ApiManager into in-app navigation.
 */
package es.calronor.alpha.ui.fragments.article

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import es.calronor.alpha.R
import es.calronor.alpha.api.wordpress.ApiManager
import es.calronor.alpha.api.wordpress.getTag
import es.calronor.alpha.database.AlphaDatabaseManager
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author
import es.calronor.alpha.model.Category
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Keeps everything it must restore in the SavedStateHandle passed in by the ViewModel factory, so
 * the values outlive the fragment's view.
 */
class ArticleViewModel(state: SavedStateHandle) : ViewModel() {
    companion object {
        /**
         * Keys into savedStateHandle; the Bundle and Int stored under them are types the handle
         * can persist.
         */
        private const val WEBVIEW_STATE = "webviewState"
        private const val Y_POSITION = "yPosition"
    }

    private val savedStateHandle: SavedStateHandle = state

    /**
     * Held weakly so this ViewModel, which outlives views, does not keep the delegate alive; every
     * call through it is skipped once the referent is gone.
     */
    private var _delegate: WeakReference<ArticleViewModelDelegate>? = null
    /**
     * Assigning null still stores a WeakReference, and the getter then returns null just as it
     * does for an unset delegate.
     */
    internal var delegate: ArticleViewModelDelegate?
        get() = _delegate?.get()
        set(value) { _delegate = WeakReference(value) }

    /**
     * Starts as false, so observers see "not a page" until processArguments decides otherwise.
     */
    private val _isPage: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>().apply { value = false }
    val isPage: LiveData<Boolean?> = _isPage

    /**
     * Starts as null; loadContentHtml and loadHtmlPost read its id and link, so they depend on
     * processArguments having run first.
     */
    private val _article: MutableLiveData<Article?> = MutableLiveData<Article?>().apply { value = null }
    val article: LiveData<Article?> = _article

    /**
     * Null until saveScrollPosition has been called, which onFinishLoading uses to skip scrolling.
     */
    internal val scrollPosition: Int?
        get() {
            return savedStateHandle.get<Int>(Y_POSITION)
        }

    internal fun saveScrollPosition(y: Int) {
        savedStateHandle[Y_POSITION] = y
    }

    /**
     * Once stored, this bundle makes every later loadContentHtml call restore it instead of
     * rebuilding the page.
     */
    internal fun saveWebViewState(state: Bundle) {
        savedStateHandle[WEBVIEW_STATE] = state
    }

    private fun getWebViewState(): Bundle? {
        return savedStateHandle[WEBVIEW_STATE]
    }

    /**
     * Queries the local database by the current article's id on each call; with no article loaded
     * it answers false.
     */
    internal fun isFavorite(): Boolean {
        return article.value?.let {
            AlphaDatabaseManager.getFavoriteById(it.id) != null
        } ?: false
    }

    /**
     * Toggles the stored favourite: deletes it when present, inserts it otherwise; does nothing
     * without a loaded article.
     */
    internal fun changeFavoriteState() {
        val article = article.value ?: return
        if (isFavorite()) {
            AlphaDatabaseManager.deleteFavorite(article)
        } else {
            AlphaDatabaseManager.insertFavorite(article)
        }
    }

    /**
     * Checks the argument keys in a fixed order, "article", then "page", then "article_id", and
     * the first one present wins. A ready article whose isPage is unknown is shown at once while a
     * page lookup by its id decides the flag. An id alone triggers both a page and a post lookup.
     * Whichever answers with a non-null result fills article and isPage.
     */
    internal fun processArguments(arguments: Bundle) {
        val article = arguments.getParcelable<Article>("article")
        if (article != null) {
            _article.value = article
            // A known isPage value is used as is; only a null one triggers the network check
            // below.
            article.isPage?.let { isPage ->
                _isPage.value = isPage
            } ?: run {
                GlobalScope.launch(Dispatchers.Default) {
                    ApiManager().getPage(article.id, {
                        _isPage.value = it != null
                    })
                }
            }
            return
        }
        val page = arguments.getParcelable<Article>("page")
        if (page != null) {
            _isPage.value = true
            _article.value = page
            return
        }
        // -1 is the default when the key is absent, so only a supplied id starts the lookups.
        val articleId = arguments.getInt("article_id", -1)
        if (articleId != -1) {
            delegate?.showLoadingTitle()
            val manager = ApiManager()
            manager.getPage(
                articleId,
                { page ->
                    if (page != null) {
                        _isPage.value = true
                        _article.value = page
                    }
                },
                {
                    // Only the page lookup reports failures to the delegate; the post lookup is
                    // given no error callback here.
                    delegate?.showNetworkError()
                }
            )
            manager.getPost(articleId, { post ->
                if (post != null) {
                    _isPage.value = false
                    _article.value = post
                }
            })
        }
    }

    /**
     * Handles in-page anchor links only. Pages are loaded with "about:blank" as their history URL,
     * so stripping it leaves just the fragment, for example "#notes". Any other URL returns
     * without effect.
     */
    internal fun processInternalUrl(webView: WebView, url: String, scrollToY: ((Int) -> Unit)) {
        when {
            url.replace("about:blank", "").startsWith("#") -> {
                webView.evaluateJavascript(
                    "javascript:searchPosition(\"" + url.replace(
                        "about:blank",
                        ""
                    ) + "\");",
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String) {
                            // The JavaScript result arrives as a quoted string. Quotes are removed
                            // before parsing, and the float is rounded. A non-numeric result gives
                            // null, and nothing scrolls.
                            val pos = value.replace("\"", "").toFloatOrNull()?.roundToInt()
                            pos?.takeIf {
                                it > 0
                            }?.let { pos ->
                                val scale = webView.resources.displayMetrics.density
                                // Subtracts 70 before converting by screen density; for a position
                                // of 500 at density 2.0 this gives (500 - 70) * 2 = 860 pixels.
                                // Positions of 70 or less give no scroll.
                                val yPosition = ((pos - 70) * scale).roundToInt()
                                if (yPosition > 0) {
                                    scrollToY(yPosition)
                                }
                            }
                        }
                    }
                )
            }
            else -> return
        }
    }

    /**
     * A saved WebView state short-circuits rendering, so content passed on a recreated screen is
     * ignored in favour of the restored page.
     */
    internal fun loadContentHtml(webView: WebView, articleHtmlContent: String) {
        getWebViewState()?.let {
            webView.restoreState(it)
            return
        }
        val data = loadData("article_template.html", webView.context)
        var content = data.replace(
            "<div id=\"AlphaAppContent\"></div>",
            "<div id=\"AlphaAppContent\">$articleHtmlContent</div>"
        ).replace("http://", "https://")
        // Only the article with id 4989 gets the extra script from the assets, inserted just
        // before the closing body tag.
        if (article.value?.id == 4989) {
            content = content.replace(
                "</body>", loadData(
                    "games_script.js", webView.context
                ) + " </body>"
            )
        }
        // Posted to the WebView's message queue so loading happens on the UI thread after the
        // current layout pass, starting the retry counter at 0.
        webView.post {
            loadHtmlPost(webView, content, 0)
        }
    }

    /**
     * Loads the page with the article link as base URL, so relative links resolve against it. The
     * home address is used when there is no article. Layer-size IllegalStateExceptions retry at
     * most twice with a new height; a third failure is shown to the user.
     */
    private fun loadHtmlPost(webView: WebView, content: String, tries: Int) {
        try {
            // forceHasOverlappingRendering exists only from API 24, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                webView.forceHasOverlappingRendering(false)
            }
            webView.loadDataWithBaseURL(
                article.value?.link ?: "https://news-portal.example",
                content,
                "text/html",
                "UTF-8",
                "about:blank"
            )
        } catch (e: IllegalStateException) {
            // Every failure is sent to Crashlytics before deciding whether to retry.
            logException(e)
            // tries counts earlier attempts, so this branch is reached on the third failure, after
            // two height adjustments.
            if (tries > 1) {
                showAppError(e.toString())
            } else {
                val errorMessage = e.message ?: ""
                val regex = (
                    "Unable to create layer for WebView, " +
                        "size (\\d+)x(\\d+) exceeds max size (\\d+)"
                    ).lowercase().toRegex()
                val match = regex.find(errorMessage.lowercase())
                // The message is matched case-insensitively because both the pattern and the
                // message are lowercased. For "size 1080x20000 exceeds max size 16384", try 0 sets
                // the height to 20000 and try 1 sets it to 16374. An unparsable number falls back
                // to MATCH_PARENT.
                match?.destructured?.let { (_, layerHeight, maxSize) ->
                    // First retry shrinks to the maximum size, the initial one to the reported layer height
                    if (tries == 1) {
                        webView.layoutParams.height = maxSize.toIntOrNull()?.minus(10) ?: ViewGroup.LayoutParams.MATCH_PARENT
                    } else {
                        webView.layoutParams.height = layerHeight.toIntOrNull() ?: ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    // The height change only takes effect after a new layout request, and the
                    // recursive retry runs right away with the incremented counter.
                    webView.requestLayout()
                    loadHtmlPost(webView, content, tries + 1)
                } ?: run {
                    // An IllegalStateException with a different message resets the height and
                    // stops without retrying or showing an error.
                    webView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    webView.requestLayout()
                }
            }
        } catch (e: Exception) {
            // Any other exception ends loading at once and is reported through the delegate.
            logException(e)
            showAppError(e.toString())
        }
    }

    /**
     * Meant to run after the WebView finishes loading, since scrolling earlier would target
     * content not yet laid out.
     */
    internal fun onFinishLoading() {
        scrollPosition?.let {
            delegate?.scrollToY(it)
        }
    }

    /**
     * Reads a whole asset file into a String using the platform default charset. On an IOException
     * the content read so far is dropped and the empty initial value is returned.
     */
    private fun loadData(inFile: String, context: Context): String {
        var contents = ""
        try {
            val stream: InputStream = context.assets.open(inFile)
            val size = stream.available()
            val buffer = ByteArray(size)
            stream.read(buffer)
            stream.close()
            contents = String(buffer)
        } catch (e: IOException) {
        }
        return contents
    }

    /**
     * Category and tag links both open the category destination; only the bundle key, "category"
     * or "tag", tells that screen which kind it received.
     */
    internal fun goToCategory(category: Category, withFragment: Fragment) {
        val bundle = Bundle()
        bundle.putParcelable("category", category)
        NavHostFragment.findNavController(withFragment)
            .navigate(
                R.id.action_articleFragment_to_categoryFragment,
                bundle
            )
    }

    internal fun goToTag(tag: Category, withFragment: Fragment) {
        val bundle = Bundle()
        bundle.putParcelable("tag", tag)
        NavHostFragment.findNavController(withFragment)
            .navigate(
                R.id.action_articleFragment_to_categoryFragment,
                bundle
            )
    }

    internal fun goToAuthor(author: Author, withFragment: Fragment) {
        val bundle = Bundle()
        bundle.putParcelable("author", author)
        NavHostFragment.findNavController(withFragment)
            .navigate(
                R.id.action_articleFragment_to_authorFragment,
                bundle
            )
    }

    internal fun pressedUrl(url: Uri, withFragment: Fragment) {
        Log.i("TAG", "host: ${url.host}")
        if (url.host != "news-portal.example" && url.host != "www.news-portal.example") {
            withFragment.startActivity(Intent(Intent.ACTION_VIEW, url))
        } else {
            Log.i("TAG", "shouldOverrideUrlLoading: ${url.path}")
            url.path?.let { path ->
                path.split('/')
                    .filter {
                        it.isNotBlank()
                    }.lastOrNull()?.let { lastItem ->
                        delegate?.showIndeterminateLoading()
                        val manager = ApiManager()
                        when {
                            // Image paths are matched by extension, case-sensitively, and handed
                            // to an external viewer without any API call.
                            path.endsWith(".jpg") || path.endsWith(
                                ".jpeg"
                            ) || path.endsWith(".gif") || path.endsWith(
                                ".png"
                            ) || path.endsWith(".webp") -> {
                                delegate?.hideIndeterminateLoading()
                                withFragment.startActivity(Intent(Intent.ACTION_VIEW, url))
                            }
                            // These three prefixes are tested in order, and each uses only the
                            // last segment, so "/author/jane/" looks up "jane".
                            path.startsWith("/author/") -> {
                                manager.getAuthor(
                                    lastItem,
                                    {
                                        delegate?.hideIndeterminateLoading()
                                        if (it != null) {
                                            val bundle = Bundle()
                                            bundle.putParcelable("author", it)

                                            NavHostFragment.findNavController(withFragment)
                                                .navigate(
                                                    R.id.action_articleFragment_to_authorFragment,
                                                    bundle
                                                )
                                        }
                                    },
                                    {
                                        delegate?.hideIndeterminateLoading()
                                    }
                                )
                            }
                            path.startsWith("/tag/") -> {
                                manager.getTag(
                                    lastItem,
                                    {
                                        delegate?.hideIndeterminateLoading()
                                        if (it != null) {
                                            val bundle = Bundle()
                                            bundle.putParcelable("tag", it)

                                            NavHostFragment.findNavController(withFragment)
                                                .navigate(
                                                    R.id.action_articleFragment_to_categoryFragment,
                                                    bundle
                                                )
                                        }
                                    },
                                    {
                                        delegate?.hideIndeterminateLoading()
                                    }
                                )
                            }
                            path.startsWith("/category/") -> {
                                manager.getCategory(
                                    lastItem,
                                    {
                                        delegate?.hideIndeterminateLoading()
                                        if (it != null) {
                                            val bundle = Bundle()
                                            bundle.putParcelable("category", it)

                                            NavHostFragment.findNavController(withFragment)
                                                .navigate(
                                                    R.id.action_articleFragment_to_categoryFragment,
                                                    bundle
                                                )
                                        }
                                    },
                                    {
                                        delegate?.hideIndeterminateLoading()
                                    }
                                )
                            }
                            else -> {
                                // Other paths are tried first as a page, then as a post, using the
                                // full path rather than the last segment. Either result reopens
                                // this same article screen with the matching argument key that
                                // processArguments reads.
                                manager.getPage(
                                    path,
                                    { page ->
                                        if (page != null) {
                                            delegate?.hideIndeterminateLoading()
                                            val bundle = Bundle()
                                            bundle.putParcelable("page", page)
                                            NavHostFragment.findNavController(withFragment)
                                                .navigate(
                                                    R.id.action_articleFragment_self,
                                                    bundle
                                                )
                                        } else {
                                            manager.getPost(
                                                path,
                                                { post ->
                                                    delegate?.hideIndeterminateLoading()
                                                    if (post != null) {
                                                        val bundle = Bundle()
                                                        bundle.putParcelable("article", post)

                                                        NavHostFragment.findNavController(withFragment)
                                                            .navigate(
                                                                R.id.action_articleFragment_self,
                                                                bundle
                                                            )
                                                    }
                                                },
                                                {
                                                    delegate?.hideIndeterminateLoading()
                                                }
                                            )
                                        }
                                    },
                                    {
                                        delegate?.hideIndeterminateLoading()
                                    }
                                )
                            }
                        }
                    }
            }
        }
    }

    /**
     * Records handled exceptions with Crashlytics so they are reported without crashing the app.
     */
    private fun logException(exception: Exception) {
        Firebase.crashlytics.recordException(exception)
    }

    private fun showAppError(errorMessage: String) {
        delegate?.showAppError(errorMessage)
    }
}

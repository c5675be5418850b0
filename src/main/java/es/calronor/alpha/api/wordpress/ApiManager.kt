/*
 * Wraps a WordPress REST client built with Retrofit and a Gson that uses custom deserializers for
 * articles, authors and categories, and hands results back through callbacks. Most calls run the
 * blocking request inside doAsync and deliver on uiThread, while others pass this manager and the
 * callbacks to request helpers or extensions. The companion's baseUrl is read only when an
 * instance builds its Retrofit, so a change affects only managers created afterwards. Network
 * failures go to onNetworkError, unsuccessful HTTP responses to onError, and unexpected exceptions
 * are also recorded in Crashlytics.
 */
package es.calronor.alpha.api.wordpress

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import es.calronor.alpha.ThreadManager.doAsync
import es.calronor.alpha.ThreadManager.uiThread
import es.calronor.alpha.api.wordpress.deserializers.ArticleDeserializer
import es.calronor.alpha.api.wordpress.deserializers.AuthorDeserializer
import es.calronor.alpha.api.wordpress.deserializers.CategoryDeserializer
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author
import es.calronor.alpha.model.Category
import java.net.UnknownHostException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiManager {
    companion object {
        // Read when an instance is created, so runs and tests can point it at another server.
        var baseUrl = "https://fan-wiki.example/wp-json/wp/v2/"
    }

    /**
     * Each response that Retrofit converts for Article, Author or Category goes through these
     * adapters instead of Gson's reflective mapping.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(Article::class.java, ArticleDeserializer())
        .registerTypeAdapter(Author::class.java, AuthorDeserializer())
        .registerTypeAdapter(Category::class.java, CategoryDeserializer())
        .create()

    /**
     * Built once per instance from baseUrl's value at construction; Retrofit's builder rejects a
     * base URL whose path does not end in a slash.
     */
    private val retrofit = Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(gson)).build()
    internal val service = retrofit.create(ApiInterface::class.java)

    /**
     * A null onNetworkError becomes a no-op lambda, so the overload always receives a non-null
     * network-error callback.
     */
    fun getPosts(page: Int = 1, search: String = "", order: String = "", orderBy: String = "", authors: List<Int> = listOf(), slug: String = "", categories: List<Int> = listOf(), tags: List<Int> = listOf(),
                 response: (List<Article>) -> Unit, onError: (() -> Unit)? = null, onNetworkError: (() -> Unit)? = null) {
        // Positional, so that the PostsRequest extension (network error first) is the one called
        getPosts(page, search, order, orderBy, authors, slug, categories, tags, onNetworkError ?: {}, response, onError)
    }

    fun getPages(
        page: Int = 1,
        search: String = "",
        order: String = "",
        orderBy: String = "",
        authors: List<Int> = arrayListOf(),
        slug: String = "",
        onError: (() -> Unit)? = null,
        response: (List<Article>) -> Unit,
        onNetworkError: (() -> Unit)? = null
    ) {
        doAsync {
            // page and _embed are always sent, and _embed makes WordPress inline linked resources
            // into each item; blank or empty filters are left out so the server defaults apply.
            val queryMap =
                mutableMapOf<String, String>("page" to "$page", "_embed" to "true")
            if (search.isNotBlank()) {
                queryMap["search"] = search
            }
            if (order.isNotBlank()) {
                queryMap["order"] = order
            }
            if (orderBy.isNotBlank()) {
                queryMap["orderby"] = orderBy
            }
            if (authors.isNotEmpty()) {
                // For example, authors [3, 7] becomes author=3,7.
                queryMap["author"] = authors.joinToString(",")
            }
            if (slug.isNotBlank())
                queryMap["slug"] = slug

            // Stays null when execute throws, so resp?.apply is skipped and only onNetworkError
            // fires.
            var resp: Response<Array<Article>>? = null

            try {
                resp = service.pages(queryMap).execute()
            } catch (unhe: UnknownHostException) {
                uiThread {
                    onNetworkError?.invoke()
                }
            } catch (ex: Exception) {
                logException(ex)
                uiThread {
                    onNetworkError?.invoke()
                }
            }

            resp?.apply {
                if (isSuccessful) {
                    // A successful response with no body is delivered as an empty list rather than
                    // as an error.
                    val postList = body()?.toList()
                    postList?.let {
                        uiThread {
                            // Entries are flagged as pages before the callback sees them.
                            for (post in postList) post.isPage = true
                            response.invoke(postList)
                        }
                    } ?: run {
                        uiThread { response.invoke(emptyList()) }
                    }
                } else {
                    // A non-2xx status, such as 404, reaches onError without the body being read.
                    uiThread {
                        onError?.invoke()
                    }
                }
            }
        }
    }

    fun getPost(
        id: Int,
        response: (Article?) -> Unit,
        onNetworkError: (() -> Unit)? = null
    ) {
        doAsync {
            PostRequestTask(this, id, onNetworkError) { post ->
                // A single post is flagged as not a page; a missing post is passed on as null.
                post?.isPage = false
                response.invoke(post)
            }.run()
        }
    }

    /**
     * The page that comes back is flagged as a page before delivery, and null passes through
     * unchanged.
     */
    fun getPage(id: Int, response: (Article?) -> Unit, onNetworkError: (() -> Unit)? = null) {
        doAsync {
            getPage(id = id, onNetworkError = { onNetworkError?.invoke() }, onResponse = { page ->
                page?.isPage = true
                response(page)
            })
        }
    }

    fun getAuthors(page: Int = 1, slug: String = "", all: Boolean = false, response: (List<Author>) -> Unit, onError: (() -> Unit)? = null, onNetworkError: (() -> Unit)? = null) {
        doAsync {
            // A null list becomes an empty one, and null entries are dropped before response runs.
            GetAuthorsAsync(this, page, slug, all, onNetworkError, { response(it?.filterNotNull() ?: emptyList()) }, onError)
        }
    }

    fun getCategories(
        page: Int = 1,
        slug: String = "",
        all: Boolean = false,
        response: (List<Category>) -> Unit,
        onError: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        doAsync {
            GetCategoriesAsync(this, page, slug, all, onNetworkError, onError, response)()
        }
    }

    fun getTags(
        page: Int = 1,
        slug: String = "",
        all: Boolean = false,
        response: (List<Category>) -> Unit,
        onError: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        doAsync {
            // The optional callbacks are wrapped in non-null lambdas, and the result is copied
            // into a List for response.
            getTagsAsync(page, slug, all, { onNetworkError?.invoke() }, { response(it.toList()) }, { onError?.invoke() })
        }
    }

    fun getCategory(id: Int, response: (Category?) -> Unit, onNetworkError: (() -> Unit)? = null) {
        doAsync {
            CategoryFetchBlock(this, id, onNetworkError, response).run()
        }
    }

    fun getTag(id: Int, response: (Category?) -> Unit, onNetworkError: (() -> Unit)? = null) {
        // Positional, so that the TagRequest extension (network error first) is the one called
        getTag(id, onNetworkError, response)
    }

    fun getPost(path: String, response: (Article?) -> Unit, onNetworkError: (() -> Unit)? = null) {
        // Uses the last non-blank path segment as the slug, so "/news/my-post/" gives "my-post"; a
        // path made only of slashes or blanks falls back to the whole string. Unlike getPost(id),
        // this call makes no doAsync call itself.
        val postName = path.split('/').lastOrNull { it.isNotBlank() } ?: path
        PostSlugRequestTask(this, postName, path, response, onNetworkError).run()
    }

    fun getPage(path: String, response: (Article?) -> Unit, onNetworkError: (() -> Unit)? = null) {
        val pageName = path.split('/').lastOrNull { it.isNotBlank() } ?: path
        getPage(pageName, path, response, onNetworkError)
    }

    fun getAuthor(slug: String, response: (Author?) -> Unit, onNetworkError: (() -> Unit)? = null) {
        // Deliver the first match
        GetAuthorAsync(this, slug, { response(it?.firstOrNull()) }, onNetworkError)
    }

    fun getCategory(slug: String, response: (Category?) -> Unit, onNetworkError: (() -> Unit)? = null) {
        CategoryLoadBlock(this, slug, response, onNetworkError).run()
    }

    fun searchArticles(
        page: Int = 1,
        text: String,
        response: (List<Article>) -> Unit,
        onError: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        // Blank search text returns an empty list at once on the caller's thread, and no request
        // is sent.
        if (text.isBlank()) {
            response(emptyList())
            return
        }
        doAsync {
            searchArticlesAsync(page, text, onNetworkError, response, onError)
        }
    }

    /**
     * Blocks the calling thread, so it needs a background thread on Android. Any type other than
     * "post" queries pages, but isPage is true only when type is exactly "page". For example, ids
     * [5, 9] become include=5,9.
     */
    internal fun getArticlesNoAsync(page: Int = 1, ids: List<Int>, type: String): List<Article> {
        val params = mutableMapOf(
            "page" to page.toString(),
            "include" to ids.joinToString(","),
            "_embed" to "true"
        )
        val call = if (type == "post") service.posts(params) else service.pages(params)

        // Every failure returns an empty list, so callers cannot tell it apart from having no
        // matches.
        val response = try {
            call.execute()
        } catch (_: UnknownHostException) {
            return emptyList()
        } catch (e: Exception) {
            logException(e)
            return emptyList()
        }
        if (response.isSuccessful) {
            response.body()?.toList()?.let { articles ->
                for (article in articles) {
                    article.isPage = type == "page"
                }
                return articles
            }
        }
        return emptyList()
    }

    internal fun logException(exception: Exception) {
        // Records the exception as a non-fatal report in Crashlytics and does not rethrow it.
        Firebase.crashlytics.recordException(exception)
    }

    /**
     * Without a distinct JVM name, this extension would compile to the same
     * logException(Exception) signature as the member above and the two would clash.
     */
    @JvmName("logReceiverException")
    internal fun Exception.logException() {
        logException(this)
    }
}

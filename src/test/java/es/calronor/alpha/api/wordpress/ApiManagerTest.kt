/*
 * Exercises ApiManager three ways: through HomeViewModel, through ArticleViewModel, and through
 * direct lookups by id or path. It runs them against the stub server, a closed port, and a bare
 * HTTP server that answers null. Each helper starts a request and runs the main looper until
 * callbacks arrive, naming each callback and marking any that ran off the main thread, so a wrong
 * thread shows up in the compared strings. After each test the server stops and the default time
 * zone is restored, because one test changes it.
 */
package es.calronor.alpha.api.wordpress

import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import com.sun.net.httpserver.HttpServer
import es.calronor.alpha.TestSite
import es.calronor.alpha.model.Article
import es.calronor.alpha.ui.fragments.article.ArticleViewModel
import es.calronor.alpha.ui.fragments.home.HomeViewModel
import java.net.InetSocketAddress
import java.time.Instant
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {
    private var server: StubServer? = null

    /**
     * Saved before any test changes it, so that stop can restore it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun stop() {
        server?.stop()
        TimeZone.setDefault(zone)
    }

    /** Names a callback, marking it when it did not run on the main thread. */
    private fun called(name: String) = if (Looper.myLooper() == Looper.getMainLooper()) name else "$name (off the main thread)"

    /** The next page of Home, as the fragment asks for it. */
    private fun HomeViewModel.next(): String {
        var result: String? = null
        // Each call asks for the next page; the three callbacks are taken as posts received, no
        // more pages, and a failure.
        getPosts({ result = called("${it.size} posts") }, { result = called("last page") }, { result = called("network error") })
        TestSite.waitUntil { result != null }
        return result!!
    }

    /** Every callback of one lookup, in order, with a moment left for late ones. */
    private fun lookup(call: ApiManager.((Article?) -> Unit, () -> Unit) -> Unit): String {
        val results = mutableListOf<String>()
        // An article shows as its id plus page or post; a null result shows as the word null.
        ApiManager().call({ results += called(it?.let { a -> "${a.id} ${if (a.isPage == true) "page" else "post"}" } ?: "null") },
            { results += called("network error") })
        TestSite.waitUntil { results.isNotEmpty() }
        // After the first callback, it sleeps and idles once more, so a second, later callback is
        // still caught and joined, as the post lookup by id shows offline.
        Thread.sleep(200)
        TestSite.waitUntil { true }
        return results.joinToString()
    }

    @Test
    fun homePagesOnToTheLastPageAndRetriesAfterANetworkError() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")) // the site gives its dates in UTC
        val home = HomeViewModel()
        TestSite.offline()
        // Starts offline. The ids 22 down to 1 checked below show that the failed first page was
        // asked for again, not skipped.
        assertEquals("network error", home.next())
        server = TestSite.start()
        // WordPress answers the page past the last with 400 rest_post_invalid_page_number.
        assertEquals(listOf("10 posts", "10 posts", "2 posts", "last page"), List(4) { home.next() })
        // 22 posts over pages of 10, 10 and 2, newest first, with no id repeated or missing.
        assertEquals((22 downTo 1).toList(), home.articles.map { it.id })
        with(home.articles.first()) {
            assertEquals(listOf("Ana García", "Technology, Culture", "Open source, Events", "false"),
                listOf(author.name, categories.joinToString { it.name }, tags.joinToString { it.name }, "$isPage"))
            assertEquals(true, featuredMedia.endsWith("featured-1.png"))
            // The site gives 10:00 UTC. With Tokyo as the default zone, reading that as local time
            // would move it by nine hours and fail this check.
            assertEquals(Instant.parse("2024-03-07T10:00:00Z"), date.toInstant())
        }
    }

    @Test
    fun pageOrPostLookupsByIdAndByPath() {
        server = TestSite.start()
        // In the sample data, 40 is a page and 22 a post. Each ArticleViewModel must work this out
        // from the id alone.
        val found = listOf(40 to true, 22 to false).map { (id, isPage) ->
            val article = ArticleViewModel(SavedStateHandle())
            article.processArguments(bundleOf("article_id" to id))
            TestSite.waitUntil { article.article.value != null }
            assertEquals(listOf(id, isPage), listOf(article.article.value!!.id, article.isPage.value))
            article.article.value!!
        }
        // An article that does not say whether it is a page: the page lookup by its id decides.
        val unknown = ArticleViewModel(SavedStateHandle())
        // Article 40 with isPage cleared. The wait ends only when the view model sets isPage to
        // true.
        unknown.processArguments(bundleOf("article" to found[0].apply { isPage = null }))
        TestSite.waitUntil { unknown.isPage.value == true }
        // A page lookup with a post's id and a post lookup with an unknown id each answer one null
        // and nothing else.
        assertEquals(listOf("null", "null"), listOf(lookup { r, n -> getPage(22, r, n) }, lookup { r, n -> getPost(999, r, n) }))
        // Path lookups find only their own kind, so a post's path asked for as a page gives null.
        assertEquals(listOf("40 page", "22 post", "null", "null"), listOf(
            lookup { r, n -> getPage("/about-us/", r, n) },
            lookup { r, n -> getPost("/open-source-week/", r, n) },
            lookup { r, n -> getPage("/open-source-week/", r, n) },
            lookup { r, n -> getPost("/no-such-article/", r, n) }))
    }

    @Test
    fun lookupsReportANetworkError() {
        TestSite.offline()
        // The post lookup by id also answers null after the error, for callers that pass no onNetworkError.
        assertEquals(listOf("network error", "network error, null", "network error", "network error"), listOf(
            lookup { r, n -> getPage(40, r, n) },
            lookup { r, n -> getPost(22, r, n) },
            lookup { r, n -> getPage("/about-us/", r, n) },
            lookup { r, n -> getPost("/open-source-week/", r, n) }))
        // A search that fails reports its network error alone
        assertEquals("network error", lookup { r, n -> searchArticles(1, "the", { r(it.firstOrNull()) }, { r(null) }, n) })
    }

    @Test
    fun aReplyWithNoBodyIsAnsweredOnTheMainThread() {
        // Port 0 lets the system choose a free port. The handler sends the 4 bytes of null with
        // status 200 for every path.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        empty.createContext("/") { it.sendResponseHeaders(200, 4); it.responseBody.use { body -> body.write("null".toByteArray()) } }
        empty.start()
        ApiManager.baseUrl = "http://127.0.0.1:${empty.address.port}/"
        try {
            // A null body counts as an empty page, delivered on the main thread, not as the last
            // page or an error.
            assertEquals("0 posts", HomeViewModel().next())
        } finally {
            // Stopped in finally, so a failing assertion does not leave the server running.
            empty.stop(0)
        }
    }
}

/*
 * Drives DetailActivity on an article against the stub server or a closed port, and checks what
 * the screen shows. That covers the title, the author bar, the category and tag chips, the HTML
 * handed to the WebView, the share and favourite menu items, the page layout, and how links inside
 * the article are handled. openArticle waits until loadDataWithBaseURL has been called on the
 * WebView, so the checks after it run on a screen that has its content. Activities are closed and
 * the server is stopped after each test.
 */
package es.calronor.alpha.ui

import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.database.AlphaDatabaseManager
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author
import es.calronor.alpha.model.Category
import es.calronor.alpha.ui.activities.DetailActivity
import es.calronor.alpha.ui.fragments.article.ArticleFragment
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ArticleFragmentTest {
    private var server: StubServer? = null

    @After
    fun tearDown() {
        closeActivities()
        server?.stop()
    }

    /**
     * Null while no fragment is shown or its view is not yet created, so waits can keep polling
     * it.
     */
    private fun webView(activity: DetailActivity) = shown(activity)?.view?.findViewById<WebView>(R.id.web_view)

    /** DetailActivity on an article id, once the article's HTML is in the WebView. */
    private fun openArticle(id: Int): DetailActivity {
        val activity = detailActivity("article_id" to id)
        // lastLoadDataWithBaseURL is Robolectric's record of the last loadDataWithBaseURL call,
        // and it stays null until HTML is loaded.
        TestSite.waitUntil { webView(activity)?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        return activity
    }

    private fun texts(view: View, id: Int): List<String> = TestSite.texts(view.findViewById(id))

    @Test
    fun postShowsTitleBarChipsAndContentAndShares() {
        server = TestSite.start()
        val activity = openArticle(22)
        val view = shown(activity)!!.requireView()
        assertEquals("Open source week starts on Monday", view.findViewById<TextView>(R.id.expanded_title_toolbar).text.toString())
        // Waits for both tag chips before the chip lists are read.
        TestSite.waitUntil { view.findViewById<RecyclerView>(R.id.tag_list).childCount == 2 }
        assertEquals(listOf("Technology", "Culture"), texts(view, R.id.category_list))
        assertEquals(listOf("Open source", "Events"), texts(view, R.id.tag_list))
        val bar = texts(view, R.id.article_detail_bar)
        // The bar is checked loosely: it must hold the author's name and some text with the year,
        // not an exact date format.
        assertTrue(bar.toString(), "Ana García" in bar && bar.any { "2024" in it })
        val load = shadowOf(webView(activity)).lastLoadDataWithBaseURL
        // The base URL is the article's link, so relative links in the HTML resolve against it.
        assertEquals("https://news-portal.example/open-source-week/", load.baseUrl)
        // The loaded HTML is more than the post body: it carries a searchPosition script and the
        // body inside a div with id AlphaAppContent.
        assertTrue(load.data.contains("function searchPosition") && load.data.contains("<div id=\"AlphaAppContent\"><p>Talks, workshops"))

        view.findViewById<Toolbar>(R.id.fragment_toolbar).menu.performIdentifierAction(R.id.share_button, 0)
        // Sharing goes through a chooser, whose EXTRA_INTENT is an ACTION_SEND with the article's
        // link as its text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://news-portal.example/open-source-week/", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun favouriteToggleIsStoredAndTheStarFollows() {
        server = TestSite.start()
        val activity = openArticle(22)
        val item = shown(activity)!!.requireView().findViewById<Toolbar>(R.id.fragment_toolbar).menu.findItem(R.id.favorite_button)
        // Waits for the item to be enabled before the first tap.
        TestSite.waitUntil { item.isEnabled }
        // Article 22 starts as not a favourite. The first tap adds it, giving a filled star and a
        // title offering removal; the second removes it, giving an outline star and a title
        // offering to add.
        for ((title, icon) in listOf("Remove from favourites" to R.drawable.ic_baseline_star_24, "Add to favourites" to R.drawable.ic_outline_star_outline_24)) {
            shown(activity)!!.requireView().findViewById<Toolbar>(R.id.fragment_toolbar).menu.performIdentifierAction(R.id.favorite_button, 0)
            TestSite.waitUntil { item.isEnabled && item.title == title }
            assertEquals(icon, shadowOf(item.icon).createdFromResId)
            // The database follows each toggle: the row is present with the article's title after
            // adding, and absent after removing.
            assertEquals(icon == R.drawable.ic_baseline_star_24, AlphaDatabaseManager.getFavoriteById(22)?.title == "Open source week starts on Monday")
        }
    }

    @Test
    fun pageByIdHidesThePostParts() {
        server = TestSite.start()
        // 5373 is expected to open as a page: the author bar and both chip lists are hidden and
        // the page's title is shown.
        val view = shown(openArticle(5373))!!.requireView()
        TestSite.waitUntil { view.findViewById<View>(R.id.article_detail_bar).visibility == View.GONE }
        assertEquals("Legal notice", view.findViewById<TextView>(R.id.expanded_title_toolbar).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.category_list).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tag_list).visibility)
    }

    @Test
    fun networkErrorShowsTheWarning() {
        TestSite.offline()
        val activity = detailActivity("article_id" to 22)
        // With every request failing, the warning becomes visible, the title reads No connection,
        // and the toolbar menu has no items, so neither share nor favourite is offered.
        TestSite.waitUntil { shown(activity)?.view?.findViewById<View>(R.id.network_error_warning)?.visibility == View.VISIBLE }
        val view = shown(activity)!!.requireView()
        assertEquals("No connection", view.findViewById<TextView>(R.id.expanded_title_toolbar).text.toString())
        assertEquals(0, view.findViewById<Toolbar>(R.id.fragment_toolbar).menu.size())
    }

    @Test
    fun linksInsideTheArticleOpenInAppOutsideOrScroll() {
        server = TestSite.start()
        val activity = openArticle(22)
        val nav = detailNav(activity)
        val load = shadowOf(webView(activity)).lastLoadDataWithBaseURL
        // As the WebView resolves them against the article's link
        val links = Regex("href=\"([^\"]+)\"").findAll(load.data).map { URI(load.baseUrl).resolve(it.groupValues[1]).toString() }.toList()
        // Eight links in the article, used below in order: indexes 0 to 4 open in-app screens, 5
        // and 6 leave the app, and 7 is an anchor within the article.
        assertEquals(8, links.size)
        // Calls the WebView client's shouldOverrideUrlLoading directly, with a request shaped like
        // a main-frame tap with a gesture.
        fun tap(url: String) {
            val web = webView(activity)!!
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
        }

        // Destination and argument key for links 0 to 4, with ids giving the id each argument must
        // carry.
        val inApp = listOf(R.id.authorFragment to "author", R.id.categoryFragment to "category", R.id.categoryFragment to "tag",
            R.id.articleFragment to "page", R.id.articleFragment to "article")
        val ids = listOf(1, 1, 10, 40, 19)
        for ((i, target) in inApp.withIndex()) {
            tap(links[i])
            // Waits until the current back stack entry carries the argument under the expected
            // key.
            TestSite.waitUntil { nav.currentBackStackEntry!!.arguments?.get(target.second) != null }
            assertEquals(links[i], target.first, nav.currentDestination!!.id)
            val arg = nav.currentBackStackEntry!!.arguments!!.getParcelable<Parcelable>(target.second)
            // The argument is an Author, a Category or an Article, and whichever it is must carry
            // the expected id.
            assertEquals(ids[i], (arg as? Author)?.id ?: (arg as? Category)?.id ?: (arg as Article).id)
            // Goes back to the article, then waits for its WebView before the next tap.
            nav.popBackStack()
            TestSite.waitUntil { webView(activity) != null }
        }
        // Links 5 and 6 must start an ACTION_VIEW intent carrying the URL unchanged.
        for (outside in links.subList(5, 7)) {
            tap(outside)
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(outside, view.dataString)
        }
        tap(links[7])
        // The anchor link runs searchPosition with the fragment in the WebView instead of
        // navigating: no activity starts, and article 22 stays the current destination.
        assertEquals("javascript:searchPosition(\"#programme\");", shadowOf(webView(activity)).lastEvaluatedJavascript)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(22, nav.currentBackStackEntry!!.arguments!!.getInt("article_id"))
    }
}

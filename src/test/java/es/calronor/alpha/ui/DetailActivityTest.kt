/*
 * Drives DetailActivity through Robolectric. Each test opens the activity with Intent extras
 * through detailActivity, then waits with TestSite.waitUntil until shown() reports the expected
 * fragment in the detail pane. It then checks the navigation arguments and what a back press does.
 * Every activity goes through open(), so tearDown can destroy them all before the server is
 * stopped.
 */
package es.calronor.alpha.ui

import android.view.View
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author
import es.calronor.alpha.ui.fragments.aboutUs.AboutUsFragment
import es.calronor.alpha.ui.fragments.aboutUs.LicensesFragment
import es.calronor.alpha.ui.fragments.article.ArticleFragment
import es.calronor.alpha.ui.fragments.author.AuthorFragment
import es.calronor.alpha.ui.fragments.dashboard.category.DashboardCategoryFragment
import es.calronor.alpha.ui.fragments.dashboard.search.SearchFragment
import es.calronor.alpha.ui.fragments.favorites.FavoritesFragment
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    /**
     * Stays null when a test never starts the server, which is why tearDown uses a safe call.
     */
    private var server: StubServer? = null

    @After
    fun tearDown() {
        // Destroys every activity opened through open(), so that none carries over into the next
        // test.
        closeActivities()
        server?.stop()
    }

    @Test
    fun eachIntentOpensItsScreenAndBackLeaves() {
        server = TestSite.start()
        // Each case pairs the extras put into the Intent with the fragment class the pane must end
        // on. special_page only picks the screen and is not expected among the destination's
        // arguments.
        val cases = listOf(
            listOf<Pair<String, Any>>("article_id" to 22) to ArticleFragment::class,
            listOf("author" to Author(1, "Ana García")) to AuthorFragment::class,
            listOf("special_page" to "favorites") to FavoritesFragment::class,
            listOf("special_page" to "dashboard_list", "dashboard_list" to "combats") to DashboardCategoryFragment::class,
            listOf("special_page" to "search") to SearchFragment::class,
            listOf("special_page" to "licenses") to LicensesFragment::class,
            listOf("special_page" to "contact", "show_toolbar" to true) to AboutUsFragment::class
        )
        for ((extras, type) in cases) {
            val activity = detailActivity(*extras.toTypedArray())
            TestSite.waitUntil { type.isInstance(shown(activity)) }
            val args = detailNav(activity).currentBackStackEntry!!.arguments
            for ((key, value) in extras.filter { it.first != "special_page" }) {
                // Author values are compared by id, not by equals, so the check does not depend on
                // how Author compares. For the Author case, 1 is compared with the id of the
                // Author read back from the bundle.
                assertEquals(key, (value as? Author)?.id ?: value, args!!.get(key).let { (it as? Author)?.id ?: it })
            }
            activity.onBackPressedDispatcher.onBackPressed()
            // From the first screen, one back press must finish the activity. The class name
            // labels the failing case.
            assertTrue(type.simpleName, activity.isFinishing)
        }
        // An unknown special_page still opens the activity, and back still finishes it.
        val empty = detailActivity("special_page" to "unknown")
        empty.onBackPressedDispatcher.onBackPressed()
        assertTrue(empty.isFinishing)
    }

    @Test
    fun backFromADeeperScreenReturnsToTheArticleFirst() {
        server = TestSite.start()
        val activity = detailActivity("article_id" to 22)
        // Waiting for the author's name means the article has loaded before its detail bar is
        // clicked.
        TestSite.waitUntil { (shown(activity) as? ArticleFragment)?.view?.let { "Ana García" in TestSite.texts(it) } == true }
        shown(activity)!!.requireView().findViewById<View>(R.id.article_detail_bar).performClick()
        TestSite.waitUntil { shown(activity) is AuthorFragment }

        activity.onBackPressedDispatcher.onBackPressed()
        TestSite.waitUntil { shown(activity) is ArticleFragment }
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // The activity finishes while the controller still reports the article as its current
        // destination, so that last back press did not pop it.
        assertEquals(R.id.articleFragment, detailNav(activity).currentDestination!!.id)
    }

    @Test
    fun anArticleNotKnownAsPageOrPostIsLookedUp() {
        server = TestSite.start()
        val page = Article(40, "About us", Date(), "", "<p>We are a small newsroom.</p>", "https://news-portal.example/about-us/", "",
            null, Author(4), arrayListOf(), arrayListOf())
        val activity = detailActivity("article" to page)
        // For this article the detail bar is expected to be hidden.
        TestSite.waitUntil { shown(activity)?.view?.findViewById<View>(R.id.article_detail_bar)?.visibility == View.GONE }
        val web = shown(activity)!!.requireView().findViewById<android.webkit.WebView>(R.id.web_view)
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call. The test waits
        // for one and checks that the article's HTML reached it.
        TestSite.waitUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<p>We are a small newsroom.</p>"))
    }
}

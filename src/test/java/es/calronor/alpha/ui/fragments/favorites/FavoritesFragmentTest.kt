/*
 * Drives MainActivity and DetailActivity under Robolectric, against the StubServer that
 * TestSite.start returns, to check that starring an article adds it to the favourites list and
 * unstarring removes it. Each step starts the activity that MainActivity asks for and waits until
 * DetailActivity shows the expected fragment. It then reads either the list's titles or the
 * empty-list warning. The checks depend on their order: each reading of the list follows a toggle,
 * and the last one follows an unmark made from the list's own article.
 */
package es.calronor.alpha.ui.fragments.favorites

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.ui.activities.DetailActivity
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.fragments.article.ArticleFragment
import es.calronor.alpha.ui.shown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class FavoritesFragmentTest {
    private lateinit var server: StubServer
    private lateinit var main: MainActivity

    @Before
    fun start() {
        server = TestSite.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        server.stop()
    }

    /** Opens a screen in DetailActivity the way MainActivity asks for it and waits for [T]. */
    private inline fun <reified T : Fragment> open(request: MainActivity.() -> Unit): () -> Fragment {
        main.request()
        // nextStartedActivity hands back and removes the intent that the request just started, so
        // each call builds a new DetailActivity from exactly that intent.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // A lambda and not a value, because the fragment DetailActivity shows changes as
        // navigation happens inside it; the test reuses the same lambda after a tap opens the
        // article.
        val current = { shown(detail)!! }
        TestSite.waitUntil { current() is T }
        return current
    }

    /** The favourites list: its titles, or the warning's texts when it shows. */
    private fun favourites(): List<String> {
        val view = open<FavoritesFragment> { openFavorites() }().requireView()
        // Reads nothing until loading has ended, because before that neither the warning nor the
        // rows reflect the stored favourites.
        TestSite.waitUntil { view.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        val warning = view.findViewById<View>(R.id.no_favorites_warning)
        if (warning.isShown) return TestSite.texts(warning)
        val list = view.findViewById<RecyclerView>(R.id.list)
        return TestSite.views(list).filter { it.id == R.id.text_title }.map { (it as TextView).text.toString() }
    }

    /** Taps the star of the article screen on show and returns the button's title after the change. */
    private fun toggleFavourite(article: Fragment, title: String): String {
        val toolbar = article.requireView().findViewById<Toolbar>(R.id.fragment_toolbar)
        val star = toolbar.menu.findItem(R.id.favorite_button)
        // Waits for this article's title and an enabled star, so the tap is not made while the
        // article is still loading.
        TestSite.waitUntil { toolbar.title == title && star.isEnabled }
        val before = star.title
        toolbar.menu.performIdentifierAction(R.id.favorite_button, 0)
        TestSite.waitUntil { star.isEnabled && star.title != before }
        return star.title.toString()
    }

    @Test
    fun articleMarkedOnItsScreenIsListedOpensAndGoesWhenUnmarked() {
        assertEquals(listOf("No favourites yet", "Tap the star in an article to keep it here"), favourites())

        val title = "Open source week starts on Monday"
        assertEquals("Remove from favourites", toggleFavourite(open<ArticleFragment> { openArticle(22) }(), title))
        assertEquals(listOf(title), favourites())

        // A tap opens the stored article; unmarking it there empties the list again
        val current = open<FavoritesFragment> { openFavorites() }
        // Clicks only once the single row exists, because getChildAt(0) gives null before the
        // adapter has filled the list.
        TestSite.waitUntil { current().requireView().findViewById<RecyclerView>(R.id.list).childCount == 1 }
        current().requireView().findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        TestSite.waitUntil { current() is ArticleFragment }
        assertEquals("Add to favourites", toggleFavourite(current(), title))
        assertEquals(listOf("No favourites yet", "Tap the star in an article to keep it here"), favourites())
    }
}

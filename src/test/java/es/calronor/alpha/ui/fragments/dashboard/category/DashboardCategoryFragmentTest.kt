/*
 * Tests the two Dashboard lists shown in DetailActivity: Combats, whose rows open posts, and
 * Other, whose rows open pages. Each test runs an opener on MainActivity and builds DetailActivity
 * from the Intent it recorded. It then checks the list's toolbar title and rows from the server,
 * taps one row, and gets back the title the ArticleFragment settles on.
 */
package es.calronor.alpha.ui.fragments.dashboard.category

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.ui.activities.DetailActivity
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.fragments.article.ArticleFragment
import es.calronor.alpha.ui.shown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class DashboardCategoryFragmentTest {
    private var server: StubServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /** Opens the list the way the Dashboard does, taps row [row] and returns the article screen's title. */
    private fun openListAndTap(open: MainActivity.() -> Unit, title: String, rows: List<String>, row: Int): String {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // open runs as an extension on main, for example openCombats().
        main.open()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // A lambda, so each call reads the pane's fragment at that moment, which changes after the
        // tap.
        val current = { shown(detail)!! }
        TestSite.waitUntil { current() is DashboardCategoryFragment }
        val view = current().requireView()
        val list = view.findViewById<RecyclerView>(R.id.list)
        // childCount counts laid-out row views. Reaching rows.size means the list has loaded.
        TestSite.waitUntil { list.childCount == rows.size }
        assertEquals(title, view.findViewById<Toolbar>(R.id.fragment_toolbar).title)
        assertEquals(rows, TestSite.texts(list))

        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        TestSite.waitUntil { current() is ArticleFragment }
        val toolbar = current().requireView().findViewById<Toolbar>(R.id.fragment_toolbar)
        // The title stays empty or reads Loading… until the article has loaded.
        TestSite.waitUntil { toolbar.title != "" && toolbar.title != "Loading…" }
        return toolbar.title.toString()
    }

    @Test
    fun combatsListOpensAPostById() {
        server = TestSite.start()
        val rows = listOf("Derby ends in a draw", "Basketball cup final", "City marathon breaks record")
        // The row reads "Basketball cup final" while the article's title is "Basketball cup final
        // set", so the title comes from the loaded post, not from the row.
        assertEquals("Basketball cup final set", openListAndTap({ openCombats() }, "Combats", rows, 1))
    }

    @Test
    fun otherListOpensAPageById() {
        server = TestSite.start()
        val rows = listOf("About us", "Editorial guidelines", "Legal notice")
        assertEquals("Legal notice", openListAndTap({ openOtherPage() }, "Other", rows, 2))
    }
}

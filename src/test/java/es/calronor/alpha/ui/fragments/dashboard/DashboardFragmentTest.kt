/*
 * Tests the Dashboard tab of MainActivity. Its RecyclerView joins a header of promoted articles
 * from the server and a footer of four options, on a two-column grid where some rows span both
 * columns. Each tapped row starts DetailActivity with extras naming what to show. The class-wide
 * w400dp-h2000dp screen gives room for the rows the tests reach with
 * findViewHolderForAdapterPosition.
 */
package es.calronor.alpha.ui.fragments.dashboard

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.adapters.DashboardHeaderFooterAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DashboardFragmentTest {
    private var server: StubServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    private fun openDashboard(): Pair<MainActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the item goes through the navigation listener, as a tap would. The test then
        // waits for DashboardFragment to become the primary fragment.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        val tabs = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        TestSite.waitUntil { tabs.primaryNavigationFragment is DashboardFragment }
        return activity to tabs.primaryNavigationFragment!!.requireView().findViewById(R.id.list)
    }

    /** Clicks the row at [position] and returns the Intent MainActivity started for it. */
    private fun tap(activity: MainActivity, list: RecyclerView, position: Int): Intent? {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Null when the tap started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun showsPromotedArticlesAndOptionsAndOpensWhatIsTapped() {
        server = TestSite.start()
        val (activity, list) = openDashboard()
        // Header: 4 promoted articles (Telescope's name hidden), then the 4 options of dashboard.json
        TestSite.waitUntil { "Open source week" in TestSite.texts(list) && list.adapter!!.itemCount == 8 }
        val texts = TestSite.texts(list)
        assertEquals(
            listOf("Open source week", "City marathon", "About us", "Favourites", "Combats", "Other", "About us"),
            texts
        )
        // widePositions [0, 3] span both columns
        val spans = (list.layoutManager as GridLayoutManager).spanSizeLookup
        // Positions 0 and 3 get span 2 and the rest span 1, so the rows lay out as 0, then 1 and 2
        // side by side, then 3 alone, then 4 and 5.
        assertEquals(listOf(2, 1, 1, 2, 1, 1), (0..5).map { spans.getSpanSize(it) })

        // Positions 0 to 3 are promoted articles giving article_id. Positions 4 to 7 are the
        // options: favourites, the combats and other lists, and About us, which opens article 40.
        assertEquals(22, tap(activity, list, 0)!!.getIntExtra("article_id", -1))
        assertEquals(40, tap(activity, list, 3)!!.getIntExtra("article_id", -1))
        assertEquals("favorites", tap(activity, list, 4)!!.getStringExtra("special_page"))
        tap(activity, list, 5)!!.let {
            assertEquals("dashboard_list", it.getStringExtra("special_page"))
            assertEquals("combats", it.getStringExtra("dashboard_list"))
        }
        assertEquals("other", tap(activity, list, 6)!!.getStringExtra("dashboard_list"))
        assertEquals(40, tap(activity, list, 7)!!.getIntExtra("article_id", -1))

        // The toolbar's search button starts DetailActivity with special_page set to search.
        shadowOf(activity).clickMenuItem(R.id.search_button)
        assertEquals("search", shadowOf(activity).nextStartedActivity.getStringExtra("special_page"))

        // A header row that hid Telescope's name, bound again to an article whose name shows
        val header = list.adapter as DashboardHeaderFooterAdapter
        val row = header.onCreateHeaderItemViewHolder(list, 0)
        header.onBindHeaderItemViewHolder(row, 2)
        header.onBindHeaderItemViewHolder(row, 0)
        // Position 2 is the row whose name is hidden. Binding position 0 on the same holder must
        // then show the text with its top padding again, so binding has to reset both.
        assertEquals(listOf(true, true), listOf(row.textView!!.visibility == View.VISIBLE, row.textView!!.paddingTop > 0))
    }

    @Test
    fun networkErrorShowsInTheHeaderAndOptionsStillOpen() {
        TestSite.offline()
        val (activity, list) = openDashboard()
        TestSite.waitUntil { "No connection" in TestSite.texts(list) }
        // Offline, a single No connection row replaces the four promoted articles, and the four
        // options follow it.
        assertEquals(listOf("No connection", "Favourites", "Combats", "Other", "About us"), TestSite.texts(list))
        // The error row opens nothing; the options after it keep their places
        assertNull(tap(activity, list, 0))
        assertEquals("favorites", tap(activity, list, 1)!!.getStringExtra("special_page"))
        val spans = (list.layoutManager as GridLayoutManager).spanSizeLookup
        // Only the error row spans both columns. The options after it take one column each.
        assertEquals(listOf(2, 1, 1), (0..2).map { spans.getSpanSize(it) })
    }
}

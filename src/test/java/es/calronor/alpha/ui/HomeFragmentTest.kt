/*
 * Exercises the Home tab of MainActivity: the first page of posts and a tap that opens it, paging
 * on scroll, the offline warning with pull-to-refresh, and the list/grid layout switch that
 * persists across activities. home() opens MainActivity and returns the view of the main
 * NavHostFragment's primary fragment, which is the start tab. Each test chooses whether the server
 * is up before calling it.
 */
package es.calronor.alpha.ui

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.preferences.AlphaPreferencesManager
import es.calronor.alpha.model.preferences.ArticleLayout
import es.calronor.alpha.ui.activities.DetailActivity
import es.calronor.alpha.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    /**
     * Stays null in the offline test until the server is started partway through.
     */
    private var server: StubServer? = null

    @After
    fun tearDown() {
        closeActivities()
        server?.stop()
    }

    private fun home(): Pair<MainActivity, View> {
        val activity = open(MainActivity::class.java)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // primaryNavigationFragment is the destination now on screen. requireView throws if that
        // fragment has no view yet.
        return activity to host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    @Test
    fun latestPostsListedAndTapOpensTheArticle() {
        server = TestSite.start()
        val (activity, view) = home()
        val list = view.findViewById<RecyclerView>(R.id.list)
        // A view holder at position 0 means the adapter has been filled and laid out.
        TestSite.waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(10, list.adapter!!.itemCount)
        val texts = TestSite.texts(view)
        assertTrue(texts.toString(), "Open source week starts on Monday" in texts)
        // The excerpt is matched by its start only.
        assertTrue(texts.any { it.startsWith("Talks, workshops and a hackathon") })
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress_bar).visibility)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Robolectric records the Intent a tap starts. The whole Article travels parcelled under
        // the key article.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, started.component!!.className)
        assertEquals(22, started.getParcelableExtra<Article>("article")!!.id)
    }

    @Test
    fun scrollingLoadsPagesUntilTheLastOne() {
        server = TestSite.start()
        val list = home().second.findViewById<RecyclerView>(R.id.list)
        TestSite.waitUntil { list.adapter!!.itemCount == 10 }
        // scrollToEnd keeps scrolling until a round adds no rows, so every page has loaded by the
        // time it returns.
        scrollToEnd(list)
        // 10 + 10 + 2 posts; past the last page the loading footer goes away
        assertEquals(22, list.adapter!!.itemCount)
    }

    @Test
    fun networkErrorShowsTheWarningAndPullToRefreshReloads() {
        // Starting offline makes the first load fail, so the warning appears.
        TestSite.offline()
        val view = home().second
        val warning = view.findViewById<View>(R.id.network_error_warning)
        TestSite.waitUntil { warning.visibility == View.VISIBLE }

        server = TestSite.start()
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field and called in place of a pull gesture. getDeclaredField throws
        // NoSuchFieldException if the library has no such field.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestSite.waitUntil { view.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 10 }
        // A successful reload hides the warning again.
        assertEquals(View.GONE, warning.visibility)
    }

    @Test
    fun layoutSwitchIsRememberedAndChangesTheIcon() {
        server = TestSite.start()
        val (activity, _) = home()
        val menu = activity.findViewById<Toolbar>(R.id.master_toolbar).menu
        // The item exists only once the options menu has been built.
        TestSite.waitUntil { menu.findItem(R.id.layout_change_button) != null }
        val item = menu.findItem(R.id.layout_change_button)
        // createdFromResId names the drawable resource: ic_list while the layout is LIST,
        // ic_three_rows after a click stores GRID.
        assertEquals(R.drawable.ic_list, shadowOf(item.icon).createdFromResId)

        menu.performIdentifierAction(R.id.layout_change_button, 0)
        assertEquals(ArticleLayout.GRID, AlphaPreferencesManager(activity).getArticleLayoutType())
        assertEquals(R.drawable.ic_three_rows, shadowOf(item.icon).createdFromResId)

        // A new MainActivity reads the stored GRID layout, so the grid icon shows before any
        // click.
        val again = home().first.findViewById<Toolbar>(R.id.master_toolbar).menu
        TestSite.waitUntil { again.findItem(R.id.layout_change_button) != null }
        assertEquals(R.drawable.ic_three_rows, shadowOf(again.findItem(R.id.layout_change_button).icon).createdFromResId)
        again.performIdentifierAction(R.id.layout_change_button, 0)
        // A second click stores LIST again.
        assertEquals(ArticleLayout.LIST, AlphaPreferencesManager(activity).getArticleLayoutType())
    }
}

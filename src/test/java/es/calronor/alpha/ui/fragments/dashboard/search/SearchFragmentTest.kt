/*
 * Tests SearchFragment inside DetailActivity: the help text and warnings around a query, results
 * paged in as the list scrolls, an error when the server is offline, and the filter panel. That
 * panel, SearchOptionsFragment, holds type, order, author and category settings that shape the
 * next search. start() starts the server and opens the screen before each test. list, current and
 * articlesShown are getters, so each read sees the views as they are at that moment, which matters
 * once openSearch replaces detail and view.
 */
package es.calronor.alpha.ui.fragments.dashboard.search

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.ui.activities.DetailActivity
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.adapters.LoadingFooterAdapter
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
import org.robolectric.annotation.Config
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private lateinit var server: StubServer
    private lateinit var detail: DetailActivity
    private lateinit var view: View
    private val list get() = view.findViewById<RecyclerView>(R.id.list)
    private val current get() = shown(detail)!!
    /**
     * Articles only, without the loading footer: the item count of the adapter that
     * LoadingFooterAdapter wraps.
     */
    private val articlesShown get() = (list.adapter as LoadingFooterAdapter).wrappedAdapter!!.itemCount

    @Before
    fun start() {
        server = TestSite.start()
        openSearch()
    }

    private fun openSearch() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openSearch()
        // openSearch only records an Intent on main, and DetailActivity is built from it.
        detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        TestSite.waitUntil { current is SearchFragment }
        view = current.requireView()
    }

    @After
    fun stop() {
        server.stop()
    }

    private fun search(text: String) {
        // Passing true submits the query, as the search key would.
        view.findViewById<SearchView>(R.id.search_view).setQuery(text, true)
        // Returns once the progress bar is gone, which the tests take as the search being over.
        TestSite.waitUntil { view.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
    }

    /**
     * Titles of laid-out rows only, read from their text_title views.
     */
    private fun titles() = TestSite.views(list).filter { it.id == R.id.text_title }.map { (it as TextView).text.toString() }

    /**
     * isShown is true only when the view and all its ancestors are visible.
     */
    private fun visible(id: Int) = view.findViewById<View>(id).isShown

    @Test
    fun aWarningWhenNothingIsFoundThenPagesOfResultsMoreOnScroll() {
        // Before any search, the help text shows and the warning does not.
        assertEquals(listOf(true, false), listOf(visible(R.id.help_search_text), visible(R.id.error_warning)))
        search("zzz")
        // zzz finds nothing: the list is empty, and the warning shows together with the help text.
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(listOf(true, true), listOf(visible(R.id.error_warning), visible(R.id.help_search_text)))
        assertEquals(listOf("No results", "Try other words or change the filters"), TestSite.texts(view.findViewById(R.id.error_warning)))

        // "the" is in 21 posts: pages of 10, 10 and 1, newest first
        search("the")
        TestSite.waitUntil { list.adapter!!.itemCount == 11 } // 10 results and the loading footer
        assertEquals("Open source week starts on Monday", titles().first())
        for (expected in listOf(20, 21)) {
            // Each scroll to the last row loads one more page, taking the count from 10 to 20,
            // then to 21.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            TestSite.waitUntil { articlesShown == expected }
        }
        TestSite.waitUntil { list.adapter!!.itemCount == 21 } // no footer after the last page
        assertEquals("New year in the newsroom", titles().last())
        assertEquals(false, visible(R.id.help_search_text))

        // Position 20 holds the 21st and oldest result.
        list.findViewHolderForAdapterPosition(20)!!.itemView.performClick()
        TestSite.waitUntil { current is ArticleFragment }
        val toolbar = current.requireView().findViewById<Toolbar>(R.id.fragment_toolbar)
        TestSite.waitUntil { toolbar.title == "New year in the newsroom" }
        // Back returns from the article to the search screen within the same activity.
        detail.onBackPressedDispatcher.onBackPressed()
        TestSite.waitUntil { current is SearchFragment }
    }

    @Test
    fun aSavedAuthorNoLongerListedIsLeftOutAndAFailedSearchShowsAnError() {
        // Saves author ids 99 and 3 before reopening the screen. Only 3 is among the users the
        // server lists, so the summary names that author alone.
        PreferenceManager.getDefaultSharedPreferences(detail).edit().putStringSet("authorsPicker", setOf("99", "3")).commit()
        openSearch()
        val options = current.childFragmentManager.findFragmentById(R.id.fragment_view) as SearchOptionsFragment
        val authors = options.findPreference<MultiSelectListPreference>("authorsPicker")!!
        TestSite.waitUntil { authors.entries.isNotEmpty() }
        assertEquals("Marta Ruiz", authors.summary)

        TestSite.offline()
        search("the")
        // With the server offline, the search shows no articles, and the warning's first text is
        // Error.
        assertEquals(listOf(0, true), listOf(articlesShown, visible(R.id.error_warning)))
        assertEquals("Error", TestSite.texts(view.findViewById(R.id.error_warning)).first())
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun filterPanelSetsTypeOrderAuthorsAndCategoriesOfTheSearch() {
        // The filter button shows the options panel in fragment_view and hides both the list and
        // the help text.
        view.findViewById<Toolbar>(R.id.fragment_toolbar).menu.performIdentifierAction(R.id.filter_button, 0)
        assertEquals(listOf(true, false, false), listOf(visible(R.id.fragment_view), visible(R.id.list), visible(R.id.help_search_text)))
        val options = current.childFragmentManager.findFragmentById(R.id.fragment_view) as SearchOptionsFragment
        val type = options.findPreference<ListPreference>("searchObjectsTypes")!!
        val authors = options.findPreference<MultiSelectListPreference>("authorsPicker")!!
        val categories = options.findPreference<MultiSelectListPreference>("categoriesPicker")!!
        val sections = listOf("generalOptions", "postOptions", "articleOptions").map { options.findPreference<Preference>(it)!! }
        // A lambda, so each call reads the three sections' visibility at that moment.
        val visibleSections = { sections.map { it.isVisible } }

        // Pickers list what the API's users and categories give
        TestSite.waitUntil { authors.entries.isNotEmpty() && categories.entries.isNotEmpty() }
        assertEquals(listOf("Ana García", "Editorial Team", "Luis Pérez", "Marta Ruiz"), authors.entries.map { it.toString() })
        assertEquals(listOf("Culture", "Science", "Sports", "Technology"), categories.entries.map { it.toString() })

        // Content type: posts (default), pages, or both as "article"
        assertEquals(listOf(true, true, false), visibleSections())
        val results = listOf("page", "article", "post").map { value ->
            if (type.callChangeListener(value)) type.value = value
            val sectionsShown = visibleSections()
            search("about")
            "$sectionsShown ${titles()}"
        }
        // page shows only the general section and finds About us. article, meaning posts and
        // pages, shows only the article section and finds all three. post shows the general and
        // post sections and leaves the page out.
        assertEquals(
            listOf(
                "[true, false, false] [About us]",
                "[false, false, true] [About us, Open source week starts on Monday, The library starts a reading club]",
                "[true, true, false] [Open source week starts on Monday, The library starts a reading club]"
            ),
            results
        )

        // Ascending order by title, one author and one category
        view.findViewById<Toolbar>(R.id.fragment_toolbar).menu.performIdentifierAction(R.id.filter_button, 0)
        val order = options.findPreference<SwitchPreferenceCompat>("switchOrder")!!
        assertEquals("Descending", order.summary)
        // A click flips the switch, and the summary changes from Descending to Ascending.
        order.performClick()
        assertEquals("Ascending", order.summary)
        options.findPreference<ListPreference>("listOrderTypes")!!.value = "title"
        for ((picker, ids) in listOf(authors to setOf("3"), categories to setOf("4"))) {
            // Author 3 and category 4 go through the change listener, as the type did above.
            if (picker.callChangeListener(ids)) picker.values = ids
        }
        assertEquals(listOf("Marta Ruiz", "Science"), listOf(authors.summary, categories.summary))
        // e matches many articles. Only those by Marta Ruiz in Science remain, sorted by title
        // from A upward.
        search("e")
        assertEquals(
            listOf("A guide to the winter sky", "A solar eclipse is coming", "New telescope sees first light",
                "Rover finds signs of ice", "Science fair winners"),
            titles()
        )
    }
}

/*
 * Checks the author and category screens reached from article 22, and the paging of their view
 * models. It runs on a copy of the sample site where every post has the same author, two
 * categories and two tags. setUp rewrites posts.json in a temporary folder before starting the
 * server on it; tearDown closes activities, stops the server and deletes the folder.
 * openFromArticle holds the checks the three screens share: the header, full paging, the progress
 * bar, the share link and the card layout.
 */
package es.calronor.alpha.ui

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonParser
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author
import es.calronor.alpha.model.Category
import es.calronor.alpha.ui.activities.DetailActivity
import es.calronor.alpha.ui.adapters.ArticleListAdapter
import es.calronor.alpha.ui.fragments.article.ArticleFragment
import es.calronor.alpha.ui.fragments.author.AuthorFragment
import es.calronor.alpha.ui.fragments.author.AuthorViewModel
import es.calronor.alpha.ui.fragments.category.CategoryFragment
import es.calronor.alpha.ui.fragments.category.CategoryViewModel
import java.io.File
import java.nio.file.Files
import kotlin.reflect.KClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AuthorCategoryFragmentTest {
    private lateinit var data: File
    private lateinit var server: StubServer

    /** The sample site with every post by Ana García, in Technology and Culture, tagged Open source and Events: 22 posts each. */
    @Before
    fun setUp() {
        // A copy, so the edits below leave the sample data untouched.
        data = Files.createTempDirectory("site").toFile()
        TestSite.sampleData.copyRecursively(data)
        val posts = JsonParser.parseString(File(data, "posts.json").readText()).asJsonArray
        for (post in posts.map { it.asJsonObject }) {
            // Every post gets the same ids, so a list filtered by any of them returns all 22
            // posts.
            post.addProperty("author", 1)
            post.add("categories", JsonParser.parseString("[1, 2]"))
            post.add("tags", JsonParser.parseString("[10, 13]"))
        }
        File(data, "posts.json").writeText(posts.toString())
        server = TestSite.start(data)
    }

    @After
    fun tearDown() {
        closeActivities()
        server.stop()
        data.deleteRecursively()
    }

    /** From article 22, taps [view] of its screen, then checks the header, all pages of posts and the shared link. */
    private fun openFromArticle(type: KClass<out Fragment>, tap: (View) -> View, title: String, description: String, link: String): DetailActivity {
        val activity = detailActivity("article_id" to 22)
        // Two tag chips on the article screen mean the view about to be tapped is in place.
        TestSite.waitUntil { (shown(activity) as? ArticleFragment)?.view?.findViewById<RecyclerView>(R.id.tag_list)?.childCount == 2 }
        tap(shown(activity)!!.requireView()).performClick()
        // Waits for the expected screen type with its view created.
        TestSite.waitUntil { type.isInstance(shown(activity)) && shown(activity)!!.view != null }
        val view = shown(activity)!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.list)
        // More than 10 items means the header and at least the first page of ten are listed.
        TestSite.waitUntil { list.adapter!!.itemCount > 10 }
        val toolbar = view.findViewById<Toolbar>(R.id.fragment_toolbar)
        assertEquals(title, toolbar.title.toString())
        assertTrue(TestSite.texts(list).toString(), description in TestSite.texts(list))
        // After scrolling to the end, the count of 23 below shows every page was loaded.
        scrollToEnd(list)
        // the header and 10 + 10 + 2 posts, without the loading footer
        assertEquals(23, list.adapter!!.itemCount)
        // Once the last page is reached, the progress bar must be hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress_bar).visibility)

        toolbar.menu.performIdentifierAction(R.id.share_button, 0)
        // Takes the send intent from inside the chooser; its text must be the screen's own link.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT))

        // The list's layout switched later reaches the rows shown
        ((list.adapter as AbstractHeaderFooterWrapperAdapter<*, *>).wrappedAdapter as ArticleListAdapter).useCards = true
        // The first child turns into a card once the rows are bound again.
        TestSite.waitUntil { list.getChildAt(0) is MaterialCardView }
        return activity
    }

    /** A view recreated while its first page was in flight asks for it again: the page is kept once. */
    @Test
    fun aFirstPageAskedTwiceIsKeptOnce() {
        val author = AuthorViewModel()
        author.processArguments(bundleOf("author" to Author(1)))
        val category = CategoryViewModel()
        category.processArguments(bundleOf("category" to Category(1)))
        // Waits until the category has loaded before any posts are asked for.
        TestSite.waitUntil { category.category.value != null }
        val replies = mutableListOf<Int>()
        // Each view model is asked twice for its first page before any reply comes, and all four
        // replies are awaited.
        repeat(2) {
            author.getPosts({ replies += it.size })
            category.getPosts({ replies += it.size })
        }
        TestSite.waitUntil { replies.size == 4 }
        // Each list holds the first page once: ids 22 down to 13, which is ten posts, not twenty.
        assertEquals(List(2) { (22 downTo 13).toList() }, listOf(author.articles, category.articles).map { list -> list.map { it.id } })
    }

    @Test
    fun authorFromTheArticleBar() {
        openFromArticle(AuthorFragment::class, { it.findViewById(R.id.article_detail_bar) }, "Ana García",
            "Technology editor. Writes about open source and the people behind it.", "https://news-portal.example/author/ana-garcia/")
    }

    @Test
    fun categoryFromItsChipAndTapOpensAPost() {
        // The first category chip is Technology, whose header and link are checked.
        val activity = openFromArticle(CategoryFragment::class, { it.findViewById<RecyclerView>(R.id.category_list).getChildAt(0) },
            "Technology", "Software, gadgets and the web.", "https://news-portal.example/category/technology/")
        val list = shown(activity)!!.requireView().findViewById<RecyclerView>(R.id.list)
        // Back to the top, where adapter position 1 is the first post, after the header at
        // position 0.
        list.scrollToPosition(0)
        TestSite.waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        // Tapping the newest post, id 22, must navigate to the article screen with that Article as
        // its argument.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val nav = detailNav(activity)
        TestSite.waitUntil { nav.currentDestination!!.id == R.id.articleFragment }
        assertEquals(22, nav.currentBackStackEntry!!.arguments!!.getParcelable<Article>("article")!!.id)
    }

    @Test
    fun tagFromItsChip() {
        openFromArticle(CategoryFragment::class, { it.findViewById<RecyclerView>(R.id.tag_list).getChildAt(0) },
            "Open source", "Free software projects and communities.", "https://news-portal.example/tag/open-source/")
    }
}

/*
 * Hosts one detail page chosen from the extras of the launching Intent: an Article object, an
 * article id, an Author, or one of five special page names. onCreate reads the extras and decides
 * whether any of them names content. Only then does it take the NavController from the
 * nav_detail_fragment host. On a fresh start it sets the detail_navigation graph and navigates
 * from the placeholder with the matching action and a Bundle of arguments. Back presses go through
 * customGoBackPressed, which closes the activity instead of returning to the placeholder.
 */
package es.calronor.alpha.ui.activities

import android.os.Bundle
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import es.calronor.alpha.R
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author

class DetailActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener {

    /**
     * Null when the Intent named no content; customGoBackPressed then simply finishes.
     */
    private var navController: NavController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check which data has been sent
        val article = intent.getParcelableExtra<Article>("article")
        // -1 marks that no id was sent, so an id of -1 can't be opened this way.
        val articleId = intent.getIntExtra("article_id", -1)
        val author = intent.getParcelableExtra<Author>("author")
        val specialPage = intent.getStringExtra("special_page")

        // Any other special_page value, or no extras at all, leaves hasContent false.
        val hasContent = article != null || articleId != -1
                || author != null
                || specialPage == "favorites"
                || specialPage == "dashboard_list"
                || specialPage == "search"
                || specialPage == "licenses"
                || specialPage == "contact"

        setContentView(R.layout.activity_detail)

        // Only set up navigation when the Intent asks for something to show
        if (hasContent) {
            // When hasContent is false navController stays null, so every ?. navigation call below
            // is skipped and only the layout is shown.
            val fragment =
                supportFragmentManager.findFragmentById(R.id.nav_detail_fragment)
                        as NavHostFragment
            navController = fragment.navController
        }

        // Replaces the default back handling with customGoBackPressed for the life of the
        // activity.
        onBackPressedDispatcher.addCallback(this) {
            customGoBackPressed()
        }

        val bundle = Bundle()
        // Try to open an article with the parceled Article object
        if (article != null) {
            bundle.putParcelable("article", article)

            // On recreation the NavHostFragment restores its own back stack, so setting the graph
            // and navigating again would push a second copy of the page.
            if (savedInstanceState == null) {
                navController?.setGraph(R.navigation.detail_navigation)
                navController?.navigate(R.id.action_placeholderFragment_to_articleFragment, bundle)
            }
        }

        // Try to open an article with the article id passed as an Integer
        if (articleId != -1) {
            bundle.putInt("article_id", articleId)

            if (savedInstanceState == null) {
                navController?.setGraph(R.navigation.detail_navigation)
                navController?.navigate(R.id.action_placeholderFragment_to_articleFragment, bundle)
            }
        }

        // Try to open an author with the parceled Author object
        if (author != null) {
            bundle.putParcelable("author", author)

            if (savedInstanceState == null) {
                // Only this branch also passes the bundle as the graph's start arguments.
                navController?.setGraph(R.navigation.detail_navigation, bundle)
                navController?.navigate(R.id.action_placeholderFragment_to_authorFragment, bundle)
            }
        }

        // Try to open favorites fragment
        if (specialPage == "favorites") {
            if (savedInstanceState == null) {
                navController?.setGraph(R.navigation.detail_navigation)
                navController?.navigate(R.id.action_placeholderFragment_to_favoritesFragment)
            }
        }

        // Try to open dashboard list fragment
        if (specialPage == "dashboard_list") {
            if (savedInstanceState == null) {
                // Example: openCombats in MainActivity sends "combats", which is forwarded to the
                // category page; a missing value leaves the key out of the bundle.
                val arg = intent.getStringExtra("dashboard_list")
                if (arg != null) bundle.putString("dashboard_list", arg)

                navController?.setGraph(R.navigation.detail_navigation)
                navController?.navigate(R.id.action_placeholderFragment_to_dashboardCategoryFragment, bundle)
            }
        }

        // Try to open search fragment
        if (specialPage == "search") {
            if (savedInstanceState == null) {
                navController?.setGraph(R.navigation.detail_navigation)
                navController?.navigate(R.id.action_placeholderFragment_to_searchFragment)
            }
        }

        // Try to open licenses fragment
        if (specialPage == "licenses") {
            if (savedInstanceState == null) {
                navController?.setGraph(R.navigation.detail_navigation)
                navController?.navigate(R.id.action_placeholderFragment_to_licensesFragment)
            }
        }

        // Try to open contact fragment
        if (specialPage == "contact") {
            if (savedInstanceState == null) {
                // The toolbar flag defaults to false when the Intent doesn't carry it.
                bundle.putBoolean(
                    "show_toolbar",
                    intent.getBooleanExtra("show_toolbar", false)
                )
                navController?.setGraph(R.navigation.detail_navigation)
                navController?.navigate(R.id.action_placeholderFragment_to_aboutUsFragment, bundle)
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onBackStackChanged() {
        shouldDisplayHomeUp()
    }

    /**
     * Example: with two back stack entries the Up arrow shows; with zero it is hidden.
     */
    private fun shouldDisplayHomeUp() {
        // Enable Up button only if there are entries in the back stack
        (supportFragmentManager.backStackEntryCount > 0).let {
            supportActionBar?.setDisplayHomeAsUpEnabled(it)
        }
    }

    // This method is called when the up button is pressed. Pop the back stack.
    override fun onSupportNavigateUp(): Boolean {
        // Up is treated as back, which reaches customGoBackPressed through the dispatcher callback
        // registered in onCreate.
        super.onBackPressed()
        return true
    }

    /**
     * Destinations are matched by label against the PlaceholderFragmentLabel string. Example: with
     * placeholder → article on the stack, the previous entry is the placeholder, so back finishes
     * at once. With placeholder → article → author, navigateUp returns to the article and the
     * activity stays open.
     */
    private fun customGoBackPressed() {
        // Without a controller there is nothing to pop, so the activity closes.
        if (navController == null) finish()

        navController?.let { navController ->
            navController.previousBackStackEntry?.let {
                if (it.destination.label == resources.getString(R.string.PlaceholderFragmentLabel)) {
                    finish()
                    return
                }
            }

            // navigateUp returns false when nothing can be popped. If it succeeds but lands on the
            // placeholder, the activity closes too.
            if (!navController.navigateUp()) {
                finish()
            } else {
                navController.currentDestination?.let { currentDestination ->
                    if (currentDestination.label == resources.getString(R.string.PlaceholderFragmentLabel)) {
                        finish()
                    }
                }
            }
        }
    }
}

/*
 * Main screen with bottom navigation over a master NavHostFragment, plus a second detail pane when
 * the layout includes a nav_detail_fragment container. onCreate detects that pane to set twoPane
 * and wires the toolbar and bottom bar to the master NavController. In two-pane mode it also
 * installs a back handler that pops the detail pane first. The public open* methods are the entry
 * points for showing content. In two-pane mode each resets the detail pane to its placeholder and
 * navigates there with a Bundle; otherwise each starts DetailActivity with the Intent extras that
 * DetailActivity reads to pick the same page.
 */
package es.calronor.alpha.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.calronor.alpha.R
import es.calronor.alpha.databinding.ActivityMainBinding
import es.calronor.alpha.model.Article

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Controller of the detail pane; non-null exactly when twoPane is true.
     */
    private var detailContainer: NavController? = null
    private var twoPane: Boolean = false
    /**
     * Controller of the master pane, assigned in onCreate and used by the back handler once the
     * detail pane has nothing left to pop.
     */
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        val rootView = binding.root
        setContentView(rootView)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // The detail container exists only in layouts that provide it, so its presence decides
        // between two-pane and single-pane behaviour.
        if (findViewById<View?>(R.id.nav_detail_fragment) != null) {
            val fragment = supportFragmentManager.findFragmentById(R.id.nav_detail_fragment) as NavHostFragment
            detailContainer = fragment.navController
        }

        if (detailContainer != null) {
            twoPane = true
        }

        if (twoPane) {
            // In single-pane mode the default back handling is kept.
            onBackPressedDispatcher.addCallback(this) {
                customGoBackPressed()
            }
        }

        val fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = fragment.navController

        // Destinations in this set are treated as top level and show no Up arrow in the toolbar.
        val topLevelFragments = setOf(
            R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_contact, R.id.navigation_settings
        )

        val appBarConfiguration = AppBarConfiguration.Builder(
            topLevelFragments
        )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        setSupportActionBar(binding.masterToolbar)
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        // An empty reselect listener makes tapping the current tab do nothing, instead of
        // navigating to that tab's destination again.
        navView.setOnNavigationItemReselectedListener { }
    }

    // This method is called when the up button is pressed. Pop the back stack.
    override fun onSupportNavigateUp(): Boolean {
        // Up is sent through the back dispatcher, so in two-pane mode it reaches
        // customGoBackPressed.
        super.onBackPressed()
        return false
    }

    /**
     * The detail pane pops first; when it has nothing to pop, the master pane navigates up; when
     * neither moves, the activity finishes. Example: the first back press removes an article
     * opened in the detail pane, and a later one moves the master pane.
     */
    private fun customGoBackPressed() {
        detailContainer?.let {
            if (!it.navigateUp()) {
                if (!navController.navigateUp()) {
                    finish()
                }
            }
        }
    }

    fun openArticle(article: Article) {
        if (twoPane) {
            val arg = Bundle()
            arg.putParcelable("article", article)

            // Popping back to the placeholder while keeping it (inclusive false) makes each opened
            // page replace the previous one in the pane rather than stack above it.
            detailContainer?.popBackStack(R.id.placeholderFragment, false)
            detailContainer?.navigate(R.id.action_placeholderFragment_to_articleFragment, arg)
        } else {
            // The extra keys match what DetailActivity reads: "article" holds the parceled
            // Article.
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("article", article)
            startActivity(intent)
        }
    }

    /**
     * Works like the Article overload but passes only the id, under "article_id"; DetailActivity
     * treats -1 as no id.
     */
    fun openArticle(id: Int) {
        if (twoPane) {
            val arg = Bundle()
            arg.putInt("article_id", id)

            detailContainer?.popBackStack(R.id.placeholderFragment, false)
            detailContainer?.navigate(R.id.action_placeholderFragment_to_articleFragment, arg)
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("article_id", id)
            startActivity(intent)
        }
    }

    fun openFavorites() {
        if (twoPane) {
            detailContainer?.popBackStack(R.id.placeholderFragment, false)
            detailContainer?.navigate(R.id.action_placeholderFragment_to_favoritesFragment)
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("special_page", "favorites")
            startActivity(intent)
        }
    }

    /**
     * Combats and the other page share one category destination and differ only in the
     * "dashboard_list" string: "combats" here, "other" in openOtherPage.
     */
    fun openCombats() {
        if (twoPane) {
            val arg = Bundle()
            arg.putString("dashboard_list", "combats")

            detailContainer?.popBackStack(R.id.placeholderFragment, false)
            detailContainer?.navigate(R.id.action_placeholderFragment_to_dashboardCategoryFragment, arg)
        } else {
            // special_page selects the category branch in DetailActivity, and dashboard_list is
            // forwarded to the page as its argument.
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("special_page", "dashboard_list")
            intent.putExtra("dashboard_list", "combats")
            startActivity(intent)
        }
    }

    fun openOtherPage() {
        if (twoPane) {
            val arg = Bundle()
            arg.putString("dashboard_list", "other")

            detailContainer?.popBackStack(R.id.placeholderFragment, false)
            detailContainer?.navigate(R.id.action_placeholderFragment_to_dashboardCategoryFragment, arg)
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("special_page", "dashboard_list")
            intent.putExtra("dashboard_list", "other")
            startActivity(intent)
        }
    }

    /**
     * The search, favorites and licenses pages take no arguments, so only the action is used.
     */
    fun openSearch() {
        if (twoPane) {
            detailContainer?.popBackStack(R.id.placeholderFragment, false)
            detailContainer?.navigate(R.id.action_placeholderFragment_to_searchFragment)
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("special_page", "search")
            startActivity(intent)
        }
    }

    fun openLicenses() {
        if (twoPane) {
            detailContainer?.popBackStack(R.id.placeholderFragment, false)
            detailContainer?.navigate(R.id.action_placeholderFragment_to_licensesFragment)
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("special_page", "licenses")
            startActivity(intent)
        }
    }

    fun openContact() {
        if (twoPane) {
            val arg = Bundle()
            // The contact page always gets show_toolbar true from here, in both modes.
            arg.putBoolean("show_toolbar", true)

            detailContainer?.popBackStack(R.id.placeholderFragment, false)
            detailContainer?.navigate(R.id.action_placeholderFragment_to_aboutUsFragment, arg)
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("special_page", "contact")
            intent.putExtra("show_toolbar", true)
            startActivity(intent)
        }
    }
}

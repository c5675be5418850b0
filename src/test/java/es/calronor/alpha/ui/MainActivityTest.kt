/*
 * Checks MainActivity and AlphaApplication at start: the contact phone, an empty favourites list,
 * a dark theme taken from preferences, and the bottom tabs with the toolbar title each one sets.
 * On a w800dp screen it also checks that an article opens in the side detail pane instead of in a
 * new activity.
 */
package es.calronor.alpha.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.database.AlphaDatabaseManager
import es.calronor.alpha.model.preferences.AlphaPreferencesManager
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.fragments.aboutUs.AboutUsFragment
import es.calronor.alpha.ui.fragments.article.ArticleFragment
import es.calronor.alpha.ui.fragments.dashboard.DashboardFragment
import es.calronor.alpha.ui.fragments.home.HomeFragment
import es.calronor.alpha.ui.fragments.settings.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var server: StubServer? = null

    @After
    fun tearDown() {
        closeActivities()
        server?.stop()
        // setDefaultNightMode changes AppCompat's process-wide default, so it is reset here, or
        // later tests would start in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    @Test
    fun startShowsToolbarAndTabsThatSwitch() {
        server = TestSite.start()
        val app = RuntimeEnvironment.getApplication() as AlphaApplication
        assertEquals("600 123 456", AlphaPreferencesManager(app).getContactPhone())
        assertTrue(AlphaDatabaseManager.getFavoritesList().isEmpty())
        // commit() writes synchronously, so overrideThemeMode reads "dark" on the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme_mode_selected", "dark").commit()
        app.overrideThemeMode()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        val activity = open(MainActivity::class.java)
        assertNotNull(activity.supportActionBar)
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // The tab titles in menu order. The expected list below indexes the tabs the same way.
        assertEquals(listOf("Home", "Dashboard", "Contact", "Settings"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Five steps over four tabs: i % 4 maps step 4 back to tab 0, so Home is selected again
        // after Settings.
        val expected = listOf(HomeFragment::class, DashboardFragment::class, AboutUsFragment::class, SettingsFragment::class, HomeFragment::class)
        for ((i, type) in expected.withIndex()) {
            nav.selectedItemId = nav.menu.getItem(i % 4).itemId
            TestSite.waitUntil { type.isInstance(host.childFragmentManager.primaryNavigationFragment) }
            // Each tab sets the action bar title to its menu title.
            assertEquals(nav.menu.getItem(i % 4).title.toString(), activity.supportActionBar!!.title.toString())
        }
        // The default narrow layout has no detail pane.
        assertNull(activity.findViewById(R.id.nav_detail_fragment))
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun wideScreenOpensDetailsInThePaneAndBackEmptiesItFirst() {
        server = TestSite.start()
        val activity = open(MainActivity::class.java)
        activity.openArticle(22)
        TestSite.waitUntil { (shown(activity) as? ArticleFragment)?.view?.let { "Open source week starts on Monday" in TestSite.texts(it) } == true }
        assertEquals(22, detailNav(activity).currentBackStackEntry!!.arguments!!.getInt("article_id"))
        // No activity was started, so the article stayed in the pane.
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.onBackPressedDispatcher.onBackPressed()
        // The first back press pops the article and leaves the placeholder without finishing. Only
        // the second back press finishes.
        TestSite.waitUntil { detailNav(activity).currentDestination!!.id == R.id.placeholderFragment }
        assertTrue(!activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

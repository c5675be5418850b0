/*
 * Runs MainActivity under Robolectric with no server, opens the Settings tab through the bottom
 * navigation and checks what each preference does. Link entries are checked by the intents they
 * start, the cache entry by its summary, dialog and files, and the theme entry by the process-wide
 * night mode and its icon. Because a theme change recreates the activity, the activity is always
 * read through the controller, and the preferences fragment is looked up again for each check. The
 * night mode is static state, so it is reset after every test.
 */
package es.calronor.alpha.ui.fragments.settings

import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.ui.activities.DetailActivity
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.extensions.cacheSize
import es.calronor.alpha.ui.extensions.deleteCache
import es.calronor.alpha.ui.fragments.aboutUs.LicensesFragment
import es.calronor.alpha.ui.shown
import java.io.File
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get() // a theme change recreates the activity

    @Before
    fun start() {
        TestSite.offline() // Home, the first tab, needs no server here
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun resetTheme() {
        // setDefaultNightMode is static and shared by the whole JVM, so the theme test's last
        // choice would otherwise carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    /** The preferences of the Settings tab as the bottom navigation opens it. */
    private fun settings(): PreferenceFragmentCompat {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        // The nav host's primary navigation fragment is the tab currently shown; it is looked up
        // on each call because it changes while navigation completes.
        val tab = { main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment }
        // Also waits for the view, because the logo check and the child fragment lookup below both
        // need it.
        TestSite.waitUntil { tab() is SettingsFragment && tab()!!.view != null }
        val settings = tab()!!
        assertTrue(settings.requireView().findViewById<View>(R.id.logo).isShown)
        return settings.childFragmentManager.findFragmentById(R.id.fragment_view) as PreferenceFragmentCompat
    }

    /**
     * nextStartedActivity removes the intent it returns, so each tap reads only the activity that
     * its own click started.
     */
    private fun PreferenceFragmentCompat.tap(key: String): Intent {
        findPreference<Preference>(key)!!.performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun eachEntryOpensWhatItNamesAndVersionShows() {
        val links = settings()
        assertEquals("2.0.3", links.findPreference<Preference>("version")!!.summary)
        links.tap("contact").let {
            assertEquals("contact", it.getStringExtra("special_page"))
            assertEquals(true, it.getBooleanExtra("show_toolbar", false))
        }
        // A default of -1 makes the check fail if the intent carries no article_id.
        assertEquals(5373, links.tap("legal").getIntExtra("article_id", -1))
        links.tap("share").let { chooser ->
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The share entry starts a chooser, and the actual ACTION_SEND intent travels inside
            // it as EXTRA_INTENT.
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(send.action, send.type))
            assertEquals(main.getString(R.string.app_google_play_link), send.getStringExtra(Intent.EXTRA_TEXT))
        }

        // Licences: assets/licenses.html in a WebView of DetailActivity
        val detail = Robolectric.buildActivity(DetailActivity::class.java, links.tap("licenses")).setup().get()
        TestSite.waitUntil { shown(detail) is LicensesFragment }
        val webView = shown(detail)!!.requireView().findViewById<WebView>(R.id.web_view)
        // Robolectric renders no page, so the shadow's last loaded URL is the only evidence of
        // what the WebView was given.
        assertEquals("file:///android_asset/licenses.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(main.assets.open("licenses.html").bufferedReader().readText().contains("Glide"))
    }

    @Test
    fun cacheSizeShowsAndItsDialogDeletesIt() {
        // Written before the tab opens, so the summary computed on opening cannot be "0 B".
        File(main.cacheDir, "cached.bin").writeBytes(ByteArray(4096))
        val links = settings()
        val cache = links.findPreference<Preference>("cache")!!
        assertNotEquals("0 B", cache.summary)
        cache.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's message embeds the same size text that the preference summary shows.
        assertEquals("The cache takes ${cache.summary}. Do you want to delete it?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits because the summary only changes back to "0 B" after the deletion has run.
        TestSite.waitUntil { cache.summary == "0 B" }
        assertEquals(false, File(main.cacheDir, "cached.bin").exists())

        // A second storage volume that is unmounted gives a null external cache folder
        val unmounted = object : ContextWrapper(main) {
            // Mimics a second, unmounted volume; the lines below check that cacheSize and
            // deleteCache still count and delete with a null entry in this array.
            override fun getExternalCacheDirs(): Array<File?> = arrayOf(main.externalCacheDir, null)
        }
        // Recreates the cache folder in case the deletion above removed it.
        File(main.cacheDir.apply { mkdirs() }, "cached.bin").writeBytes(ByteArray(4096))
        // At least 4096 and not exactly, because other files may also be in the cache.
        assertEquals(true, unmounted.cacheSize() >= 4096)
        unmounted.deleteCache()
        assertEquals(false, File(main.cacheDir, "cached.bin").exists())
    }

    @Test
    fun themeChoiceIsAppliedAndItsIconFollows() {
        val expected = mapOf(
            "dark" to (AppCompatDelegate.MODE_NIGHT_YES to R.drawable.ic_dark_mode),
            "light" to (AppCompatDelegate.MODE_NIGHT_NO to R.drawable.ic_light_mode),
            "automatic" to (AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM to R.drawable.ic_phone)
        )
        // Activities that earlier tests in this JVM left open would be recreated as well: only this one stays registered
        val delegates = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        (delegates.get(null) as MutableCollection<*>).retainAll { (it as WeakReference<*>).get() === main.delegate }
        // Each pass opens Settings again, because applying a theme recreates the activity and its
        // fragments.
        for ((value, modeAndIcon) in expected) {
            val theme = settings().findPreference<Preference>("theme_mode_selected")!!
            // Runs the app's change listener and stores the value only when the listener accepts
            // it, which is how a ListPreference handles a choice from its dialog.
            if (theme.callChangeListener(value)) (theme as ListPreference).value = value
            // createdFromResId shows which drawable resource the listener gave the preference as
            // its icon.
            assertEquals(modeAndIcon, AppCompatDelegate.getDefaultNightMode() to shadowOf(theme.icon).createdFromResId)
        }
    }
}

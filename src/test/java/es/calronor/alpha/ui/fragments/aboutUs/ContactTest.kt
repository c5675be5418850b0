/*
 * Tests the Contact screen, an AboutUsFragment with a nested LinksFragment, in two places: as a
 * bottom tab of MainActivity, and inside DetailActivity when opened through openContact. It checks
 * the logo, the phone preference filled from Firebase Remote Config, the dial URI a tap on the
 * phone starts, and the phone being hidden when Remote Config has no value. start() runs before
 * each test and leaves main on its Home tab.
 */
package es.calronor.alpha.ui.fragments.aboutUs

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import es.calronor.alpha.R
import es.calronor.alpha.TestSite
import es.calronor.alpha.ui.activities.DetailActivity
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.fragments.aboutUs.links.LinksFragment
import es.calronor.alpha.ui.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactTest {
    /**
     * Set by start() before each test. contactTab and the openContact test both build on it.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        TestSite.offline() // Home, the first tab, needs no server here
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The Contact tab as the bottom navigation opens it. */
    private fun contactTab(): Fragment {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_contact
        // The tab fragments live in the child manager of the main NavHostFragment.
        val tabs = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        TestSite.waitUntil { tabs.primaryNavigationFragment is AboutUsFragment }
        return tabs.primaryNavigationFragment!!
    }

    private fun phoneOf(contact: Fragment) =
        (contact.childFragmentManager.findFragmentById(R.id.fragment_view) as LinksFragment).findPreference<Preference>("phone")!!

    /**
     * Registers in Robolectric's package manager an activity resolving ACTION_VIEW for exactly
     * this URI, so a start for that URI finds a handler.
     */
    private fun dialerFor(uri: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer" } }
    )

    @Test
    fun contactTabShowsLogoAndThePhoneFromRemoteConfigAndDialsIt() {
        val contact = contactTab()
        val view = contact.requireView()
        // As a tab, the fragment's own toolbar is gone. The last test checks the opposite case in
        // DetailActivity.
        assertEquals(View.GONE, view.findViewById<View>(R.id.fragment_toolbar).visibility)
        assertTrue(view.findViewById<View>(R.id.logo).isShown)
        // The number shows with its spaces, "600 123 456", once it arrives.
        TestSite.waitUntil { "600 123 456" in TestSite.texts(view) }
        assertTrue(TestSite.texts(view).containsAll(listOf("Contact", "Phone")))

        // Only tel: can be handled: telprompt: fails and tel: follows, without the spaces
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        dialerFor("tel:600123456")
        phoneOf(contact).performClick()
        // "600 123 456" becomes tel:600123456.
        assertEquals("tel:600123456", shadowOf(main).nextStartedActivity.dataString)
        // A dialer for telprompt: gets it first
        dialerFor("telprompt:600123456")
        phoneOf(contact).performClick()
        assertEquals("telprompt:600123456", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun emptyPhoneIsHidden() {
        // Remote config without a contact_phone value
        val defaults = Firebase.remoteConfig.javaClass.getDeclaredField("defaults").apply { isAccessible = true }
        (defaults.get(Firebase.remoteConfig) as MutableMap<*, *>).remove("contact_phone")
        val contact = contactTab()
        // The phone preference is hidden, and its Phone label is absent from the view.
        assertEquals(false, phoneOf(contact).isVisible)
        assertTrue("Phone" !in TestSite.texts(contact.requireView()))
    }

    @Test
    fun contactOpenedFromSettingsShowsItsToolbar() {
        main.openContact()
        // openContact only records an Intent on main. DetailActivity is built from that Intent to
        // follow it.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        TestSite.waitUntil { shown(detail) is AboutUsFragment }
        val toolbar = shown(detail)!!.requireView().findViewById<Toolbar>(R.id.fragment_toolbar)
        // Inside DetailActivity the toolbar is shown and titled Contact.
        assertEquals(listOf(true, "Contact"), listOf(toolbar.isShown, toolbar.title))
    }
}

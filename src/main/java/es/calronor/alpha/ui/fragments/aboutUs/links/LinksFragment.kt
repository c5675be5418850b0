/*
 * Builds the links screen from an XML preference resource and shows the stored contact phone as a
 * tappable entry. onCreatePreferences looks up the contact category and phone preference, then
 * refreshContactInfo fills the phone entry from AlphaPreferencesManager. A tap re-reads the
 * number, strips spaces and tries a telprompt URI, falling back to tel; failures are recorded to
 * Crashlytics instead of crashing.
 */
package es.calronor.alpha.ui.fragments.aboutUs.links

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import es.calronor.alpha.R
import es.calronor.alpha.model.preferences.AlphaPreferencesManager

class LinksFragment : PreferenceFragmentCompat() {

    private var contactCategory: PreferenceCategory? = null
    private var phoneButton: Preference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_links, rootKey)

        contactCategory = findPreference("contact_links")
        phoneButton = findPreference("phone")

        refreshContactInfo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keep the preference list from scrolling on its own
        listView.overScrollMode = View.OVER_SCROLL_NEVER
        listView.isNestedScrollingEnabled = false
        listView.isScrollContainer = false
        // Remove dividers
        setDivider(ColorDrawable(Color.TRANSPARENT))
    }

    private fun refreshContactInfo() {
        context?.let { context ->
            val contactPhone = AlphaPreferencesManager(context).getContactPhone()
            phoneButton?.summary = contactPhone
            // An empty number hides and disables the entry, so the click listener can only fire
            // when a number is stored.
            phoneButton?.isVisible = contactPhone.isNotEmpty()
            phoneButton?.isEnabled = contactPhone.isNotEmpty()
            phoneButton?.setOnPreferenceClickListener { contactPhonePressed(); true }
        }
    }

    private fun contactPhonePressed() {
        context?.let { context ->
            val contactPhone = AlphaPreferencesManager(context).getContactPhone()
            // The number is read again at tap time, so a value changed since the screen opened is
            // used; an empty value does nothing.
            if (contactPhone.isEmpty()) return

            openTelIntent(contactPhone.replace(" ", ""))
        }
    }

    private fun openTelIntent(number: String, useTelprompt: Boolean = true) {
        // For example, 123 45 67 arrives as 1234567 and becomes telprompt:1234567; on retry
        // useTelprompt is false, giving tel:1234567.
        val uri = String.format("%s:%s", if (useTelprompt) "telprompt" else "tel", number)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(uri)
        try {
            startActivity(intent)
        } catch (activityNotFoundException: ActivityNotFoundException) {
            // Recursion happens at most once: the retry passes false, so a second
            // ActivityNotFoundException is logged rather than retried.
            if (useTelprompt) {
                openTelIntent(number, false)
            } else {
                logException(activityNotFoundException)
            }
        } catch (exception: Exception) {
            logException(exception)
        }
    }

    private fun logException(exception: Exception) {
        Firebase.crashlytics.recordException(exception)
    }
}

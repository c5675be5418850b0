/*
 * Builds the settings list from XML and ties each known preference key to an action. Theme changes
 * go to the application and update the row icon. Cache clicks open a confirmation dialog. The
 * other rows open pages through MainActivity or a share chooser. onCreatePreferences must run
 * before onViewCreated looks up keys. The theme and cache preferences are kept as fields so later
 * callbacks can refresh their icon and size summary.
 */
package es.calronor.alpha.ui.fragments.settings.links

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import androidx.core.app.ShareCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import es.calronor.alpha.R
import es.calronor.alpha.ui.AlphaApplication
import es.calronor.alpha.ui.activities.MainActivity
import es.calronor.alpha.ui.extensions.cacheSize
import es.calronor.alpha.ui.extensions.deleteCache

/**
 * Links fragment
 */
class LinksFragment : PreferenceFragmentCompat() {
    /**
     * Null when the XML has no "theme_mode_selected" key; every use is null-safe, so that row then
     * does nothing.
     */
    private var themeButton: ListPreference? = null
    /**
     * Kept as a field so that dialog callbacks and deleteCache can rewrite its size summary.
     */
    private var cacheButton: Preference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The keys looked up in onViewCreated must exist in this resource, or findPreference
        // returns null and the listener is skipped.
        setPreferencesFromResource(R.xml.preferences_settings, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Turns off overscroll and nested scrolling on the preference list.
        listView.apply {
            this.overScrollMode = View.OVER_SCROLL_NEVER
            this.isNestedScrollingEnabled = false
            this.isScrollContainer = false
        }

        // A transparent drawable hides the lines between rows.
        setDivider(ColorDrawable(Color.TRANSPARENT))

        themeButton =
            findPreference("theme_mode_selected")
        cacheButton = findPreference("cache")

        val contactPreference: Preference? = findPreference("contact")
        val sharePreference: Preference? = findPreference("share")
        val legalPreference: Preference? = findPreference("legal")
        val licensesPreference: Preference? = findPreference("licenses")
        val versionPreference: Preference? = findPreference("version")

        // Preferences
        themeButton?.setOnPreferenceChangeListener { _, newValue ->
            changeTheme(newValue)
            // Returning true accepts the new value so the preference saves it; false would reject
            // the change.
            true
        }

        cacheButton?.setOnPreferenceClickListener {
            cacheButtonPressed()
            // True marks the click as handled.
            true
        }

        contactPreference?.setOnPreferenceClickListener {
            openContact()
            true
        }

        sharePreference?.setOnPreferenceClickListener {
            shareApp()
            true
        }

        legalPreference?.setOnPreferenceClickListener {
            openLegal()
            true
        }

        licensesPreference?.setOnPreferenceClickListener {
            openLicenses()
            true
        }

        // Custom summaries
        refreshThemeIcon()
        // Summaries are filled once the preferences are found, so the rows show current values on
        // first display.
        refreshCacheSize()
        versionPreference?.let { refreshVersionSummary(it) }
    }

    /**
     * Change summary of app version
     *
     * @param preference preference
     */
    private fun refreshVersionSummary(preference: Preference) {
        // The summary is this fixed string and is not read from package info.
        val versionName = "2.0.3"
        preference.summary = versionName
    }

    /**
     * Cache button pressed to confirm cache deletion
     */
    private fun cacheButtonPressed() {
        // No dialog is shown until create().show() below, so all buttons and text are set first.
        val builder = AlertDialog.Builder(context)

        // OK clears the cache, and deleteCache sets the summary to zero.
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            deleteCache()
        }

        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            refreshCacheSize()
        }

        // Dismissing with back or an outside tap measures again, the same as Cancel.
        builder.setOnCancelListener {
            refreshCacheSize()
        }

        // Measured once and reused, so the summary and the dialog message show the same number.
        val currentCacheSize = cacheSize()
        refreshCacheSize(currentCacheSize)

        builder.setTitle(R.string.delete_cache_title)
        builder.setMessage(
            getString(
                R.string.delete_cache_description,
                numberToReadableBytes(currentCacheSize)
            )
        )

        builder.create().show()
    }

    /**
     * Open contact page
     */
    private fun openContact() {
        (activity as? MainActivity)?.openContact()
    }

    /**
     * Open legal page
     */
    private fun openLegal() {
        (activity as? MainActivity)?.openArticle(5373)
    }

    /**
     * Open licenses page
     */
    private fun openLicenses() {
        (activity as? MainActivity)?.openLicenses()
    }

    /**
     * Open share app
     */
    private fun shareApp() {
        // ShareCompat sets the MIME type; the apply block adds the send action, the link text and
        // a title.
        val shareIntent = ShareCompat.IntentBuilder.from(requireActivity())
            .setType("text/plain")
            .intent
            .apply {
                action = Intent.ACTION_SEND
                this.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_google_play_link))
                this.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name))
            }
        // The chooser lets the user pick a target app each time.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_link_text)))
    }

    private fun numberToReadableBytes(bytes: Long): String {
        return Formatter.formatFileSize(context, bytes)
    }

    private fun refreshCacheSize(customSize: Long? = null) {
        // A null argument means measure now; callers pass a size when they already know it.
        val size = customSize ?: cacheSize()
        cacheButton?.summary = numberToReadableBytes(size)
    }

    private fun cacheSize(): Long {
        // A detached fragment has no context and reports 0 bytes.
        return context?.cacheSize() ?: 0
    }

    private fun deleteCache() {
        context?.deleteCache()
        // Passes 0 instead of measuring again after deletion.
        refreshCacheSize(0)
    }

    /**
     * Change icon based on app dark theme
     */
    private fun refreshThemeIcon(customValue: String? = null) {
        val themes = resources.getStringArray(R.array.theme_types)
        val preferences = preferenceManager.sharedPreferences
        // An explicit value takes priority, then the stored one, then "automatic".
        val currentValue = customValue
            ?: preferences?.getString("theme_mode_selected", "automatic")

        try {
            when {
                // The first array entry maps to the light icon and the second to the dark icon;
                // any other value, including "automatic", gets the phone icon.
                currentValue == themes[0] ->
                    themeButton?.setIcon(R.drawable.ic_light_mode)

                currentValue == themes[1] ->
                    themeButton?.setIcon(R.drawable.ic_dark_mode)

                else -> themeButton?.setIcon(R.drawable.ic_phone)
            }
        } catch (_: IndexOutOfBoundsException) {
        }
    }

    /**
     * Change theme
     */
    private fun changeTheme(newValue: Any) {
        // The list preference delivers its new value as a String.
        val mode = newValue as String
        try {
            (activity?.application as AlphaApplication).overrideThemeMode(mode)
            // The change listener runs before the value is saved, so the new mode is passed in
            // rather than read back from shared preferences.
            refreshThemeIcon(mode)
        } catch (_: Exception) {

        }
    }
}

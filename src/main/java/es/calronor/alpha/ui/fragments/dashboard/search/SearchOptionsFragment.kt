/*
 * Builds the search options screen from an XML preference resource and keeps it in step with the
 * user's choices. onCreatePreferences inflates the hierarchy first, and onViewCreated then looks
 * up preferences by the keys below, so those keys must match the XML. The object type drop-down
 * decides which option groups are visible, and the order switch's summary shows ascending or
 * descending. Two multi-select pickers start empty and are filled once ApiManager returns authors
 * and categories. Each picker's summary lists the names of its selected IDs, both after loading
 * and after every change.
 */
package es.calronor.alpha.ui.fragments.dashboard.search

import android.os.Bundle
import android.view.View
import androidx.preference.DropDownPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import es.calronor.alpha.R
import es.calronor.alpha.api.wordpress.ApiManager
import es.calronor.alpha.model.Author
import es.calronor.alpha.model.Category

/* Preference object keys for
 * initializing and setup
 */
private const val PREFERENCE_SEARCH_OBJECTS_TYPE_KEY = "searchObjectsTypes"
private const val PREFERENCE_SWITCH_ORDER_KEY = "switchOrder"
private const val PREFERENCE_AUTHORS_PICKER_KEY = "authorsPicker"
private const val PREFERENCE_CATEGORIES_PICKER_KEY = "categoriesPicker"
/**
 * Keys of the PreferenceCategory groups that showLayout shows or hides.
 */
private const val PREFERENCE_GENERAL_OPTIONS = "generalOptions"
private const val PREFERENCE_ARTICLE_OPTIONS = "articleOptions"
private const val PREFERENCE_POST_OPTIONS = "postOptions"

/**
 * Presents the search options as a list of
 * {@link androidx.preference.Preference} objects on screen.
 */
class SearchOptionsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_search, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captured and reassigned by the drop-down's change listener below; it is only ever passed
        // to showLayout.
        var typeSelectedAtNow: String

        /*
         * Sets visible PreferenceCategory according to chosen
         * {@link androidx.preference.DropDownPreference}.
         */
        val objectTypePreference: DropDownPreference? =
            findPreference(PREFERENCE_SEARCH_OBJECTS_TYPE_KEY)
        // A missing drop-down or value falls back to a type that is neither "article" nor "post",
        // so only the general options show.
        typeSelectedAtNow = objectTypePreference?.value ?: ""
        showLayout(typeSelectedAtNow)

        objectTypePreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference, newValue ->
                typeSelectedAtNow = (newValue as String)
                showLayout(typeSelectedAtNow)
                // Returning true lets the preference store the new value; false would reject the
                // change and keep the old selection.
                true
            }

        val switchPreference: SwitchPreferenceCompat? =
            findPreference(PREFERENCE_SWITCH_ORDER_KEY)
        // A missing switch counts as unchecked, so the summary then reads descending.
        val isSwitchChecked = switchPreference?.isChecked ?: false
        setOrderSummaryFor(isSwitchChecked)

        /* Changes switchPreference summary after value change */
        switchPreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference, newValue ->
                setOrderSummaryFor((newValue as Boolean))
                true
            }

        loadAuthorForPicker()
        loadCategoriesForPicker()
    }

    private fun setOrderSummaryFor(newValue: Boolean) {
        val switchPreference: SwitchPreferenceCompat? =
            findPreference(PREFERENCE_SWITCH_ORDER_KEY)
        // Checked means ascending, e.g. true gives R.string.ascending and false gives
        // R.string.descending.
        switchPreference?.summary =
            getString(if (newValue) R.string.ascending else R.string.descending)
    }

    private fun showLayout(type: String) {
        val generalOptions: PreferenceCategory? =
            findPreference(PREFERENCE_GENERAL_OPTIONS)
        val articleOptions: PreferenceCategory? =
            findPreference(PREFERENCE_ARTICLE_OPTIONS)
        val postOptions: PreferenceCategory? =
            findPreference(PREFERENCE_POST_OPTIONS)
        // Example: "article" shows only the article options; "post" shows general and post
        // options; any other value shows only the general options.
        generalOptions?.isVisible = (type != "article")
        articleOptions?.isVisible = (type == "article")
        postOptions?.isVisible = (type == "post")
    }

    /*
     * Loads authors through ApiManager and fills the authors picker.
     */
    private fun loadAuthorForPicker() {
        val preferenceSelector: MultiSelectListPreference? =
            findPreference(PREFERENCE_AUTHORS_PICKER_KEY)
        // Cleared before the request, so the picker has no choices until the response fills it.
        preferenceSelector?.entries = arrayOf()
        preferenceSelector?.entryValues = arrayOf()
        // Entries hold the names shown to the user and entryValues the IDs that get saved, paired
        // by position, e.g. the author at index 0 with id 5 gives its name at entries[0] and "5"
        // at entryValues[0].
        ApiManager().getAuthors(all = true,
            response = { authors: List<Author> ->
                val authorsIds = authors.map { it.id.toString() }
                val authorsNames = authors.map { it.name }
                preferenceSelector?.entries = authorsNames.toTypedArray()
                preferenceSelector?.entryValues = authorsIds.toTypedArray()
                if (preferenceSelector != null) {
                    // Refreshes the summary for IDs saved earlier, now that their names can be
                    // found among the loaded entries.
                    setSummaryFromValues(
                        preferenceSelector,
                        preferenceSelector.values
                    )
                }
                preferenceSelector?.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { preference, newValue ->
                        if (preferenceSelector != null) {
                            // Built from newValue because values still holds the old set while the
                            // change listener runs, before the new set is saved.
                            setSummaryFromValues(
                                preferenceSelector,
                                newValue as MutableSet<String>
                            )
                        }
                        // Accepts every selection, so the new set of IDs is always stored.
                        true
                    }
            }
        )
    }

    /*
     * Loads categories through ApiManager and fills the categories picker.
     */
    private fun loadCategoriesForPicker() {
        val preferenceSelector: MultiSelectListPreference? =
            findPreference(PREFERENCE_CATEGORIES_PICKER_KEY)
        preferenceSelector?.entries = arrayOf()
        preferenceSelector?.entryValues = arrayOf()
        // Same flow as loadAuthorForPicker, with category IDs as the saved values and category
        // names as the shown entries.
        ApiManager().getCategories(all = true,
            response = { categories: List<Category> ->
                val categoriesIds = categories.map { it.id.toString() }
                val categoriesNames = categories.map { it.name }
                preferenceSelector?.entries = categoriesNames.toTypedArray()
                preferenceSelector?.entryValues = categoriesIds.toTypedArray()
                if (preferenceSelector != null) {
                    // Refreshes the summary for category IDs saved earlier, now that their names
                    // are loaded.
                    setSummaryFromValues(
                        preferenceSelector,
                        preferenceSelector.values
                    )
                }
                preferenceSelector?.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { preference, newValue ->
                        if (preferenceSelector != null) {
                            // Uses the incoming set, since the stored values are not yet updated
                            // when this listener runs.
                            setSummaryFromValues(
                                preferenceSelector,
                                (newValue as MutableSet<String>)
                            )
                        }
                        true
                    }
            }
        )
    }

    /*
     * Sets new summary for MultiSelectListPreference from the
     * entries of the selected author or category IDs.
     */
    fun setSummaryFromValues(preferenceSelector: MultiSelectListPreference, values: Set<String>) {
        // Joins the display names of the selected IDs with ", ", e.g. values {"3", "7"} give "name
        // of 3, name of 7". An empty set gives an empty summary.
        // A saved ID that the loaded list lacks (removed, or beyond its first page) is left out.
        preferenceSelector.summary = values.filter { preferenceSelector.findIndexOfValue(it) >= 0 }.joinToString(", ") {
            // findIndexOfValue is called again here; the filter above ensures it is not -1, so the
            // index is always in range.
            preferenceSelector.entries[preferenceSelector.findIndexOfValue(it)]
        }
    }
}

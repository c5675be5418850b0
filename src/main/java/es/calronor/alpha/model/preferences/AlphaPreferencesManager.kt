/*
 * Keeps the article layout choice in the default shared preferences and reads the contact phone
 * from Firebase Remote Config. The layout is stored as the name of an enum constant and turned
 * back into a constant with valueOf.
 */
package es.calronor.alpha.model.preferences

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

class AlphaPreferencesManager(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    companion object {
        private const val KEY_ARTICLE_LAYOUT = "articleLayout"

        /**
         * This param must be configured on remote_config_defaults. You can use Firebase Remote Config to modify this preference.
         */
        private const val KEY_CONTACT_PHONE = "contact_phone"
    }

    /**
     * Falls back to LIST when nothing is stored. A stored string that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    fun getArticleLayoutType() =
        ArticleLayout.valueOf(
            preferences.getString(
                KEY_ARTICLE_LAYOUT,
                ArticleLayout.LIST.name
            ) ?: ArticleLayout.LIST.name
        )

    fun setArticleLayoutType(value: ArticleLayout) {
        val editor = preferences.edit()
        editor.putString(KEY_ARTICLE_LAYOUT, value.name)
        // apply writes in the background, so this returns before the value reaches disk.
        editor.apply()
    }

    fun getContactPhone(): String {
        // Reads whatever value is active. Until AlphaApplication's fetchAndActivate completes,
        // that is the default loaded at startup.
        return Firebase.remoteConfig.getString(KEY_CONTACT_PHONE)
    }
}

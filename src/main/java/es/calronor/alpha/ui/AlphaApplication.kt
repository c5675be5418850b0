/*
 * Application subclass that, when the process starts, initializes Glimpse and the database
 * manager, sets up Firebase Analytics and Remote Config, and applies the saved night mode.
 * overrideThemeMode compares a theme name with the theme_types string array to choose AppCompat's
 * default night mode. It can be called again later with a new value. The Remote Config fetch
 * starts here and is never awaited, so readers such as AlphaPreferencesManager may get default
 * values at first.
 */
package es.calronor.alpha.ui

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager

import com.google.firebase.ktx.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import es.calronor.alpha.R
import es.calronor.alpha.database.AlphaDatabaseManager

import glimpse.core.Glimpse

class AlphaApplication : Application() {
    lateinit var analytics: FirebaseAnalytics
    var db: AlphaDatabaseManager? = null

    override fun onCreate() {
        super.onCreate()
        Glimpse.init(this)
        // db stays null until this point, then refers to the object that has just been
        // initialized.
        AlphaDatabaseManager.init(applicationContext)
        db = AlphaDatabaseManager
        setupFirebase()
        overrideThemeMode()
    }

    fun overrideThemeMode(customValue: String? = null) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // An explicit customValue wins over the stored theme_mode_selected. When neither is
        // present, the night mode is left as it is.
        val selected = customValue ?: prefs.getString("theme_mode_selected", "")
        val entries = resources.getStringArray(R.array.theme_types)
        if (!selected.isNullOrEmpty()) {
            // The first theme_types entry forces light, the second forces dark, and any other
            // non-empty value follows the system.
            when (selected) {
                entries[0] -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                entries[1] -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                else -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
            }
        }
    }

    private fun setupFirebase() {
        setupAnalytics()
        setupRemoteConfig()
    }

    private fun setupAnalytics() {
        analytics = Firebase.analytics
    }

    private fun setupRemoteConfig() {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // A cached remote value is fetched again at most once per hour (3600 seconds).
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // The returned task is ignored, so fetch failures pass silently and defaults stay in
        // effect.
        remoteConfig.fetchAndActivate()
    }
}

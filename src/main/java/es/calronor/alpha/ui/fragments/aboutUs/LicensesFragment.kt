/*
 * Displays the bundled licenses HTML page in a WebView under a toolbar whose back arrow goes back.
 * onCreateView binds the layout and installs a progress listener that drives the progress bar,
 * then setupLicensesView styles the WebView for the current night mode and loads the asset. The
 * bar is hidden the first time loading reaches 100, and nothing here shows it again.
 */
package es.calronor.alpha.ui.fragments.aboutUs

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentLicensesBinding

class LicensesFragment : Fragment() {
    private lateinit var binding: FragmentLicensesBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_licenses, container, false)
        binding = FragmentLicensesBinding.bind(root)

        binding.fragmentToolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // Captured and changed by the listener below; it lives only for this view creation, so a
        // recreated view starts from true again.
        var firstLoad = true

        // WebView configuration
        binding.webView.apply {
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // Progress keeps being written after the bar is hidden, but the bar stays
                    // invisible because nothing resets its visibility.
                    binding.progressBar.progress = newProgress
                    if (newProgress == 100 && firstLoad) {
                        binding.progressBar.visibility = View.INVISIBLE
                        firstLoad = false
                    }
                }
            }
        }
        setupLicensesView()

        return root
    }

    private fun setupLicensesView() {
        val webView = binding.webView
        // Set Background Color
        binding.webView.setBackgroundColor(Color.TRANSPARENT)

        // Dark Mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Night mode comes from the masked uiMode bits of the current configuration; forceDark
            // is touched only on API 29 and above, so older devices keep WebView defaults.
            if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                webView.settings.apply {
                    forceDark = WebSettings.FORCE_DARK_ON
                    // Guarded by a runtime feature check because the installed WebView may lack
                    // it; darkening then relies only on the page's own dark theme.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                        WebSettingsCompat.setForceDarkStrategy(
                            webView.settings,
                            WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
                        )
                    }
                }
            } else {
                // Disable Force Dark
                webView.settings.apply {
                    forceDark = WebSettings.FORCE_DARK_OFF
                }
            }
        }

        // Disable JavaScript beforehand
        webView.settings.javaScriptEnabled = false

        // Load actual content
        binding.webView.loadUrl(LICENSES_FILE_PATH)
    }

    companion object {
        private const val LICENSES_FILE_PATH = "file:///android_asset/licenses.html"
    }
}

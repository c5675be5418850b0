/*
 * Inflates the settings layout, binds it, and clips the logo view to its outline so its content
 * follows the view's outline shape.
 */
package es.calronor.alpha.ui.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentSettingsBinding

/**
 * Settings fragment
 */
class SettingsFragment : Fragment() {
    /**
     * Assigned in onCreateView, so reading it before the view is created throws.
     */
    private lateinit var binding: FragmentSettingsBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val localView = inflater.inflate(R.layout.fragment_settings, container, false)
        // Binds to the view already inflated, so the view returned below and the binding refer to
        // the same hierarchy.
        binding = FragmentSettingsBinding.bind(localView)

        binding.logo.apply {
            this.clipToOutline = true
        }

        return localView
    }
}

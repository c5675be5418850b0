/*
 * Shows the about-us screen: it obtains its view model, inflates and binds the layout, wires the
 * toolbar's back arrow, hides that toolbar unless asked to show it and clips the logo to its
 * outline. The view model's text is not read here.
 */
package es.calronor.alpha.ui.fragments.aboutUs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentAboutUsBinding

class AboutUsFragment : Fragment() {
    private lateinit var aboutUsViewModel: AboutUsViewModel
    private lateinit var binding: FragmentAboutUsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        aboutUsViewModel = ViewModelProvider(this).get(AboutUsViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_about_us, container, false)
        binding = FragmentAboutUsBinding.bind(root)

        binding.fragmentToolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        // Missing arguments or a missing key both give false, so the toolbar stays visible only
        // when show_toolbar is explicitly true.
        if (arguments?.getBoolean("show_toolbar", false) != true) {
            binding.fragmentToolbar.visibility = View.GONE
        }
        binding.logo.apply {
            clipToOutline = true
        }
        return root
    }
}

/*
 * Inflates the detail placeholder layout, binds it and makes the bound image clip its drawing to
 * its outline; the fragment holds no other state or behaviour.
 */
package es.calronor.alpha.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentDetailPlaceholderBinding

class PlaceholderFragment : Fragment() {
    private lateinit var binding: FragmentDetailPlaceholderBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_detail_placeholder, container, false)
        binding = FragmentDetailPlaceholderBinding.bind(root)

        // Clipping follows the view's outline, so any rounded shape that outline has also cuts the
        // image's content.
        binding.image.apply {
            clipToOutline = true
        }

        return root
    }
}

/*
 * Shows a toolbar and a non-grid list of dashboard options, chosen by the "dashboard_list"
 * argument and loaded from the matching JSON asset. Options are read before the adapter is built,
 * so the adapter gets them at creation time. Tapping a row navigates to the article screen,
 * passing that row's article id.
 */
package es.calronor.alpha.ui.fragments.dashboard.category

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.Gson
import es.calronor.alpha.R
import es.calronor.alpha.databinding.FragmentDashboardCategoryBinding
import es.calronor.alpha.ui.adapters.DashboardListAdapter
import es.calronor.alpha.ui.extensions.AssetsManager
import es.calronor.alpha.ui.fragments.dashboard.DashboardOptions

class DashboardCategoryFragment : Fragment(), DashboardListAdapter.OnItemClickListener {

    // Binding
    private lateinit var binding: FragmentDashboardCategoryBinding

    // Data
    private var options: List<DashboardOptions> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Get binding
        val view = inflater.inflate(R.layout.fragment_dashboard_category, container, false)
        binding = FragmentDashboardCategoryBinding.bind(view)

        binding.fragmentToolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // A missing argument or any value other than "combats" or "other" leaves the title
        // unchanged and the options empty.
        arguments?.let { bundle ->
            bundle.getString("dashboard_list")?.let { list ->
                if (list == "combats") {
                    binding.fragmentToolbar.title = resources.getString(R.string.dashboard_section_combats)
                    getOptions(view.context, "dashboard_combats_list.json")
                }
                if (list == "other") {
                    binding.fragmentToolbar.title = resources.getString(R.string.dashboard_section_other)
                    getOptions(view.context, "dashboard_other_list.json")
                }
            }
        }

        // Setup recyclerview
        val adapter = DashboardListAdapter()
        adapter.isGrid = false
        adapter.onItemClickListener = this

        // The adapter is given options only when some were parsed, and otherwise keeps its own
        // default.
        if (options.isNotEmpty()) adapter.options = options as ArrayList<DashboardOptions>

        binding.list.adapter = adapter

        return view
    }

    /**
     * Replaces the whole options list; when the asset yields null, the previous list is kept.
     */
    private fun getOptions(context: Context, filename: String) {
        // Create Gson instance
        val gson = Gson()
        // Read the content of a JSON asset file and format as string
        val jsonData = AssetsManager.getJsonDataFromAsset(context, filename)
        jsonData?.let {
            // Get object (array)
            options = gson.fromJson(it, Array<DashboardOptions>::class.java).toList()
        }
    }

    /**
     * OnItemClickListener
     */
    override fun onItemClick(position: Int) {
        val bundle = Bundle()
        // The position indexes options directly, so it relies on adapter rows matching this list's
        // order. Without an articleId, the bundle stays empty but navigation still happens.
        options[position].articleId?.let {
            bundle.putInt("article_id", it)
        }
        NavHostFragment.findNavController(this).navigate(R.id.action_dashboardCategoryFragment_to_articleFragment, bundle)
    }
}

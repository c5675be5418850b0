/*
 * Wraps another adapter and adds one header showing a category's description and one footer
 * showing a loading indicator. The header exists only while category is non-null and the footer
 * only while showLoading is true, because the item counts read those fields. Setting either field
 * posts a notifyDataSetChanged to the matching section through the attached RecyclerView. A
 * category with a blank description still gets a header row, with its subtitle hidden.
 */
package es.calronor.alpha.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter
import es.calronor.alpha.R
import es.calronor.alpha.databinding.ViewCategoryDescriptionBinding
import es.calronor.alpha.model.Category
import java.lang.ref.WeakReference

class CategoryHeaderFooterAdapter(adapter: RecyclerView.Adapter<*>) :
        AbstractHeaderFooterWrapperAdapter<CategoryHeaderFooterAdapter.HeaderViewHolder,
                CategoryHeaderFooterAdapter.FooterViewHolder>() {

    init {
        setAdapter(adapter)
    }

    var showLoading = false
        set(value) {
            // Assigning the value already held is ignored, whereas category notifies on every
            // assignment.
            if(field == value) return
            field = value
            recyclerView?.get()?.post {
                footerAdapter?.notifyDataSetChanged()
            }
        }

    var category: Category? = null
        set(value) {
            field = value
            recyclerView?.get()?.post {
                headerAdapter?.notifyDataSetChanged()
            }
        }

    private var recyclerView: WeakReference<RecyclerView>? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The weak reference is used only to post header and footer refreshes and does not keep
        // the RecyclerView alive.
        this.recyclerView = WeakReference(recyclerView)
    }

    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.view_category_description, parent,false)
        return HeaderViewHolder(view)
    }

    override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.view_loading_indicator, parent,false)
        return FooterViewHolder(view)
    }

    override fun onBindHeaderItemViewHolder(holder: HeaderViewHolder, localPosition: Int) {
        category?.let {
            // The header holder is kept out of the recycled pool.
            holder.setIsRecyclable(false)
            holder.setCategory(it)
        }
    }

    override fun onBindFooterItemViewHolder(holder: FooterViewHolder, localPosition: Int) {
        /* nothing to do */
    }

    override fun getHeaderItemCount(): Int =
        if (category == null) 0 else 1

    override fun getFooterItemCount(): Int =
        if(showLoading) 1 else 0

    class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val binding = ViewCategoryDescriptionBinding.bind(itemView)

        fun setCategory(category: Category) {
            binding.let {
                val subtitle = it.textSubtitle
                subtitle.text = category.description

                // A blank description, including one that is only whitespace, hides the subtitle.
                if (category.description.isBlank()) {
                    subtitle.visibility = View.GONE
                } else {
                    // Visibility is set back explicitly because the same holder is bound again
                    // after a refresh, and a category with text must undo an earlier GONE.
                    subtitle.visibility = View.VISIBLE
                }
            }
        }
    }

    class FooterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)
}

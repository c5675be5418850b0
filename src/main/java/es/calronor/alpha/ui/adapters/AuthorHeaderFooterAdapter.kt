/*
 * Wraps another adapter and adds one header showing an author's description and one footer showing
 * a loading indicator. The header exists only while author is non-null and the footer only while
 * showLoading is true, because the item counts read those fields. Setting either field posts a
 * notifyDataSetChanged to the matching header or footer section through the attached RecyclerView,
 * and does nothing visible before attachment.
 */
package es.calronor.alpha.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter
import es.calronor.alpha.R
import es.calronor.alpha.databinding.ViewAuthorDescriptionBinding
import es.calronor.alpha.model.Author
import java.lang.ref.WeakReference

class AuthorHeaderFooterAdapter(adapter: RecyclerView.Adapter<*>) :
        AbstractHeaderFooterWrapperAdapter<AuthorHeaderFooterAdapter.HeaderViewHolder,
                AuthorHeaderFooterAdapter.FooterViewHolder>() {

    init {
        setAdapter(adapter)
    }

    var showLoading = false
        set(value) {
            // Assigning the value already held is ignored, whereas author notifies on every
            // assignment.
            if(field == value) return
            field = value
            recyclerView?.get()?.post {
                footerAdapter?.notifyDataSetChanged()
            }
        }

    var author: Author? = null
        set(value) {
            field = value
            recyclerView?.get()?.post {
                headerAdapter?.notifyDataSetChanged()
            }
        }

    private var recyclerView: WeakReference<RecyclerView>? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Runs the wrapper's own attach handling first, then keeps a weak reference used only to
        // post header and footer refreshes.
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = WeakReference(recyclerView)
    }

    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.view_author_description, parent,false)
        return HeaderViewHolder(view)
    }

    override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.view_loading_indicator, parent,false)
        return FooterViewHolder(view)
    }

    override fun onBindHeaderItemViewHolder(holder: HeaderViewHolder, localPosition: Int) {
        author?.let {
            // The header holder is kept out of the recycled pool.
            holder.setIsRecyclable(false)
            holder.setAuthor(it)
        }
    }

    override fun onBindFooterItemViewHolder(holder: FooterViewHolder, localPosition: Int) {
        /* nothing to do */
    }

    override fun getHeaderItemCount(): Int =
        if (author == null) 0 else 1

    override fun getFooterItemCount(): Int =
        if(showLoading) 1 else 0

    class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val binding = ViewAuthorDescriptionBinding.bind(itemView)

        /**
         * Only the description is bound; the author's other fields are not shown.
         */
        fun setAuthor(author: Author) {
            binding.let {
                it.textSubtitle.text = author.description
            }
        }
    }

    class FooterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)
}

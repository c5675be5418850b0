/*
 * Wraps another RecyclerView adapter and puts promoted-article rows above its items, with no
 * footer rows. The header section shows one loading placeholder while isLoading is true, one
 * no-connection row when loading is over but there are no articles, and otherwise one row per
 * article. Only the promotedArticles setter notifies the header adapter, so changing isLoading
 * alone redraws nothing. The RecyclerView is kept weakly from attach time so those notifications
 * can be posted to it.
 */
package es.calronor.alpha.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter

import es.calronor.alpha.R
import es.calronor.alpha.model.PromotedArticle
import es.calronor.alpha.ui.extensions.AssetsManager
import es.calronor.alpha.ui.extensions.load

import java.lang.ref.WeakReference

class DashboardHeaderFooterAdapter(adapter: RecyclerView.Adapter<*>) :
    AbstractHeaderFooterWrapperAdapter<DashboardHeaderFooterAdapter.HeaderViewHolder, DashboardHeaderFooterAdapter.FooterViewHolder>() {

    /**
     * Passed to header holders only when they are created while not loading; setting it later does
     * not reach holders that already exist.
     */
    var onItemClickListener: OnItemClickListener? = null
    /**
     * Setting this posts a change for header row 0 and an insertion for the rest: with 3 articles,
     * row 0 changes and rows 1 to 2 are inserted. Row 0 is reused because the header held one
     * placeholder or error row before. Nothing is posted if no RecyclerView has attached or it has
     * been collected.
     */
    var promotedArticles: List<PromotedArticle> = listOf()
        set(value) {
            field = value
            recyclerView?.get()?.post {
                headerAdapter?.notifyItemChanged(0)
                if (promotedArticles.size > 1) {
                    headerAdapter?.notifyItemRangeInserted(1, promotedArticles.size - 1)
                }
            }
        }
    /**
     * Picks both the layout at holder creation and whether binding fills anything; it has no
     * setter logic, so changing it notifies nothing.
     */
    var isLoading: Boolean = true

    private var recyclerView: WeakReference<RecyclerView>? = null

    init {
        setAdapter(adapter)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = WeakReference(recyclerView)
    }

    override fun onCreateFooterItemViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FooterViewHolder {
        val itemView = View(parent.context)
        return FooterViewHolder(itemView)
    }

    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val listener: OnItemClickListener?
        val itemView = if (isLoading) {
            listener = null
            LayoutInflater.from(parent.context).inflate(
                R.layout.cell_dashboard_promoted_loading,
                parent,
                false
            )

        } else {
            listener = onItemClickListener
            LayoutInflater.from(parent.context).inflate(
                R.layout.cell_dashboard_promoted,
                parent,
                false
            )
        }

        return HeaderViewHolder(itemView, listener)
    }

    override fun onBindFooterItemViewHolder(holder: FooterViewHolder, localPosition: Int) {
    }

    override fun onBindHeaderItemViewHolder(holder: HeaderViewHolder, localPosition: Int) {
        if (isLoading) {
            return
        }

        // With no articles, the single header row shows the no-connection text.
        if (promotedArticles.isEmpty()) {
            paintNetworkError(holder)
        } else {
            // localPosition counts from the first header row, so it indexes promotedArticles
            // directly.
            paintPromoted(holder, promotedArticles[localPosition])
        }
    }

    /**
     * While loading, a single placeholder row is shown, and after a failed load a single error row.
     * Otherwise there is one header row per promoted article.
     */
    override fun getHeaderItemCount() = if (isLoading || promotedArticles.isEmpty()) 1 else promotedArticles.size

    override fun getHeaderItemViewType(localPosition: Int): Int {
        // 1: loading placeholder, 0: promoted article
        return if (isLoading) 1 else 0
    }

    override fun getFooterItemCount() = 0

    private fun paintPromoted(holder: HeaderViewHolder, promotedArticle: PromotedArticle) {
        holder.textView?.let {
            val text =
                AssetsManager.getStringFromName(it.context, promotedArticle.name).trim()
            it.text = text
        }

        // A blank name or showName set to false hides the title and drops its padding so it takes
        // no space.
        if (promotedArticle.name.isBlank() || !promotedArticle.showName) {
            holder.textView?.visibility = View.GONE
            holder.textView?.setPadding(0, 0, 0,0)
        } else {
            // A recycled holder may have hidden the name for an earlier article
            holder.textView?.visibility = View.VISIBLE
            // Restores the padding read from the layout when the holder was made, using the top
            // value on all four sides.
            holder.textView?.setPadding(holder.textPadding, holder.textPadding, holder.textPadding, holder.textPadding)
        }

        // A null or empty photoUrl skips loading and leaves the image view as it was.
        if (!promotedArticle.photoUrl.isNullOrEmpty()) {
            holder.imageView?.load(promotedArticle.photoUrl, false)
        }
    }

    private fun paintNetworkError(holder: HeaderViewHolder) {
        holder.textView?.let {
            it.text = it.resources.getString(R.string.no_connection)
        }

    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class HeaderViewHolder(itemView: View, clickListener: OnItemClickListener? = null) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Nullable so a layout without these ids still yields a holder; every use goes through a
         * safe call.
         */
        val textView: TextView? = itemView.findViewById(R.id.text_title)
        val imageView: ImageView? = itemView.findViewById(R.id.imageView)
        val textPadding = textView?.paddingTop ?: 0

        init {
            // Holders made without a listener get no click handler; a NO_POSITION click comes from
            // a holder not bound to a position and is ignored.
            clickListener?.let {
                itemView.setOnClickListener {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onItemClick(position)
                    }
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}

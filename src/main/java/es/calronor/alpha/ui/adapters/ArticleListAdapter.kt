/*
 * Shows articles in a RecyclerView, binding each title, summary and featured image into a list
 * cell or a card cell according to useCards. The list is replaced whole through articles, or grown
 * and emptied in place through addArticles and clearArticles, each sending its matching
 * notification. Changing useCards posts a rebind of every row, and since getItemViewType follows
 * the flag too, rows come back with holders of the other layout.
 */
package es.calronor.alpha.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.preferences.AlphaPreferencesManager
import es.calronor.alpha.model.preferences.ArticleLayout
import es.calronor.alpha.ui.extensions.clear
import es.calronor.alpha.ui.extensions.load
import java.lang.ref.WeakReference

class ArticleListAdapter
    : RecyclerView.Adapter<ArticleListAdapter.ViewHolder>() {

    // Assigning replaces the list and redraws every row.
    var articles = arrayListOf<Article>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var useCards = false
        set(value) {
            if(field == value) return
            field = value
            // The rebind is posted to run on a later message-loop turn; if the adapter was never
            // attached or the RecyclerView is gone, the flag changes without any notification.
            recyclerView?.get()?.post {
                notifyItemRangeChanged(0, articles.size, null)
            }
        }

    var onItemClickListener : OnItemClickListener? = null

    private var recyclerView: WeakReference<RecyclerView>? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = WeakReference(recyclerView)
    }

    fun addArticles(list: List<Article>) {
        // Captured before adding: with 10 rows and 5 new articles, the insert is reported at
        // position 10 with count 5.
        val beforeSize = articles.size
        articles.addAll(list)
        notifyItemRangeInserted(beforeSize, list.size)
    }

    fun clearArticles() {
        // Read before clearing, since afterwards size is 0 and no removal would be reported.
        val size = articles.size
        articles.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        if(useCards)
            ViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.cell_article_card, parent, false
            ), onItemClickListener)
        else
            ViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.cell_article, parent, false
            ), onItemClickListener)

    override fun getItemViewType(position: Int): Int =
        if(useCards) ArticleLayout.GRID.ordinal else ArticleLayout.LIST.ordinal

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textViewTitle.text = articles[position].title
        holder.textViewSubtitle.text = articles[position].summary
        holder.imageView.load(articles[position].featuredMedia.replace(
            "http://", "https://"
        ), !useCards)

        // Rounded corners on list cell images
        if(!useCards) {
            holder.imageView.background = ResourcesCompat.getDrawable(
                holder.imageView.resources, R.drawable.image_corners, null
            )
            holder.imageView.clipToOutline = true
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        holder.imageView.clear()
    }

    override fun getItemCount(): Int =
        articles.size

    class ViewHolder(view: View, clickListener: OnItemClickListener? = null) : RecyclerView.ViewHolder(view) {
        val textViewTitle: TextView = view.findViewById(R.id.text_title)
        val textViewSubtitle: TextView = view.findViewById(R.id.text_subtitle)
        val imageView: ImageView = view.findViewById(R.id.imageView)

        init {
            // The listener is captured when the holder is created, so a later change to
            // onItemClickListener reaches only holders inflated afterwards.
            view.setOnClickListener{
                clickListener?.let {
                    val index = adapterPosition
                    // NO_POSITION comes back when the item was removed or the layout has not
                    // caught up with a data change, and such clicks are dropped.
                    if (index != RecyclerView.NO_POSITION) {
                        it.onItemClick(index)
                    }
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    companion object {
        /**
         * Gives true only for a non-null context whose stored layout type is GRID.
         */
        fun shouldUseCards(context: Context?): Boolean {
            context?.let {
                return AlphaPreferencesManager(it)
                    .getArticleLayoutType() == ArticleLayout.GRID
            } ?: return false
        }
    }
}

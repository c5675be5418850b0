/*
 * Lists categories by name, drawn as tags or as category rows according to showAsTags. Both
 * layouts share one ViewHolder that reads text_title and reports clicks as adapter positions to
 * onItemClickListener.
 */
package es.calronor.alpha.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import es.calronor.alpha.R
import es.calronor.alpha.model.Category

class CategoryListAdapter : RecyclerView.Adapter<CategoryListAdapter.ViewHolder>() {

    var categories = arrayListOf<Category>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var showAsTags = false
        set(value) {
            // Every assignment, even of the same value, redraws all rows, and the changed view
            // type gives them holders of the other layout.
            field = value
            notifyDataSetChanged()
        }

    var onItemClickListener : OnItemClickListener? = null

    override fun getItemCount(): Int =
        categories.size

    override fun getItemViewType(position: Int): Int =
        if(!showAsTags) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        when (viewType) {
            0 -> {
                ViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_article_tag, parent, false), onItemClickListener)
            }
            else -> {
                ViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_article_category, parent, false), onItemClickListener)
            }
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.text = categories[position].name
    }

    class ViewHolder(view: View, clickListener: OnItemClickListener? = null) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.text_title)

        init {
            // The listener is captured at creation, and clicks at NO_POSITION, when the item is
            // gone or layout is pending, are dropped.
            view.setOnClickListener{
                clickListener?.let {
                    val index = adapterPosition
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
}

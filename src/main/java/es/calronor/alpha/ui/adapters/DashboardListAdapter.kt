/*
 * Shows dashboard options as clickable cells, using a grid cell layout or a horizontal one
 * depending on isGrid. Each cell's title is looked up from the option's name through
 * AssetsManager, and its icon is resolved from a drawable name. Assigning a new options list
 * redraws every row, while isGrid and the click listener are read only when a holder is created.
 */
package es.calronor.alpha.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import es.calronor.alpha.R
import es.calronor.alpha.ui.extensions.AssetsManager
import es.calronor.alpha.ui.extensions.load
import es.calronor.alpha.ui.fragments.dashboard.DashboardOptions

class DashboardListAdapter: RecyclerView.Adapter<DashboardListAdapter.ViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    /**
     * Only assigning a new list redraws rows; changing the current list in place notifies nothing.
     */
    var options: ArrayList<DashboardOptions> = arrayListOf()
       set(value) {
           field = value
           notifyDataSetChanged()
       }
    var isGrid = true

    class ViewHolder(view: View, clickListener: OnItemClickListener? = null): RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.text_title)
        val imageView: ImageView = view.findViewById(R.id.imageView)

        init {
            // The listener is fixed when the holder is made, and clicks at NO_POSITION, from a
            // holder being removed, are ignored.
            view.setOnClickListener {
                if (clickListener != null) {
                    val position = this.adapterPosition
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

    /**
     * Both layouts share one view type, so holders created before isGrid changes keep their old
     * layout when recycled.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (isGrid) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_dashboard, parent, false)
            ViewHolder(view, onItemClickListener)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_dashboard_horizontal, parent, false)
            ViewHolder(view, onItemClickListener)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return CELL_TYPE_NORMAL
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]
        val text = AssetsManager.getStringFromName(holder.textView.context, option.name).trim()
        holder.textView.text = text

        // Options without an icon show none, not a recycled row's icon.
        holder.imageView.setImageDrawable(null)
        if (option.icon.isNullOrEmpty()) {
            return
        }
        // An icon name with no matching drawable gives null and leaves the image cleared.
        val id = AssetsManager.getDrawableId(holder.imageView.context, option.icon)
        id?.let {
            holder.imageView.load(id)
        }
    }

    override fun getItemCount() = options.size

    companion object {
        private const val CELL_TYPE_NORMAL = 0
    }
}

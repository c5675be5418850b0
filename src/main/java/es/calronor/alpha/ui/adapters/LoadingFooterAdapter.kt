/*
 * Wraps another RecyclerView adapter and adds one loading-indicator row after its items while
 * showLoading is true; it never adds header rows. The RecyclerView is held weakly from attach time
 * so that the footer change can be posted to it instead of being applied mid-layout.
 */
package es.calronor.alpha.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter

import es.calronor.alpha.R

import java.lang.ref.WeakReference

class LoadingFooterAdapter(adapter: RecyclerView.Adapter<*>) :
    AbstractHeaderFooterWrapperAdapter<LoadingFooterAdapter.ViewHolder, LoadingFooterAdapter.ViewHolder>() {

    /**
     * Only a real change posts a refresh of the footer section, which then has 1 row when true or
     * 0 when false; nothing is posted before attach or after the RecyclerView is collected.
     */
    var showLoading: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                recyclerView?.get()?.post {
                    footerAdapter?.notifyDataSetChanged()
                }
            }
        }

    private var recyclerView: WeakReference<RecyclerView>? = null

    init {
        setAdapter(adapter)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = WeakReference(recyclerView)
        // Passes the attach on so the wrapped adapter also sees the RecyclerView.
        wrappedAdapter?.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * Uses the same indicator layout as the footer, though the header count is always 0.
     */
    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_loading_indicator, parent, false)
        return ViewHolder(view)
    }

    override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_loading_indicator, parent, false)
        return ViewHolder(view)
    }

    override fun getFooterItemCount(): Int {
        return if (showLoading) 1 else 0
    }

    override fun getHeaderItemCount() = 0

    override fun onBindFooterItemViewHolder(holder: ViewHolder, localPosition: Int) {

    }

    override fun onBindHeaderItemViewHolder(holder: ViewHolder, localPosition: Int) {
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

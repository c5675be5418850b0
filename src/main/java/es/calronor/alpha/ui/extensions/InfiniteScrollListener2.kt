/*
 * Pages a RecyclerView placed inside a NestedScrollView, driven by the outer view's scroll
 * changes. On each change it looks for one of the last three adapter items lying fully inside the
 * scroll view's visible bounds. Only then does it update the paging state. A shrunk count restarts
 * at page 1, a grown count ends the pending load, and an item near the end requests the next page.
 */
package es.calronor.alpha.ui.extensions

import android.graphics.Rect
import android.view.View

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

abstract class InfiniteScrollListener2(private var contentRecyclerView: RecyclerView) : NestedScrollView.OnScrollChangeListener {
    private var minItemsBeforeNextLoad: Int = 3 // The minimum amount of items to have below your current scroll position before loading more.
    private val startingPage: Int = 1 // The starting page index

    private var currentPage: Int = 1
    private var isLoading: Boolean = true
    private var latestTotalItemCount: Int = 0

    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val totalItemCount: Int = contentRecyclerView.layoutManager?.itemCount ?: 0

        var lastVisibleItemPosition = -1
        (1..minItemsBeforeNextLoad).any {
            val child = contentRecyclerView.layoutManager?.findViewByPosition(totalItemCount - it)
            val isChildVisible = if (child != null) {
                isViewVisible(v, child)
            } else false

            if (isChildVisible) {
                lastVisibleItemPosition = totalItemCount - it
                true
            } else false
        }

        // When none of the last items is visible, all bookkeeping is skipped, so count changes are
        // noticed only while the end is on screen.
        if (lastVisibleItemPosition < 0) {
            return
        }

        if (totalItemCount < latestTotalItemCount) {
            currentPage = startingPage
            latestTotalItemCount = totalItemCount
        }

        if (isLoading && totalItemCount > latestTotalItemCount) {
            isLoading = false
            latestTotalItemCount = totalItemCount
        }

        // Because the visible position is at least count-3, this triggers only when one of the
        // last two items is visible. With 20 items, 18 gives 21 > 20, but 17 gives 20, which is
        // not greater.
        if (!isLoading && lastVisibleItemPosition + minItemsBeforeNextLoad > totalItemCount) {
            currentPage += 1
            onLoadMore(currentPage, totalItemCount)
            isLoading = true
        }
    }

    /**
     * The child's y, measured in its parent's coordinates, is compared with the scroll view's
     * drawing rect, which shifts with the scroll offset. The comparisons are strict, so a view
     * touching either edge counts as not visible.
     */
    private fun isViewVisible(scrollView: View, view: View): Boolean {
        val scrollBounds = Rect()
        scrollView.getDrawingRect(scrollBounds)

        val top: Float = view.y
        val bottom = top + view.height

        return scrollBounds.top < top && scrollBounds.bottom > bottom
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)
}

/*
 * Pages a grid RecyclerView. On every scroll it compares the last visible position with the item
 * count and asks the subclass for the next page near the end. isLoading blocks repeat requests
 * until the count grows by more than extraCellsHeaderFooter past the last recorded count. reset
 * restarts paging for a new data set.
 */
package es.calronor.alpha.ui.extensions

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class InfiniteScrollListener(var layoutManager: GridLayoutManager) : RecyclerView.OnScrollListener() {
    /**
     * With 3 spans this is 15 items.
     */
    private var minItemsBeforeNextLoad: Int = 5 * layoutManager.spanCount // The minimum amount of items to have below your current scroll position before loading more.
    private val startingPage: Int = 1 // The starting page index

    private var currentPage: Int = 1
    private var isLoading: Boolean = true
    private var latestTotalItemCount: Int = 0
    private var extraCellsHeaderFooter: Int = 3

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        val totalItemCount = layoutManager.itemCount

        // A count that shrinks by more than 3 below the recorded count means the data was
        // replaced, so paging restarts from the first page.
        if (totalItemCount + extraCellsHeaderFooter < latestTotalItemCount) {
            currentPage = startingPage
            latestTotalItemCount = totalItemCount
        }

        if (isLoading) {
            if (totalItemCount > (latestTotalItemCount + extraCellsHeaderFooter)) {
                isLoading = false
                latestTotalItemCount = totalItemCount
            }
        }

        // Example: at 40 items with 15 needed ahead, position 29 triggers because 29 + 15 > 43,
        // while position 28 does not. The first call passes page 2.
        if (!isLoading && (lastVisibleItemPosition + minItemsBeforeNextLoad) > totalItemCount + extraCellsHeaderFooter) {
            isLoading = true
            onLoadMore(++currentPage, totalItemCount, recyclerView)
        }
    }

    fun reset() {
        currentPage = startingPage
        latestTotalItemCount = 0
        isLoading = true
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)
}

/*
 * Reports a failed request through the block's optional network error callback.
 */
package es.calronor.alpha.api.wordpress

internal class GetCategoryNetworkError(private val task: CategoryFetchBlock) {
    operator fun invoke() {
        task.onNetworkError?.invoke()
    }
}

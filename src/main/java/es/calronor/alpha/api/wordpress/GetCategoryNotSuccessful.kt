/*
 * Reports an unsuccessful response by passing null to the block's onResponse.
 */
package es.calronor.alpha.api.wordpress

internal class GetCategoryNotSuccessful(private val task: CategoryFetchBlock) {
    operator fun invoke() {
        task.onResponse(null)
    }
}

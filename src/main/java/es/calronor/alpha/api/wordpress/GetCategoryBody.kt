/*
 * Hands an already fetched category to the block's onResponse callback when invoked.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.model.Category

internal class GetCategoryBody(private val body: Category,
                               private val task: CategoryFetchBlock) {
    operator fun invoke() {
        task.onResponse(body)
    }
}

package es.calronor.alpha.api.wordpress

/**
 * Uses the network error path, so callers cannot tell the two apart.
 */
internal class GetCategoryException(private val task: CategoryFetchBlock) {
    operator fun invoke() {
        // Unexpected exceptions are reported through the network error callback
        task.onNetworkError?.invoke()
    }
}

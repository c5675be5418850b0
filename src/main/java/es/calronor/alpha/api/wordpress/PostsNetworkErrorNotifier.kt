/*
 * Invokes the nullable network-error callback a single time per run.
 */
package es.calronor.alpha.api.wordpress

class PostsNetworkErrorNotifier(private val onNetworkError: (() -> Unit)?) {
    fun run() {
        onNetworkError?.invoke()
    }
}

/*
 * Runs the optional network-error callback once, or does nothing if it is null.
 */
package es.calronor.alpha.api.wordpress

class PostsErrorNotifier(private val onNetworkError: (() -> Unit)?) {
    fun run() {
        onNetworkError?.invoke()
    }
}

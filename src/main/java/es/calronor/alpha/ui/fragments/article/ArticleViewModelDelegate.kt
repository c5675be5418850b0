/*
 * Callbacks an article view model uses to drive loading indicators, error messages, the loading
 * title and scroll position.
 */
package es.calronor.alpha.ui.fragments.article

interface ArticleViewModelDelegate {
    fun showIndeterminateLoading()
    fun hideIndeterminateLoading()
    fun showAppError(message: String)
    fun showNetworkError()
    fun showLoadingTitle()
    fun scrollToY(y: Int)
}

/*
 * Starts an author lookup by slug when constructed and passes the results to response. API errors
 * and network errors are handed off on the UI thread.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Author

internal class GetAuthorAsync(
	private val apiManager: ApiManager,
	private val slug: String,
	private val response: (authors: List<Author?>?) -> Any?,
	private val onNetworkError: (() -> Any)?
) {

	init {
		// page and all keep their defaults
		apiManager.getAuthors(
			slug = slug,
			response = { authors ->
				response(authors)
			},
			onError = {
				ThreadManager.uiThread {
					// An API error reaches the caller as a null list.
					response(null)
				}
			},
			onNetworkError = {
				ThreadManager.uiThread {
					onNetworkError?.invoke()
				}
			}
		)
	}
}

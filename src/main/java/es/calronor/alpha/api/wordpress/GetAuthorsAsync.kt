/*
 * Runs a synchronous users request as soon as it is constructed and reports at most one outcome on
 * the UI thread: the author list on success, onError for a non-success status, or onNetworkError
 * when the call throws.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Author
import java.net.UnknownHostException
import retrofit2.Response

internal class GetAuthorsAsync(

	private val apiManager: ApiManager,
	private val page: Int,
	private val slug: String,
	private val all: Boolean,
	private val onNetworkError: (() -> Any)?,
	private val onResponse: (authors: List<Author?>?) -> Any?,
	private val onError: (() -> Any)?
) {
	init {

		val args = mutableMapOf("page" to page.toString(), "_embed" to "true")

		// A blank slug is left out, so the query is not filtered by slug.
		if (slug.isNotBlank()) {

			args["slug"] = slug
		}

		if (all) {

			args["per_page"] = 50.toString()
		}

		var response: Response<Array<Author>>? = null
		try {
			response = apiManager.service.users(args).execute()
		} catch (e: UnknownHostException) {

			ThreadManager.uiThread { onNetworkError?.invoke() }
		} catch (e: Exception) {
			apiManager.logException(e)
			ThreadManager.uiThread { onNetworkError?.invoke() }
		}

		// The response stays null after an exception, so the result callbacks do not also fire.
		if (response != null) {

			if (response.isSuccessful) {

				val authors = response.body()
				// A successful response with a null body is answered as no authors.
				ThreadManager.uiThread {
					onResponse(authors?.toList() ?: emptyList())
				}

			} else {

				ThreadManager.uiThread { onError?.invoke() }
			}
		}
	}
}

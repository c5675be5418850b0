package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Category
import java.net.UnknownHostException
import retrofit2.Response

fun ApiManager.getTagsAsync(
    page: Int,
    slug: String,
    all: Boolean,
    onNetworkError: () -> Unit,
    onResponse: (Array<Category>) -> Unit,
    onError: () -> Unit
    ) {

    val params = mutableMapOf<String, String>("page" to "$page",
        "_embed" to "true")

    // A blank slug is left out, so the tags are not filtered by slug.
    if (slug.isNotBlank())
        params["slug"] = slug

    if (all)
        // With all set, up to 50 tags are requested per page; otherwise per_page is not sent.
        params["per_page"] = 50.toString()

    val call = service.tags(params)

    var response : Response<Array<Category>>? = null

    try {
        // execute() blocks this thread, so every callback is handed to ThreadManager.uiThread instead
        // of being run here.
        response = call.execute()
    } catch (e: UnknownHostException) {
        ThreadManager.uiThread { onNetworkError() }
    }
    catch (e: Exception) {
        logException(e)
        ThreadManager.uiThread { onNetworkError() }
    }

    if (response != null)
        if (response.isSuccessful) {
            val categories: Array<Category>? = response.body()
            // A reply with no body is answered as no tags.
            ThreadManager.uiThread { onResponse(categories ?: arrayOf()) }
        } else {
            ThreadManager.uiThread { onError() }
        }
}

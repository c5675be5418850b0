package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager.doAsync
import es.calronor.alpha.ThreadManager.runOnUiThreadSafe
import es.calronor.alpha.model.Article
import java.net.UnknownHostException
import retrofit2.Response

class ApiManager {
    private val service = retrofit.create(ApiService::class.java)

    fun getPages(
        page: Int = 1,
        search: String = "",
        order: String = "",
        orderBy: String = "",
        authors: List<Int> = arrayListOf(),
        slug: String = "",
        onError: (() -> Unit)? = null,
        response: (List<Article>) -> Unit,
        onNetworkError: (() -> Unit)? = null
    ) {
        doAsync {
            val queryMap =
                mutableMapOf<String, String>("page" to "$page", "_embed" to "true")
            // Blank filters are left out of the query entirely; page and _embed are always sent.
            if (search.isNotBlank()) {
                queryMap["search"] = search
            }
            if (order.isNotBlank()) {
                queryMap["order"] = order
            }
            if (orderBy.isNotBlank()) {
                queryMap["orderby"] = orderBy
            }
            if (authors.isNotEmpty()) {
                // Author ids are sent as one comma-joined value, e.g. [3, 7] becomes "3,7".
                queryMap["author"] = authors.joinToString(",")
            }
            if (slug.isNotBlank())
                queryMap["slug"] = slug

            var resp: Response<Array<Article>>? = null

            try {
                resp = service.pages(queryMap).execute()
            } catch (unhe: UnknownHostException) {
                // Unknown host is reported without logging, while other exceptions are logged
                // first.
                runOnUiThreadSafe {
                    onNetworkError?.invoke()
                }
            } catch (ex: Exception) {
                logException(ex)
                runOnUiThreadSafe {
                    onNetworkError?.invoke()
                }
            }

            // resp stays null when execute throws, so after the network-error callback neither
            // response nor onError is called.
            resp?.apply {
                if (isSuccessful) {
                    val postList = body()?.toList()
                    postList?.let {
                        runOnUiThreadSafe {
                            // Every article fetched here is flagged as a page before delivery.
                            for (post in postList) post.page = true
                            response.invoke(postList)
                        }
                    } ?: run {
                        // A successful reply with no body is delivered as an empty list.
                        response.invoke(emptyList())
                    }
                } else {
                    // A non-successful reply calls only onError, so a null onError leaves the
                    // caller without any callback.
                    runOnUiThreadSafe {
                        onError?.invoke()
                    }
                }
            }
        }
    }

    fun getPost(
        id: Int,
        response: (Article?) -> Unit,
        onNetworkError: (() -> Unit)? = null
    ) {
        doAsync {
            var resp: Response<Article>? = null

            try {
                resp = service.post(id).execute()
            } catch (unhe: UnknownHostException) {
                runOnUiThreadSafe {
                    onNetworkError?.invoke()
                }
            } catch (ex: Exception) {
                logException(ex)
                runOnUiThreadSafe {
                    onNetworkError?.invoke()
                }
            }

            resp?.apply {
                if (isSuccessful) {
                    val body = body()
                    runOnUiThreadSafe {
                        // A single post is flagged as not a page; a missing body is passed on as
                        // null.
                        body?.page = false
                        response.invoke(body)
                    }
                } else {
                    // An unsuccessful reply is reported as a missing post
                    runOnUiThreadSafe {
                        response.invoke(null)
                    }
                }
            }
        }
    }
}

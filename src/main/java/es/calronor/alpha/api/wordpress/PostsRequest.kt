/*
 * Builds a WordPress posts query from the given filters, runs it synchronously inside
 * ThreadManager.doAsync, and posts the result back through ThreadManager.uiThread. At most one
 * outcome fires per call: exceptions go to a notifier helper, a successful reply to response, and
 * a failed HTTP status to onError.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Article
import java.net.UnknownHostException
import retrofit2.Response

fun ApiManager.getPosts(
                        page: Int,
                        search: String,
                        order: String,
                        orderBy: String,
                        authors: List<Int>,
                        slug: String,
                        categories: List<Int>,
                        tags: List<Int>,
                        onNetworkError: () -> Unit,
                        response: (List<Article>) -> Unit,
                        onError: (() -> Unit)?){

    fun onPostsNetworkError(){
        PostsNetworkErrorNotifier(onNetworkError).run()
    }

    fun onPostsError(){
        PostsErrorNotifier(onNetworkError).run()
    }

    ThreadManager.doAsync {
        val params = mutableMapOf<String,String>("page" to page.toString(),
                                                 "_embed" to "true")

        // Blank strings and empty lists are left out of the query, and list filters are
        // comma-joined, so authors [3, 7] becomes author=3,7.
        if(search.isNotBlank()) params["search"] = search
        if(order.isNotBlank()) params["order"] = order
        if(orderBy.isNotBlank()) params["orderby"] = orderBy
        if(authors.isNotEmpty()) params["author"] = authors.joinToString(",")
        if(slug.isNotBlank()) params["slug"] = slug
        if(categories.isNotEmpty()) params["categories"] = categories.joinToString(",")
        if(tags.isNotEmpty()) params["tags"] = tags.joinToString(",")

        val call = service.posts(params)
        // Stays null when execute throws, which skips the handling below so only the error
        // callback runs.
        var res: Response<Array<Article>>? = null

        try{
            res = call.execute()

        }catch (ex: UnknownHostException){
            // An unresolvable host goes to onNetworkError; any other exception is logged and goes
            // there too.
            ThreadManager.uiThread { onPostsNetworkError() }
        }catch (ex: Exception){
            ex.logException()
            ThreadManager.uiThread { onPostsError() }
        }

        if(res != null){
            if(res.isSuccessful){
                // A null body is reported as an empty list rather than as an error.
                val list = res.body()?.toList()
                if(list != null)
                    ThreadManager.uiThread {
                        list.forEach {
                            // Each Article is flagged as not a page before the list reaches the
                            // caller.
                            it.isPage = false
                        }
                        response(list)}
                else
                    ThreadManager.uiThread { response(emptyList()) }

            }else{
                // A non-success HTTP status goes to onError, which is optional, so nothing fires
                // when it is null.
                ThreadManager.uiThread { onError?.invoke() }
            }
        }
    }
}

/*
 * Fetches one tag by id with embedded data on a background thread and delivers it through
 * callbacks on the UI thread. Both kinds of exception go to the optional onNetworkError, and any
 * completed request reaches response.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.ThreadManager
import es.calronor.alpha.model.Category
import java.net.UnknownHostException
import retrofit2.Response

fun ApiManager.getTag(id:Int,
                          onNetworkError:(() -> Unit)?,
                          response:(Category?)->Unit){

    fun onTagNetworkError(){
        onNetworkError?.invoke()
    }

    fun onTagError(){
        onNetworkError?.invoke()
    }

    ThreadManager.doAsync {
        val call = service.tag(id, mapOf("_embed" to "true"))
        var res: Response<Category>? = null

        try{
            res = call.execute()

        }catch (ex: UnknownHostException){
            ThreadManager.uiThread { onTagNetworkError() }
        }catch (ex: Exception){
            ex.logException()
            ThreadManager.uiThread { onTagError() }
        }

        // An exception leaves res null, so response is not called after an error callback.
        if(res != null){
            if(res.isSuccessful){
                val tag = res.body()
                ThreadManager.uiThread { response(tag) }
            }else{
                // A non-success status is reported as a null tag, not through onNetworkError.
                ThreadManager.uiThread { response(null) }
            }
        }
    }

}

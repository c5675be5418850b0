/*
 * Fetches promoted articles and contact info from a content API on background coroutines, then
 * delivers each outcome to the caller's callbacks on the main dispatcher. Each public method runs
 * a synchronous Retrofit call on Dispatchers.Default. A parsed body goes to response, and a null
 * body becomes a default-constructed object. A non-2xx status goes to onError, and a thrown
 * exception goes to onNetworkError. Each instance builds its own client from the companion's
 * baseUrl, so baseUrl must be set before construction.
 */
package es.calronor.alpha.api.alpha

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import es.calronor.alpha.model.ContactInfoResponse
import es.calronor.alpha.model.PromotedArticlesResponse
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AlphaApiManager {
    companion object {
        /**
         * Retrofit requires the base URL to end with "/" so that relative endpoint paths resolve
         * under content-api. Read when an instance is created, so runs and tests can point it
         * elsewhere.
         */
        var baseUrl = "https://api-host.example/content-api/"
    }

    private val gson = GsonBuilder().create()

    /**
     * Built once per instance, so changing baseUrl later has no effect on an existing manager.
     */
    private val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    private val service = retrofit.create(AlphaApiInterface::class.java)

    fun getPromotedArticles(
            response: ((promotedArticlesResponse: PromotedArticlesResponse) -> Unit),
            onError: (() -> Unit)? = null,
            onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            val promotedArticlesCall = service.promotedArticles()
            // Stays null when execute throws, which skips the let block below, so only
            // onNetworkError fires for that request.
            var promotedArticlesHttpResponse: Response<PromotedArticlesResponse>? = null

            try {
                promotedArticlesHttpResponse = promotedArticlesCall.execute()
            } catch (exception: UnknownHostException) {
                // A host that cannot be resolved is treated as missing connectivity and is not
                // sent to crash reporting.
                GlobalScope.launch(Dispatchers.Main) {
                    onNetworkError?.invoke()
                }
            } catch (exception: Exception) {
                // Any other failure, such as an I/O or body conversion error, is recorded first
                // and then reported through the same network-error callback.
                logException(exception)
                GlobalScope.launch(Dispatchers.Main) {
                    onNetworkError?.invoke()
                }
            }

            promotedArticlesHttpResponse?.let {
                // isSuccessful covers status codes 200 to 299, so a 404 or 500 reaches onError
                // instead of response.
                if (it.isSuccessful) {
                    val promotedArticlesBody = it.body()
                    if (promotedArticlesBody != null) {
                        GlobalScope.launch(Dispatchers.Main) {
                            response(promotedArticlesBody)
                        }
                    } else {
                        // An empty body is reported as a default response
                        GlobalScope.launch(Dispatchers.Main) {
                            response(PromotedArticlesResponse())
                        }
                    }
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        onError?.invoke()
                    }
                }
            }
        }
    }

    fun getContactInfo(
            response: ((contactInfoResponse: ContactInfoResponse) -> Unit),
            onError: (() -> Unit)? = null,
            onNetworkError: (() -> Unit)? = null) {
        // Follows the same route as getPromotedArticles, with ContactInfoResponse in place of the
        // articles type.
        GlobalScope.launch(Dispatchers.Default) {
            val contactInfoCall = service.contactInfo()
            // Null after a thrown exception, which keeps the success and error branches from
            // running.
            var contactInfoHttpResponse: Response<ContactInfoResponse>? = null

            try {
                contactInfoHttpResponse = contactInfoCall.execute()
            } catch (exception: UnknownHostException) {
                GlobalScope.launch(Dispatchers.Main) {
                    onNetworkError?.invoke()
                }
            } catch (exception: Exception) {
                logException(exception)
                GlobalScope.launch(Dispatchers.Main) {
                    onNetworkError?.invoke()
                }
            }

            contactInfoHttpResponse?.let {
                // As above, only a 2xx status reaches the body check; other statuses go to
                // onError.
                if (it.isSuccessful) {
                    val contactInfoBody = it.body()
                    if (contactInfoBody != null) {
                        GlobalScope.launch(Dispatchers.Main) {
                            response(contactInfoBody)
                        }
                    } else {
                        // An empty body is reported as a default response
                        GlobalScope.launch(Dispatchers.Main) {
                            response(ContactInfoResponse())
                        }
                    }
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        onError?.invoke()
                    }
                }
            }
        }
    }

    private fun logException(exception: Exception) {
        // Records the exception as a non-fatal Crashlytics report; the request flow continues
        // afterwards.
        Firebase.crashlytics.recordException(exception)
    }
}

/*
 * Declares two parameterless Retrofit GET requests resolved against the client's base URL; each
 * returned Call runs only when executed or enqueued.
 */
package es.calronor.alpha.api.alpha

import es.calronor.alpha.model.ContactInfoResponse
import es.calronor.alpha.model.PromotedArticlesResponse
import retrofit2.Call
import retrofit2.http.GET

interface AlphaApiInterface {
    @GET("contact.json")
    fun contactInfo(): Call<ContactInfoResponse>

    @GET("promoted-dashboard.json")
    fun promotedArticles(): Call<PromotedArticlesResponse>
}

/*
 * Declares Retrofit GET requests where list routes return arrays and single-item routes substitute
 * an id into the path. Every method also takes a map appended to the query string, and nothing is
 * sent until the returned Call is executed or enqueued.
 */
package es.calronor.alpha.api.wordpress

import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author
import es.calronor.alpha.model.Category
import es.calronor.alpha.model.SearchResult
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface ApiInterface {
    /**
     * Each map entry becomes one name=value query pair; pass an empty map to send none.
     */
    @GET("categories")
    fun categories(@QueryMap parameters: Map<String, String>): Call<Array<Category>>

    @GET("categories/{id}")
    fun category(@Path("id") id: Int, @QueryMap parameters: Map<String, String>): Call<Category>

    @GET("pages/{id}")
    fun page(@Path("id") id: Int, @QueryMap parameters: Map<String, String>): Call<Article>

    @GET("pages")
    fun pages(@QueryMap parameters: Map<String, String>): Call<Array<Article>>

    @GET("posts/{id}")
    fun post(@Path("id") id: Int, @QueryMap parameters: Map<String, String>): Call<Article>

    @GET("posts")
    fun posts(@QueryMap parameters: Map<String, String>): Call<Array<Article>>

    @GET("search")
    fun search(@QueryMap parameters: Map<String, String>): Call<Array<SearchResult>>

    /**
     * Tags deserialize into the same Category model that the category routes use.
     */
    @GET("tags/{id}")
    fun tag(@Path("id") id: Int, @QueryMap parameters: Map<String, String>): Call<Category>

    @GET("tags")
    fun tags(@QueryMap parameters: Map<String, String>): Call<Array<Category>>

    @GET("users")
    fun users(@QueryMap parameters: Map<String, String>): Call<Array<Author>>
}

package es.calronor.alpha.api.wordpress

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import es.calronor.alpha.api.wordpress.deserializers.ArticleDeserializer
import es.calronor.alpha.api.wordpress.deserializers.AuthorDeserializer
import es.calronor.alpha.api.wordpress.deserializers.CategoryDeserializer
import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author
import es.calronor.alpha.model.Category
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.UnknownHostException

class ApiManager {

    private val gson = GsonBuilder()
        .registerTypeAdapter(Article::class.java, ArticleDeserializer())
        .registerTypeAdapter(Author::class.java, AuthorDeserializer())
        .registerTypeAdapter(Category::class.java, CategoryDeserializer())
        .create()

    private val baseUrl = "https://fan-wiki.example/wp-json/wp/v2/"

    private val retrofit = Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(gson)).build()
    private val service = retrofit.create(ApiInterface::class.java)

    fun getPosts(page: Int = 1, search: String = "", order: String = "", orderBy: String = "", authors: List<Int> = listOf(), slug: String = "", categories: List<Int> = listOf(), tags: List<Int> = listOf(),
                 response: (List<Article>) -> Unit, onError: (() -> Unit)? = null, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            val params = hashMapOf("page" to page.toString(), "search" to search, "order" to order, "orderby" to orderBy, "slug" to slug, "_embed" to "true")
            params += if (authors.isNotEmpty()) hashMapOf("author" to (authors.joinToString(",") )) else hashMapOf()
            params += if (categories.isNotEmpty()) hashMapOf("categories" to (categories.joinToString(",") )) else hashMapOf()
            params += if (tags.isNotEmpty()) hashMapOf("tags" to (tags.joinToString(",") )) else hashMapOf()
            val call = service.posts(params)
            try {
                val std = call.execute()
                if (!std.isSuccessful) std.errorBody()?.string()?.let { if ("rest_post_invalid_page_number" in it) onError?.let { it() } }
                std.body()?.toList()?.let {
                    for (article in it) {
                        article.page = false
                    }
                    response(std.body()!!.toList())
                } ?: run {
                    response(emptyList())
                }
            } catch (_: UnknownHostException) {
                onNetworkError?.let { it() } ?: run { response(emptyList()) }
            } catch (e: Exception) {
                e.printStackTrace()
                logException(e)
                response(emptyList())
            }
        }
    }

    fun getPages(page: Int = 1, search: String = "", order: String = "", orderBy: String = "", authors: List<Int> = listOf(), slug: String = "",
                 response: (List<Article>) -> Unit, onError: (() -> Unit)? = null, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            val params = hashMapOf("page" to page.toString(), "search" to search, "order" to order, "orderby" to orderBy, "slug" to slug, "_embed" to "true")
            params += if (authors.isNotEmpty()) hashMapOf("author" to (authors.joinToString(",") )) else hashMapOf()
            val call = service.pages(params)
            try {
                val std = call.execute()
                if (!std.isSuccessful) std.errorBody()?.string()?.let { if ("rest_post_invalid_page_number" in it) onError?.let { it() } }
                std.body()?.toList()?.let {
                    for (page in it) {
                        page.page = true
                    }
                    response(std.body()!!.toList())
                } ?: run {
                    response(emptyList())
                }


            } catch (_: UnknownHostException) {
                onNetworkError?.let { it() } ?: run { response(emptyList()) }
            } catch (e: Exception) {
                e.printStackTrace()
                logException(e)
                response(emptyList())
            }
        }
    }

    fun getAuthors(page: Int = 1, slug: String = "", all: Boolean = false, response: (List<Author>) -> Unit, onError: (() -> Unit)? = null, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            val call = service.authors(hashMapOf("page" to page.toString(), "slug" to slug, "all" to all.toString()))

            try {
                val std = call.execute()
                if (!std.isSuccessful) std.errorBody()?.string()?.let { if ("rest_post_invalid_page_number" in it) onError?.let { it() } }
                response(std.body()?.toList() ?: emptyList())
            } catch (_: UnknownHostException) {
                onNetworkError?.let { it() } ?: run { response(emptyList()) }
            } catch (e: Exception) {
                logException(e)
                response(emptyList())
            }
        }
    }

    fun getCategories(
        page: Int = 1,
        slug: String = "",
        all: Boolean = false,
        response: (List<Category>) -> Unit,
        onError: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        GlobalScope.launch(Dispatchers.Default) {
            val call = service.categories(
                hashMapOf(
                    "page" to page.toString(),
                    "slug" to slug,
                    "all" to all.toString()
                )
            )

            try {
                val std = call.execute()
                if (!std.isSuccessful) std.errorBody()?.string()
                    ?.let { if ("rest_post_invalid_page_number" in it) onError?.let { it() } }
                response(std.body()?.toList() ?: emptyList())
            } catch (_: UnknownHostException) {
                onNetworkError?.let { it() } ?: run { response(emptyList()) }
            } catch (e: Exception) {
                logException(e)
                response(emptyList())
            }
        }
    }

    fun getTags(
        page: Int = 1,
        slug: String = "",
        all: Boolean = false,
        response: (List<Category>) -> Unit,
        onError: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        GlobalScope.launch(Dispatchers.Default) {
            val call = service.tags(
                hashMapOf(
                    "page" to page.toString(),
                    "slug" to slug,
                    "all" to all.toString()
                )
            )

            try {
                val std = call.execute()
                if (!std.isSuccessful) std.errorBody()?.string()
                    ?.let { if ("rest_post_invalid_page_number" in it) onError?.let { it() } }
                response(std.body()?.toList() ?: emptyList())
            } catch (_: UnknownHostException) {
                onNetworkError?.let { it() } ?: run { response(emptyList()) }
            } catch (e: Exception) {
                logException(e)
                response(emptyList())
            }
        }
    }

    fun getPost(id: Int, response: (Article) -> Unit, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            val call = service.post(id, hashMapOf("_embed" to "true"))
            try {
                val std = call.execute()
                std.body()?.let {
                    it.page = false
                    response(std.body()!!)
                }
            } catch (_: UnknownHostException) {
                onNetworkError?.let { it() }
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    fun getPage(id: Int, response: (Article) -> Unit, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            val call = service.page(id, hashMapOf("_embed" to "true"))
            try {
                val std = call.execute()
                std.body()?.let {
                    it.page = true
                    response(std.body()!!)
                }
            } catch (_: UnknownHostException) {
                onNetworkError?.let { it() }
            } catch (e: Exception) {
                e.printStackTrace()
                logException(e)
            }
        }
    }

    fun getCategory(id: Int, response: (Category) -> Unit, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            val call = service.category(id)
            try {
                val std = call.execute()
                response(std.body()!!)
            } catch (_: UnknownHostException) {
                onNetworkError?.let { it() }
            } catch (e: Exception) {
                logException(e)
            }
        }
    }
    fun getTag(id: Int, response: (Category) -> Unit, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            val call = service.tag(id)
            try {
                val std = call.execute()
                response(std.body()!!)
            } catch (_: UnknownHostException) {
                onNetworkError?.let { it() }
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    fun getPost(path: String, response: (Article) -> Unit, onNetworkError: (() -> Unit)? = null) {
        val postName = path.split(*charArrayOf()).lastOrNull { it.isNotBlank() } ?: path
        GlobalScope.launch(Dispatchers.Default) {
            val call = service.posts(hashMapOf("slug" to postName))
            try {
                val std = call.execute()
                std.body()?.lastOrNull()?.let {
                    it.page = false
                    response(std.body()!![0])
                } ?: run { getPost(path, response, onNetworkError) }

            } catch (e: UnknownHostException) {
                onNetworkError?.let { it() }
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    fun getPage(path: String, response: (Article) -> Unit, onNetworkError: (() -> Unit)? = null) {
        val pageName = path.split(*charArrayOf()).lastOrNull { it.isNotBlank() } ?: path
        GlobalScope.launch(Dispatchers.Default) {
            val call = service.pages(hashMapOf("slug" to pageName))
            try {
                val std = call.execute()
                std.body()?.lastOrNull()?.let {
                    it.page = true
                    response(std.body()!![0])
                } ?: run { getPage(path, response, onNetworkError) }
            } catch (e: UnknownHostException) {
                onNetworkError?.let { it() }
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    fun getAuthor(slug: String, response: (Author?) -> Unit, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            getAuthors(slug = slug, response = {
                // Deliver the first match on the main thread
                GlobalScope.launch(Dispatchers.Main) {
                    response(it.firstOrNull())
                }
            }, onNetworkError = onNetworkError)
        }
    }

    fun getCategory(slug: String, response: (Category) -> Unit, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            getCategories(slug = slug, response = {
                GlobalScope.launch(Dispatchers.Main) {
                    it.firstOrNull()?.let { category -> response(category) }
                }
            }, onNetworkError = onNetworkError)
        }
    }

    fun getTag(slug: String, response: (Category) -> Unit, onNetworkError: (() -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Default) {
            getTags(slug = slug, response = {
                GlobalScope.launch(Dispatchers.Main) {
                    it.firstOrNull()?.let { tag -> response(tag) }
                }
            }, onNetworkError = onNetworkError)
        }
    }

    fun searchArticles(
        page: Int = 1,
        text: String,
        response: (List<Article>) -> Unit,
        onError: (() -> Unit)? = null,
        onNetworkError: (() -> Unit)? = null
    ) {
        GlobalScope.launch(Dispatchers.Default) {
            if (text.isBlank() || text.isEmpty()) {
                response(emptyList())
                return@launch
            }
            var done = false
            val articles = mutableListOf<Article>()
            var idx = page
            // Keep requesting pages until the server runs out of results
            do {
                val call = service.posts(
                    hashMapOf(
                        "page" to idx.toString(),
                        "search" to text,
                        "_embed" to "true"
                    )
                )
                try {
                    val std = call.execute()
                    if (!std.isSuccessful) std.errorBody()?.string()
                        ?.let { if ("rest_post_invalid_page_number" in it) done = true }
                    else {
                        std.body()?.toList()?.let {
                            for (item in it) {
                                val article = item as Article
                                article.page = false
                            }
                            if (it.isEmpty()) done = true
                            else articles += it
                        }
                    }
                } catch (_: UnknownHostException) {
                    onNetworkError?.let { it() }
                    done = true
                } catch (e: Exception) {
                    logException(e)
                    onError?.let { it() }
                    done = true
                }
                idx++
            } while (!done)
            response(articles)
        }
    }

    private fun getArticlesNoAsync(page: Int = 1, ids: List<Int>, type: String): List<Article> {
        val params = mutableMapOf(
            "page" to page.toString(),
            "include" to ids.joinToString(","),
            "_embed" to "true"
        )
        val call = if (type == "post") service.posts(params) else service.pages(params)

        val std = try {
            call.execute()
        } catch (_: UnknownHostException) {
            return emptyList()
        } catch (e: Exception) {
            logException(e)
            return emptyList()
        }
        if (std.isSuccessful) {
            std.body()?.toList()?.let { articles ->
                for (article in articles) {
                    article.page = type == "page"
                }
                return articles
            }
        }
        return emptyList()
    }

    private fun logException(exception: Exception) {
        Firebase.crashlytics.recordException(exception)
    }
}

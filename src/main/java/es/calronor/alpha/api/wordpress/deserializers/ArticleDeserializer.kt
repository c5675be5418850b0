/*
 * Turns one WordPress post JSON object into an Article for Gson. Scalar fields come straight from
 * the top-level object. The featured image, author and terms come from the _embedded block, which
 * is parsed by a second Gson instance that has AuthorDeserializer and CategoryDeserializer
 * registered. Title and excerpt pass through htmlText, while content stays as rendered HTML.
 */
package es.calronor.alpha.api.wordpress.deserializers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import es.calronor.alpha.model.Article
import es.calronor.alpha.model.Author
import es.calronor.alpha.model.Category
import es.calronor.alpha.ui.extensions.ISOStringToDate
import es.calronor.alpha.ui.extensions.htmlText

import java.lang.reflect.Type

class ArticleDeserializer : JsonDeserializer<Article> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Article {
        val jsonObject = json.asJsonObject
        val id = jsonObject.get("id").asInt
        val title = jsonObject.get("title").asJsonObject.get("rendered").asString.htmlText
        val content = jsonObject.get("content").asJsonObject.get("rendered").asString
        val excerpt = jsonObject.get("excerpt").asJsonObject.get("rendered").asString.htmlText
        val publishedDate = ISOStringToDate(jsonObject.get("date_gmt").asString)
        // These defaults are kept when _embedded lacks the data: an empty image URL and an Author
        // with id -1.
        var featuredImage = ""
        var author: Author = Author(-1)
        val categories: MutableList<Category> = mutableListOf()
        val tags: MutableList<Category> = mutableListOf()

        // Embedded
        val embedded = jsonObject.get("_embedded").asJsonObject
        embedded?.let {
            it.get("wp:featuredmedia")?.let {
                // Only the first media entry is used, and an empty array makes first() throw.
                val featuredmedia = it.asJsonArray.first()
                // A JSON null source_url is skipped, which leaves featuredImage empty.
                featuredmedia.asJsonObject.get("source_url")?.takeUnless { it.isJsonNull }?.let {
                    featuredImage = try {
                        it.asString
                    } catch (e: NullPointerException) {
                        // Fall back to the raw JSON text
                        it.toString()
                    }
                }
            }
            // It is built on each call so the nested author and term objects go through
            // AuthorDeserializer and CategoryDeserializer.
            val gson: Gson = GsonBuilder()
                .registerTypeAdapter(Author::class.java, AuthorDeserializer())
                .registerTypeAdapter(Category::class.java, CategoryDeserializer())
                .create()
            // Takes the first embedded author and replaces the -1 placeholder. A missing author
            // key or an empty array throws.
            author = gson.fromJson(embedded.get("author").asJsonArray.first().asJsonObject, Author::class.java)

            if (embedded.get("wp:term") != null) {
                // wp:term is an array of arrays, with one inner array per taxonomy group. Both
                // categories and tags are parsed as Category.
                val wpTagsArrays: JsonArray = embedded.get("wp:term").asJsonArray
                for (arrayTags in wpTagsArrays) {
                    for (tag in arrayTags.asJsonArray) {
                        // Terms of the "category" taxonomy are categories, the rest are tags
                        if (tag.asJsonObject.get("taxonomy").asString == "category") {
                            categories.add(gson.fromJson(tag.asJsonObject, Category::class.java))
                        } else {
                            tags.add(gson.fromJson(tag.asJsonObject, Category::class.java))
                        }
                    }
                }
            }
        }

        //Create object
        return Article(
            id,
            title,
            publishedDate,
            excerpt,
            content,
            jsonObject.get("link").asString,
            featuredImage,
            null,
            author,
            categories,
            tags
        )
    }
}

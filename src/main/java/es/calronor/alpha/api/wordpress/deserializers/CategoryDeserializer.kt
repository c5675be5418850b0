/*
 * Maps a WordPress term object to a Category, and ArticleDeserializer uses it for both categories
 * and tags.
 */
package es.calronor.alpha.api.wordpress.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import es.calronor.alpha.model.Category

import java.lang.reflect.Type

class CategoryDeserializer: JsonDeserializer<Category> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Category {
        val jsonObject = json.asJsonObject
        val id = jsonObject.get("id").asInt
        val name = jsonObject.get("name").asString
        // It is kept as a JsonElement because description is optional, unlike id, name and link,
        // which throw when absent.
        val description = jsonObject.get("description")
        val link = jsonObject.get("link").asString

        // A missing or JSON null description becomes an empty string instead of failing.
        return Category(
            id, name, description?.takeUnless { it.isJsonNull }?.let {
                try {
                    it.asString
                } catch (e: NullPointerException) {
                    // Fall back to the raw JSON text
                    it.toString()
                }
            } ?: "", link)
    }
}

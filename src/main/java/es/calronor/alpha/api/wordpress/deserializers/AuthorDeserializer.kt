/*
 * Maps an embedded WordPress author object to an Author, reading id, name, description, link and
 * the avatar URL stored under key "96" of avatar_urls.
 */
package es.calronor.alpha.api.wordpress.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import es.calronor.alpha.model.Author

import java.lang.reflect.Type

class AuthorDeserializer : JsonDeserializer<Author> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Author {
        // Every field is required: a missing key makes get return null, and the chained call then
        // throws.
        val jsonObject = json.asJsonObject
        return Author(
            jsonObject.get("id").asInt, //id
            jsonObject.get("name").asString, //name
            jsonObject.get("description").asString, //description
            jsonObject.get("link").asString, //link
            jsonObject.get("avatar_urls").asJsonObject.get("96").asString //avatar_url
        )
    }
}

// Stand-in for the WordPress site (REST API wp-json/wp/v2) and the app's content API, which can't be
// reached here. A small HTTPS server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, that
// computes every answer from the JSON files of a data folder (see data/) and the query, the way
// WordPress answers: paging with X-WP-Total headers, filters, ordering, _embed and WordPress's errors.
// Content and links use the site's own address (siteUrl) so the app recognises them as the site's.
// Its certificate is self-signed for 127.0.0.1, made with the JDK's keytool at the first start; trust() makes
// this JVM's HTTPS clients accept it.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class StubServer(private val dataDir: File, port: Int = 0, val siteUrl: String = "https://news-portal.example") {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        .apply { httpsConfigurator = HttpsConfigurator(sslContext) }
    private val pool = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}/"

    fun start(): StubServer {
        server.executor = pool
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        private const val PASSWORD = "stub-server"

        // Each response goes out in several TLS records: without TCP_NODELAY, Nagle's algorithm holds each answer
        // back ~40 ms. Read when the JDK's server first starts.
        init { System.setProperty("sun.net.httpserver.nodelay", "true") }

        /** A temp PKCS12 key store holding the key and the self-signed certificate (san=ip:127.0.0.1). */
        private val keyStore: File by lazy {
            val file = File.createTempFile("stub-server", ".p12").apply { delete(); deleteOnExit() }
            val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-alias", "stub-server", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD)
                .redirectErrorStream(true).start()
            val output = keytool.inputStream.readBytes().decodeToString()
            check(keytool.waitFor() == 0) { "keytool failed: $output" }
            file
        }

        /** The server's key for the server, and for clients a trust in its certificate only. */
        private val sslContext: SSLContext by lazy {
            val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        }

        /**
         * Makes this JVM's HTTPS clients trust the server: HttpsURLConnection (Glide) through the default socket
         * factory, OkHttp (Retrofit), which builds its trust manager from the default trust store, through that.
         */
        fun trust() {
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
            System.setProperty("javax.net.ssl.trustStore", keyStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        }
    }

    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)
    private class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            // Any method other than GET gets 404 rest_no_route here, whereas WordPress routes POST
            // and other methods on these endpoints and, for example, refuses an unauthenticated
            // POST to posts with 401.
            if (exchange.requestMethod != "GET") throw noRoute()
            route(exchange.requestURI.rawPath, query(exchange.requestURI.rawQuery))
        } catch (e: Exception) {
            val error = e as? ApiError ?: ApiError(500, "internal_server_error", "There has been a critical error on this website.")
            val data = JsonObject().apply { addProperty("status", error.status) }
            json(JsonObject().apply { addProperty("code", error.code); addProperty("message", error.message); add("data", data) }, error.status)
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
        k to v
    }

    private fun route(path: String, q: Map<String, String>): Reply = when {
        path.startsWith("/wp-json/wp/v2/") -> wordpress(path.removePrefix("/wp-json/wp/v2/").trim('/').split('/'), q)
        path.startsWith("/content-api/") -> file(File(dataDir, "content-api"), path.removePrefix("/content-api/"), true)
        path.startsWith("/wp-content/uploads/") -> file(File(dataDir, "uploads"), path.removePrefix("/wp-content/uploads/"), false)
        else -> throw noRoute()
    }

    private fun noRoute() = ApiError(404, "rest_no_route", "No route was found matching the URL and request method.")
    private fun invalid(name: String) = ApiError(400, "rest_invalid_param", "Invalid parameter(s): $name")

    private fun file(dir: File, name: String, text: Boolean): Reply {
        val f = File(dir, name)
        if (name.isEmpty() || '/' in name || name.startsWith(".") || !f.isFile) throw noRoute()
        val type = when (f.extension) { "json" -> "application/json; charset=UTF-8"; "png" -> "image/png"; else -> "application/octet-stream" }
        return Reply(200, if (text) f.readText().replace("{base}", baseUrl).toByteArray() else f.readBytes(), type)
    }

    private fun json(body: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
        Reply(status, gson.toJson(body).toByteArray(), "application/json; charset=UTF-8", headers)

    /** One snapshot of the data folder per request, so edits to the files show in the next answer. */
    private inner class Site {
        fun load(name: String) = File(dataDir, "$name.json").takeIf { it.isFile }
            ?.let { JsonParser.parseString(it.readText()).asJsonArray.map { e -> e.asJsonObject } } ?: emptyList()
        val posts = load("posts")
        val pages = load("pages")
        val users = load("users")
        val categories = load("categories")
        val tags = load("tags")
        val media = load("media")
    }

    private fun wordpress(parts: List<String>, q: Map<String, String>): Reply {
        val site = Site()
        val id = parts.getOrNull(1)?.let { it.toIntOrNull() ?: throw noRoute() }
        if (parts.size > 2) throw noRoute()
        val embed = q["_embed"]?.let { v -> if (v in listOf("", "1", "true")) null else v.split(',').map { it.trim() }.toSet() }
        val wantEmbed = { rel: String -> "_embed" in q && (embed == null || rel in embed) }
        // Only posts, pages, categories, tags, users and search are served; WordPress's other
        // wp/v2 routes, such as media or comments, give rest_no_route here, although WordPress
        // serves them.
        return when (parts[0]) {
            "posts", "pages" -> {
                val type = parts[0].dropLast(1)
                val items = if (type == "post") site.posts else site.pages
                if (id != null) json(post(site, items.find { it.int("id") == id }
                    ?: throw ApiError(404, "rest_post_invalid_id", "Invalid post ID."), type, wantEmbed))
                else paged(listPosts(site, type, items, q), q, "rest_post_invalid_page_number") { post(site, it, type, wantEmbed) }
            }
            "categories", "tags" -> {
                val taxonomy = if (parts[0] == "tags") "post_tag" else "category"
                val terms = if (taxonomy == "category") site.categories else site.tags
                if (id != null) json(term(site, terms.find { it.int("id") == id }
                    ?: throw ApiError(404, "rest_term_invalid", "Term does not exist."), taxonomy, false))
                else paged(sortNamed(filterNamed(terms, q), q, mapOf("count" to { t -> count(site, t, taxonomy) })), q, null) {
                    term(site, it, taxonomy, false)
                }
            }
            "users" -> {
                val authors = site.users.filter { u -> (site.posts + site.pages).any { it.int("author") == u.int("id") } }
                if (id != null) json(user(authors.find { it.int("id") == id }
                    ?: throw ApiError(404, "rest_user_invalid_id", "Invalid user ID.")))
                else paged(sortNamed(filterNamed(authors, q), q, emptyMap()), q, null) { user(it) }
            }
            "search" -> if (id == null) search(site, q) else throw noRoute()
            else -> throw noRoute()
        }
    }

    private fun JsonObject.int(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0
    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
    private fun JsonObject.ints(key: String) = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt } ?: emptyList()
    private fun rendered(text: String) = JsonObject().apply { addProperty("rendered", text) }

    private fun ids(q: Map<String, String>, name: String) =
        q[name].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: throw invalid(name) }

    private fun words(q: Map<String, String>) = q["search"].orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

    private fun matches(item: JsonObject, words: List<String>) =
        words.all { w -> listOf("title", "excerpt", "content").any { item.str(it).contains(w, true) } }

    // Title matches first, as WordPress's relevance order does, then newest first.
    private fun relevance(words: List<String>) = compareByDescending<JsonObject> { item ->
        val title = item.str("title")
        (if (title.contains(words.joinToString(" "), true)) 4 else 0) +
            (if (words.all { title.contains(it, true) }) 2 else 0) + (if (words.any { title.contains(it, true) }) 1 else 0)
    }.thenByDescending { it.str("date") }

    private fun listPosts(site: Site, type: String, items: List<JsonObject>, q: Map<String, String>): List<JsonObject> {
        val words = words(q)
        val include = ids(q, "include")
        val slugs = q["slug"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        var list = items.filter { matches(it, words) }
        if (include.isNotEmpty()) list = list.filter { it.int("id") in include }
        ids(q, "exclude").let { ex -> list = list.filter { it.int("id") !in ex } }
        ids(q, "author").takeIf { it.isNotEmpty() }?.let { a -> list = list.filter { it.int("author") in a } }
        ids(q, "author_exclude").let { ex -> list = list.filter { it.int("author") !in ex } }
        if (slugs.isNotEmpty()) list = list.filter { it.str("slug") in slugs }
        if (type == "post") for (taxonomy in listOf("categories", "tags")) {
            ids(q, taxonomy).takeIf { it.isNotEmpty() }?.let { t -> list = list.filter { p -> p.ints(taxonomy).any { it in t } } }
        }
        val orderBy = q["orderby"].orEmpty().ifEmpty { "date" }
        val comparator: Comparator<JsonObject> = when (orderBy) {
            "date", "modified" -> compareBy<JsonObject> { it.str("date") }.thenBy { it.int("id") }
            "id" -> compareBy { it.int("id") }
            "title" -> compareBy<JsonObject> { it.str("title").lowercase() }.thenBy { it.int("id") }
            "slug" -> compareBy { it.str("slug") }
            "author" -> compareBy<JsonObject> { it.int("author") }.thenBy { it.str("date") }
            "include" -> if (include.isEmpty()) throw ApiError(400, "rest_orderby_include_missing_include",
                "You need to define an include parameter to order by include.") else return list.sortedBy { include.indexOf(it.int("id")) }
            "relevance" -> if (words.isEmpty()) throw ApiError(400, "rest_no_search_term_defined",
                "You need to define a search term to order by relevance.") else return list.sortedWith(relevance(words))
            else -> throw invalid("orderby")
        }
        return order(list.sortedWith(comparator), q, "desc")
    }

    private fun order(list: List<JsonObject>, q: Map<String, String>, default: String) =
        when (q["order"].orEmpty().ifEmpty { default }) { "asc" -> list; "desc" -> list.reversed(); else -> throw invalid("order") }

    /** Users and terms: include, exclude, slug and search (in name or slug). */
    private fun filterNamed(items: List<JsonObject>, q: Map<String, String>): List<JsonObject> {
        val include = ids(q, "include")
        val exclude = ids(q, "exclude")
        val slugs = q["slug"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val search = q["search"].orEmpty().trim()
        return items.filter {
            (include.isEmpty() || it.int("id") in include) && it.int("id") !in exclude &&
                (slugs.isEmpty() || it.str("slug") in slugs) &&
                (search.isEmpty() || it.str("name").contains(search, true) || it.str("slug").contains(search, true))
        }
    }

    private fun sortNamed(items: List<JsonObject>, q: Map<String, String>, extra: Map<String, (JsonObject) -> Int>): List<JsonObject> {
        val comparator: Comparator<JsonObject> = when (val by = q["orderby"].orEmpty().ifEmpty { "name" }) {
            "name" -> compareBy { it.str("name").lowercase() }
            "slug" -> compareBy { it.str("slug") }
            "id" -> compareBy { it.int("id") }
            "include" -> ids(q, "include").let { inc -> compareBy { inc.indexOf(it.int("id")) } }
            else -> extra[by]?.let { f -> compareBy(f) } ?: throw invalid("orderby")
        }
        return order(items.sortedWith(comparator), q, "asc")
    }

    private fun intParam(q: Map<String, String>, name: String, default: Int, max: Int): Int {
        val value = q[name]?.takeIf { it.isNotEmpty() } ?: return default
        return value.toIntOrNull()?.takeIf { it in 1..max } ?: throw invalid(name)
    }

    private fun <T> paged(items: List<T>, q: Map<String, String>, invalidPageCode: String?, render: (T) -> JsonElement): Reply {
        val perPage = intParam(q, "per_page", 10, 100)
        val page = intParam(q, "page", 1, Int.MAX_VALUE)
        val totalPages = (items.size + perPage - 1) / perPage
        if (invalidPageCode != null && page > totalPages && items.isNotEmpty())
            throw ApiError(400, invalidPageCode, "The page number requested is larger than the number of pages available.")
        val from = minOf((page - 1L) * perPage, items.size.toLong()).toInt()
        val body = JsonArray().apply { items.drop(from).take(perPage).forEach { add(render(it)) } }
        return json(body, 200, mapOf("X-WP-Total" to "${items.size}", "X-WP-TotalPages" to "$totalPages"))
    }

    // WordPress makes an excerpt of the first 55 words of the content when none is written.
    private fun excerpt(item: JsonObject): String {
        item.str("excerpt").takeIf { it.isNotEmpty() }?.let { return "<p>$it</p>\n" }
        val words = item.str("content").replace(Regex("</?(p|h\\d|li|br|div)\\b[^>]*>"), " ").replace(Regex("<[^>]*>"), "").split(Regex("\\s+")).filter { it.isNotEmpty() }
        return "<p>" + words.take(55).joinToString(" ") + (if (words.size > 55) " [&hellip;]" else "") + "</p>\n"
    }

    private fun post(site: Site, item: JsonObject, type: String, wantEmbed: (String) -> Boolean) = JsonObject().apply {
        addProperty("id", item.int("id"))
        addProperty("date", item.str("date"))
        // date_gmt is a copy of date, whereas WordPress gives the date converted to GMT, so the
        // two differ there whenever the site is not on UTC.
        addProperty("date_gmt", item.str("date"))
        addProperty("slug", item.str("slug"))
        // Every item is reported as "publish" whatever its data says, whereas WordPress reports
        // each item's own status.
        addProperty("status", "publish")
        addProperty("type", type)
        addProperty("link", "$siteUrl/${item.str("slug")}/")
        add("title", rendered(item.str("title")))
        add("content", rendered(item.str("content").replace("{site}", siteUrl)))
        add("excerpt", rendered(excerpt(item)))
        addProperty("author", item.int("author"))
        addProperty("featured_media", item.int("featured_media"))
        if (type == "post") for (key in listOf("categories", "tags")) add(key, JsonArray().apply { item.ints(key).forEach { add(it) } })
        val embedded = JsonObject()
        if (wantEmbed("author")) site.users.find { it.int("id") == item.int("author") }?.let {
            embedded.add("author", JsonArray().apply { add(user(it)) })
        }
        if (wantEmbed("wp:featuredmedia")) site.media.find { it.int("id") == item.int("featured_media") }?.let { m ->
            embedded.add("wp:featuredmedia", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("id", m.int("id"))
                    addProperty("type", "attachment")
                    addProperty("media_type", "image")
                    // media_type and mime_type are fixed values, whereas WordPress reports each
                    // attachment's actual type.
                    addProperty("mime_type", "image/png")
                    addProperty("alt_text", m.str("alt_text"))
                    addProperty("source_url", "${baseUrl}wp-content/uploads/${m.str("file")}")
                })
            })
        }
        if (type == "post" && wantEmbed("wp:term")) embedded.add("wp:term", JsonArray().apply {
            for ((key, terms, taxonomy) in listOf(Triple("categories", site.categories, "category"), Triple("tags", site.tags, "post_tag"))) {
                add(JsonArray().apply { item.ints(key).mapNotNull { t -> terms.find { it.int("id") == t } }.forEach { add(term(site, it, taxonomy, true)) } })
            }
        })
        if (embedded.size() > 0) add("_embedded", embedded)
    }

    private fun count(site: Site, term: JsonObject, taxonomy: String) =
        site.posts.count { term.int("id") in it.ints(if (taxonomy == "category") "categories" else "tags") }

    private fun term(site: Site, item: JsonObject, taxonomy: String, embedded: Boolean) = JsonObject().apply {
        addProperty("id", item.int("id"))
        if (!embedded) addProperty("count", count(site, item, taxonomy))
        addProperty("description", item.str("description"))
        addProperty("link", "$siteUrl/${if (taxonomy == "category") "category" else "tag"}/${item.str("slug")}/")
        addProperty("name", item.str("name"))
        addProperty("slug", item.str("slug"))
        addProperty("taxonomy", taxonomy)
    }

    private fun user(item: JsonObject) = JsonObject().apply {
        addProperty("id", item.int("id"))
        addProperty("name", item.str("name"))
        // url is always empty, whereas WordPress gives the website set in the user's profile.
        addProperty("url", "")
        addProperty("description", item.str("description"))
        addProperty("link", "$siteUrl/author/${item.str("slug")}/")
        addProperty("slug", item.str("slug"))
        add("avatar_urls", JsonObject().apply {
            // Avatars point at the uploads path with the size as a query parameter, whereas
            // WordPress gives Gravatar URLs for these sizes.
            for (size in listOf("24", "48", "96")) addProperty(size, "${baseUrl}wp-content/uploads/${item.str("avatar")}?s=$size")
        })
    }

    private fun search(site: Site, q: Map<String, String>): Reply {
        // Only the post type is accepted, whereas WordPress's search endpoint also accepts term
        // and post-format.
        if (q["type"].orEmpty().ifEmpty { "post" } != "post") throw invalid("type")
        val subtypes = q["subtype"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("any") }
        if (subtypes.any { it !in listOf("post", "page", "any") }) throw invalid("subtype")
        val words = words(q)
        val found = listOf("post" to site.posts, "page" to site.pages)
            .filter { (type, _) -> "any" in subtypes || type in subtypes }
            .flatMap { (type, items) -> items.filter { matches(it, words) }.map { type to it } }
            .sortedWith(compareBy<Pair<String, JsonObject>, JsonObject>(relevance(words)) { it.second })
        return paged(found, q, "rest_search_invalid_page_number") { (type, item) ->
            JsonObject().apply {
                addProperty("id", item.int("id"))
                addProperty("title", item.str("title"))
                addProperty("url", "$siteUrl/${item.str("slug")}/")
                addProperty("type", "post")
                addProperty("subtype", type)
            }
        }
    }
}

/** Runs the server on its own: args are the port (default 8080) and the data folder (default stubs/server/data). */
fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrNull(1) ?: "stubs/server/data"), args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Stub server on ${server.baseUrl} (site links ${server.siteUrl})")
    Thread.currentThread().join()
}

// Stand-in for the app's remote OPDS catalog servers: a loopback server (JDK HttpServer) serving the
// feeds in stubs/catalog/ (OPDS 1 and 2, a search template, an authentication document guarding a
// shelf and a profile with HTTP Basic, one with a token, wishlist PUT/DELETE, holds, and a small EPUB zipped on request).
package com.lanredor.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Serves the folder [root] on 127.0.0.1:[port] (0 = any free port). Feeds name their links with
 * `{base}`, replaced by [baseUrl] on serve; `{wishlist:ID}` by the item's wishlist state and
 * `{hold:ID}` by its availability, both kept in memory.
 */
class CatalogServer(
    private val port: Int = Integer.getInteger(PORT_PROPERTY, 0),
    private val root: File = File(System.getProperty(ROOT_PROPERTY, "stubs/catalog"))
) {
    private var server: HttpServer? = null
    private val wishlist = mutableSetOf<String>()
    private val holds = mutableSetOf("3")

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(): CatalogServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').ifEmpty { "opds1/root.xml" }
        val method = exchange.requestMethod
        val segments = path.split('/')
        val id = segments.last()
        when {
            path in GUARDED && !authorized(exchange) ->
                send(exchange, 401, AUTH_TYPE, text("auth.json"), "WWW-Authenticate" to "Basic realm=\"catalog\"")
            // Token sign-in: a Bearer token guards token/shelf.json (the shelf), its 401 carries auth-token.json.
            path == "token/shelf.json" -> if (exchange.requestHeaders.getFirst("Authorization") == "Bearer $TOKEN")
                send(exchange, 200, typeOf(path), text("opds2/shelf.json")) else send(exchange, 401, AUTH_TYPE, text("auth-token.json"))
            segments.size == 2 && segments[0] == "wishlist" && (method == "PUT" || method == "DELETE") -> {
                synchronized(this) { if (method == "PUT") wishlist.add(id) else wishlist.remove(id) }
                send(exchange, 204)
            }
            // Borrowing gives the loan entry; a DELETE cancels the hold.
            segments.size == 2 && segments[0] == "borrow" && method == "DELETE" ->
                send(exchange, if (synchronized(this) { holds.remove(id) }) 204 else 404)
            segments.size == 2 && segments[0] == "borrow" && method == "GET" ->
                send(exchange, 200, typeOf("loan.xml"), text("opds1/loan.xml"))
            method != "GET" && method != "HEAD" -> send(exchange, 405)
            path == "search" -> send(exchange, 200, typeOf("search.json"), search(query(exchange)["query"].orEmpty()))
            path == "book.epub" -> send(exchange, 200, "application/epub+zip", epub())
            File(root, path).isFile && !path.startsWith("epub/") && ".." !in path ->
                send(exchange, 200, typeOf(path), text(path))
            else -> send(exchange, 404)
        }
    }

    private fun authorized(exchange: HttpExchange): Boolean =
        exchange.requestHeaders.getFirst("Authorization") ==
            "Basic " + Base64.getEncoder().encodeToString("$USER:$PASSWORD".toByteArray())

    private fun text(path: String): ByteArray {
        var text = File(root, path).readText().replace("{base}", baseUrl)
        text = Regex("\\{wishlist:(\\w+)\\}").replace(text) { (synchronized(this) { it.groupValues[1] in wishlist }).toString() }
        text = Regex("\\{hold:(\\w+)\\}").replace(text) {
            if (synchronized(this) { it.groupValues[1] in holds }) "reserved" else "available"
        }
        return text.toByteArray()
    }

    /** An OPDS 2 feed of the publications of opds2/books.json whose title holds [query]. */
    private fun search(query: String): ByteArray {
        val all = JsonParser.parseString(String(text("opds2/books.json"))).asJsonObject["publications"].asJsonArray
        val found = JsonArray()
        all.filter { it.asJsonObject["metadata"].asJsonObject["title"].asString.contains(query, ignoreCase = true) }
            .forEach(found::add)
        return JsonObject().apply {
            add("metadata", JsonObject().apply { addProperty("title", "Search: $query") })
            add("links", JsonArray())
            add("publications", found)
        }.toString().toByteArray()
    }

    /** Zips the text files of epub/, the mimetype first and stored, as the EPUB container requires. */
    private fun epub(): ByteArray {
        val dir = File(root, "epub")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val mimetype = File(dir, "mimetype").readBytes()
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED
                size = mimetype.size.toLong()
                crc = CRC32().apply { update(mimetype) }.value
            })
            zip.write(mimetype)
            dir.walkTopDown().filter { it.isFile && it.name != "mimetype" }.sortedBy { it.path }.forEach {
                zip.putNextEntry(ZipEntry(it.relativeTo(dir).invariantSeparatorsPath))
                zip.write(it.readBytes())
            }
        }
        return out.toByteArray()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun send(exchange: HttpExchange, status: Int, type: String? = null, body: ByteArray? = null, vararg headers: Pair<String, String>) {
        type?.let { exchange.responseHeaders.set("Content-Type", it) }
        headers.forEach { exchange.responseHeaders.set(it.first, it.second) }
        val head = body == null || exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(status, if (head) -1 else body.size.toLong())
        if (!head) exchange.responseBody.write(body)
    }

    private fun typeOf(path: String): String = when (val name = path.substringAfterLast('/')) {
        "auth.json" -> AUTH_TYPE
        "profile.json" -> "application/opds-profile+json"
        "publication.json" -> "application/opds-publication+json"
        "loan.xml" -> "application/atom+xml;type=entry;profile=opds-catalog"
        "root.xml" -> "application/atom+xml;profile=opds-catalog;kind=navigation"
        else -> if (name.endsWith(".json")) "application/opds+json" else "application/atom+xml;profile=opds-catalog;kind=acquisition"
    }

    companion object {
        const val PORT_PROPERTY = "catalog.server.port"
        const val ROOT_PROPERTY = "catalog.server.root"
        const val USER = "reader"
        const val PASSWORD = "secret"
        const val TOKEN = "token-1"
        const val AUTH_TYPE = "application/opds-authentication+json"
        private val GUARDED = setOf("opds2/shelf.json", "profile.json")
    }
}

fun main() {
    val server = CatalogServer().start()
    println("OPDS catalog stand-in at ${server.baseUrl} (OPDS 1: ${server.baseUrl}opds1/root.xml, OPDS 2: ${server.baseUrl}opds2/home.json)")
}

// Stand-in for Instagram, which can't be had here (see README): a small working replacement that
// serves the posts of a folder over HTTPS on this machine.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Listens on 127.0.0.1:443 with the certificate for www.instagram.com in stubs/instagram.p12; the
 * JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/instagram.p12.
 *
 * Each post is a folder named by its shortcode in [posts]: post.properties (username, private,
 * caption), profile.<ext> and the media files 1.<ext>, 2.<ext>, ...
 * GET /p/<code>/?__a=1 answers the post's JSON, GET /media/<code>/<file> one of its files;
 * anything else is 404.
 */
class InstagramStandIn(private val posts: File) {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = "instagram".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/instagram.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val post = File(posts, path.getOrElse(1) { "" })
        val file = File(post, path.getOrElse(2) { "" })
        when {
            path.size == 2 && path[0] == "p" && File(post, "post.properties").isFile ->
                send(exchange, "application/json", postJson(post).toString().toByteArray())
            path.size == 3 && path[0] == "media" && file.isFile -> send(exchange, mimeType(file.name), file.readBytes())
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun send(exchange: HttpExchange, contentType: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun mimeType(name: String) = when (name.substringAfterLast('.')) {
        "mp4" -> "video/mp4"
        "png" -> "image/png"
        else -> "image/jpeg"
    }

    private fun postJson(post: File): JsonObject {
        val properties = Properties().apply { File(post, "post.properties").reader().use { load(it) } }
        val url = { name: String -> "https://www.instagram.com/media/${post.name}/$name" }
        val files = post.list()!!
        val media = files.filter { it.substringBefore('.').toIntOrNull() != null }.sortedBy { it.substringBefore('.').toInt() }
        val owner = JsonObject().apply {
            addProperty("username", properties.getProperty("username"))
            addProperty("is_private", properties.getProperty("private").toBoolean())
            addProperty("profile_pic_url", url(files.first { it.startsWith("profile.") }))
        }
        val caption = JsonObject().apply { addProperty("text", properties.getProperty("caption")) }
        val shortcodeMedia = JsonObject().apply {
            add("owner", owner)
            add("edge_media_to_caption", edges(listOf(caption)))
            when {
                media.size > 1 -> add("edge_sidecar_to_children", edges(media.map { JsonObject().apply { addProperty("display_url", url(it)) } }))
                media.single().endsWith(".mp4") -> addProperty("video_url", url(media.single()))
                else -> addProperty("display_url", url(media.single()))
            }
        }
        return JsonObject().apply { add("graphql", JsonObject().apply { add("shortcode_media", shortcodeMedia) }) }
    }

    private fun edges(nodes: List<JsonObject>) = JsonObject().apply {
        add("edges", JsonArray().apply { nodes.forEach { node -> add(JsonObject().apply { add("node", node) }) } })
    }
}

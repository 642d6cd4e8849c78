// Stands in for nothing itself: the common part of the HTTP stand-ins in this folder. Each one is a JDK
// HttpServer on 127.0.0.1 at a free port, started by its constructor, that answers for the hosts it names and
// routes them to itself (Routing.install() and Routing.route()) until close().
package com.dalratix.bot.stubs

import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

abstract class StandIn(private vararg val hosts: String) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val port: Int get() = server.address.port

    init {
        Routing.install()
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
        hosts.forEach { Routing.route(it, port) }
    }

    /** The answer to [request], computed from it and from the data that the test gave. */
    protected abstract fun answer(request: Request): Reply

    /** An error answer in the host's own format. */
    protected abstract fun error(request: Request, status: Int, message: String): Reply

    override fun close() {
        hosts.forEach { if (Routing.port(it) == port) Routing.unroute(it) }
        server.stop(0)
    }

    private fun serve(exchange: HttpExchange) {
        val request = Request(
            host = exchange.requestHeaders.getFirst("X-Forwarded-Host") ?: exchange.requestHeaders.getFirst("Host").orEmpty(),
            method = exchange.requestMethod,
            path = exchange.requestURI.path,
            query = parseForm(exchange.requestURI.rawQuery.orEmpty()),
            headers = exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() },
            body = exchange.requestBody.readBytes(),
        )
        val reply = try {
            answer(request)
        } catch (e: Exception) {
            error(request, 400, "Bad request: ${e.message}")
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.write(reply.body)
    }
}

/** One HTTP request; [host] is the app's host (X-Forwarded-Host), [headers] have lower-case names. */
class Request(
    val host: String,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val text: String get() = String(body, Charsets.UTF_8)

    fun header(name: String): String? = headers[name.lowercase()]

    fun json(): JSONObject = JSONObject(text)
}

class Reply(val status: Int, val body: ByteArray, val contentType: String) {
    companion object {
        fun json(status: Int, json: Any): Reply =
            Reply(status, json.toString().toByteArray(Charsets.UTF_8), "application/json; charset=UTF-8")

        fun json(json: Any): Reply = json(200, json)
    }
}

/** A JSON object of [fields]; a null value is JSON null. */
fun obj(vararg fields: Pair<String, Any?>): JSONObject =
    JSONObject().apply { fields.forEach { (name, value) -> put(name, value ?: JSONObject.NULL) } }

/** Parses `a=1&b=2` (a query string or a form body), URL-decoded. */
fun parseForm(raw: String): Map<String, String> =
    raw.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

/** A Google API error body: `{"error":{"code":…,"message":…,"status":…}}`. */
fun googleError(status: Int, message: String): Reply {
    val name = mapOf(
        400 to "INVALID_ARGUMENT", 401 to "UNAUTHENTICATED", 403 to "PERMISSION_DENIED", 404 to "NOT_FOUND",
        429 to "RESOURCE_EXHAUSTED", 503 to "UNAVAILABLE",
    )[status] ?: "INTERNAL"
    return Reply.json(status, obj("error" to obj("code" to status, "message" to message, "status" to name)))
}

/**
 * Checks an OAuth bearer token issued by the Play services stand-in: null when it carries [scope], else Google's
 * 401 (no such token) or 403 (scope missing).
 */
fun checkBearer(request: Request, scope: String): Reply? {
    val token = request.header("Authorization")?.removePrefix("Bearer ").orEmpty()
    if (!token.startsWith(AuthorizationClient.TOKEN_PREFIX)) {
        return googleError(401, "Request had invalid authentication credentials. Expected OAuth 2 access token.")
    }
    val scopes = token.removePrefix(AuthorizationClient.TOKEN_PREFIX).split(" ")
    return if (scope in scopes) null else googleError(403, "Request had insufficient authentication scopes.")
}

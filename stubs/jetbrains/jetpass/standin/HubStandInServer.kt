// Stand-in Hub server: REST under /api/rest on 127.0.0.1, OAuth2 tokens, service credential checks; data in HubStore.
package jetbrains.jetpass.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Start with `HubStandInServer(port, adminPassword).start()` (port 0 = any free port), read [url], end with [stop];
 * or run [main] with the arguments `[port] [adminPassword]`. The admin's login is `admin`.
 */
class HubStandInServer(private var port: Int = 0, adminPassword: String = DEFAULT_ADMIN_PASSWORD) {
    /**
     * All entities, grants and events live only in this object's memory, and a new server starts
     * again from the seed that HubStore builds. Hub itself keeps its data in its database across
     * restarts.
     */
    val store = HubStore(adminPassword)
    /**
     * Issued tokens, permanent ones included, exist only in this map, so they are lost with the
     * instance. Hub itself stores a user's permanent tokens with that user, so they outlast a
     * restart.
     */
    private val tokens = HashMap<String, Token>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Hub's base URL, e.g. http://127.0.0.1:8090 (REST under /api/rest). */
    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: throw IllegalStateException("Not started")}"

    private class Token(val user: String?, val client: String, val scope: List<String>, val expires: Long)

    fun start(): HubStandInServer {
        executor = Executors.newFixedThreadPool(8)
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            this@HubStandInServer.port = address.port // a restart after stop() keeps the URL
            createContext("/") { handle(it) }
            setExecutor(this@HubStandInServer.executor)
            start()
        }
        synchronized(store) { store.find("services", HubStore.HUB_SERVICE)?.put("homeUrl", url) }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to synchronized(store) { route(exchange) }
        } catch (e: HubError) {
            e.status to store.obj("error" to e.error, "error_description" to e.message)
        } catch (e: Exception) {
            val bad = e is com.fasterxml.jackson.core.JsonProcessingException || e is NumberFormatException || e is ClassCastException
            (if (bad) 400 else 500) to store.obj("error" to if (bad) "bad_request" else "server_error", "error_description" to e.toString())
        }
        val bytes = store.mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonNode {
        val path = exchange.requestURI.rawPath.split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
        if (path.size < 3 || path[0] != "api" || path[1] != "rest") throw HubError(404, "Not found: ${exchange.requestURI}", "not_found")
        val p = path.drop(2)
        val method = exchange.requestMethod
        val params = parseForm(exchange.requestURI.rawQuery)
        val bytes = exchange.requestBody.readBytes()
        val auth = exchange.requestHeaders.getFirst("Authorization")
        when (p.joinToString("/")) {
            "oauth2/token" -> return token(auth, parseForm(String(bytes, Charsets.UTF_8)))
            "oauth2/tokeninfo" -> return tokenInfo(auth)
            "credentials/check" -> return checkCredentials(auth)
        }
        // Here any caller, even one with no token, gets a permanent token for any existing user,
        // with an empty scope and no token name. Hub itself lets only an authorized caller create
        // such a token.
        if (method == "POST" && p.size == 3 && p[0] == "users" && p[2] == "permanenttokens")
            return issue(p[1].takeIf { store.find("users", it) != null } ?: throw HubError(404, "No user ${p[1]}"), HubStore.HUB_SERVICE, emptyList(), true)
        // Only the caller's identity is taken from the token. No request below is checked against
        // roles, permissions or the token's scope, and a request without a Bearer token runs as
        // anonymous. Hub itself refuses calls for which the caller lacks permission.
        store.author = author(auth)
        val body = if (bytes.isEmpty()) store.obj() else store.mapper.readTree(bytes) as ObjectNode
        return when {
            p == listOf("events") -> store.events(params)
            p == listOf("events", "position") -> store.obj("position" to store.position)
            p == listOf("import", "users") && method == "POST" -> store.importUsers(body)
            p == listOf("usermerge") && method == "POST" -> store.mergeUsers(body)
            else -> store.rest(method, p, params, body)
        }
    }

    /** Who makes the changes of a request: the user of a password-grant token, else the service; null when anonymous. */
    private fun author(auth: String?): String? {
        if (auth == null || !auth.startsWith("Bearer ", true)) return null
        val token = validToken(auth) ?: throw HubError(401, "Invalid or expired token", "invalid_token")
        return token.user ?: token.client
    }

    private fun validToken(auth: String?): Token? =
            auth?.takeIf { it.startsWith("Bearer ", true) }?.let { tokens[it.substring(7).trim()] }?.takeIf { it.expires > System.currentTimeMillis() }

    private fun token(auth: String?, form: Map<String, String>): JsonNode {
        val (clientId, secret) = basic(auth) ?: (form["client_id"] to form["client_secret"])
        if (clientId != null && store.find("services", clientId)?.get("secret")?.asText().let { it == null || it != secret })
            throw HubError(401, "Invalid client credentials", "invalid_client")
        val scope = form["scope"]?.split(" ")?.filter { it.isNotBlank() }.orEmpty()
        return when (form["grant_type"]) {
            "client_credentials" -> issue(null, clientId ?: throw HubError(401, "Client credentials required", "invalid_client"), scope)
            "password" -> issue(store.checkPassword(form["username"], form["password"])
                    ?: throw HubError(400, "Invalid resource owner credentials", "invalid_grant"), clientId ?: HubStore.HUB_SERVICE, scope)
            else -> throw HubError(400, "Unsupported grant type ${form["grant_type"]}", "unsupported_grant_type")
        }
    }

    /** A token; a permanent one (a user's, for scripts) starts with `perm:` and does not expire. */
    private fun issue(user: String?, client: String, scope: List<String>, permanent: Boolean = false): JsonNode {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        val value = (if (permanent) "perm:" else "") + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val token = Token(user, client, scope, if (permanent) Long.MAX_VALUE else System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000)
        tokens[value] = token
        return tokenJson(value, token)
    }

    private fun tokenJson(value: String, token: Token) = store.obj("access_token" to value, "token_type" to "bearer",
            "expires_in" to (token.expires - System.currentTimeMillis()) / 1000, "user" to token.user, "client" to token.client, "scope" to token.scope)

    private fun tokenInfo(auth: String?): JsonNode {
        val token = validToken(auth) ?: throw HubError(401, "Invalid or expired token", "invalid_token")
        return tokenJson(auth!!.substring(7).trim(), token)
    }

    /** Service id and secret given as Basic credentials; SERVICE_CREDENTIALS_UNDEFINED without them. */
    private fun checkCredentials(auth: String?): JsonNode {
        val (id, secret) = basic(auth) ?: return store.obj("status" to "SERVICE_CREDENTIALS_UNDEFINED")
        val service = store.find("services", id) ?: return store.obj("status" to "SERVICE_NOT_REGISTERED", "message" to "No service with id $id")
        return store.obj("status" to when {
            service["secret"]?.asText() != secret -> "SERVICE_WRONG_SECRET"
            !service.path("trusted").asBoolean(true) -> "SERVICE_NOT_VERIFIED"
            else -> "OK"
        })
    }

    private fun basic(auth: String?): Pair<String, String>? {
        if (auth == null || !auth.startsWith("Basic ", true)) return null
        val text = String(Base64.getDecoder().decode(auth.substring(6).trim()), Charsets.UTF_8)
        return text.substringBefore(':') to text.substringAfter(':', "")
    }

    private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    companion object {
        const val DEFAULT_ADMIN_PASSWORD = "admin"
        const val TOKEN_LIFETIME_SECONDS = 3600L

        /** Arguments: `[port] [adminPassword]`; prints the URL and runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = HubStandInServer(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1) ?: DEFAULT_ADMIN_PASSWORD).start()
            println("Hub stand-in at ${server.url} (admin login: admin)")
        }
    }
}

package jetbrains.youtrack.ring

import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import javax.servlet.http.HttpServletRequest

/** A plain HTTP server on 127.0.0.1 (any free port) that records each request and answers [status] with [body]. */
class RecordingServer(status: Int = 200, body: String = "{}") : AutoCloseable {
    class Request(val method: String, val uri: URI, val userAgent: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    /**
     * Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            requests += Request(ex.requestMethod, ex.requestURI, ex.requestHeaders.getFirst("User-Agent"), String(ex.requestBody.readBytes()))
            val bytes = body.toByteArray()
            // The length is known up front, so the body is not chunked.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Read after start, so this is the port actually bound.
     */
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/** An incoming request as the host's servlet container gives it: address parts only, other members null. */
fun httpRequest(scheme: String, host: String, port: Int, contextPath: String) =
    Proxy.newProxyInstance(HttpServletRequest::class.java.classLoader, arrayOf(HttpServletRequest::class.java)) { _, method, _ ->
        mapOf("getScheme" to scheme, "getServerName" to host, "getServerPort" to port, "getContextPath" to contextPath)[method.name]
    } as HttpServletRequest

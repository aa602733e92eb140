/*
 * Writes the method and URI of non-GET Hub client calls whose response status is at most 400 to
 * the ring audit log; requests pass through unchanged.
 */
package jetbrains.youtrack.ring.client

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext
import jetbrains.youtrack.api.ring.HubClientFilter
import jetbrains.youtrack.ring.ringAuditLog
import org.springframework.stereotype.Service

@Service
class AuditFilter : HubClientFilter {
    override fun handleRequest(request: ClientRequestContext) {
        super.handleRequest(request)
    }

    override fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {
        // GET requests are never logged, and the status check is inclusive, so a 400 response is
        // still logged.
        if (!request.method.equals("GET", ignoreCase = true) && response.status <= HttpServletResponse.SC_BAD_REQUEST) {
            val uri = request.uri.toString()
            if (uri.endsWith("/oauth2/token")) return // token requests aren't audited
            ringAuditLog.log("${request.method} ${request.uri}")
        }
    }
}
